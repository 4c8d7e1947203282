package com.mivorio.dev137436.app264701;

import android.app.Activity;

/**
 * Stand-in for the ad service's interstitial (no ad service is served here): it never loads an
 * ad, so it can never show one and InterstitialHelperBase.show runs the action at once.
 */
final class InterstitialHelper extends InterstitialHelperBase {

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected boolean shouldShow(Activity activity) {
        return false;
    }

    @Override
    protected boolean canShow(Activity activity) {
        return isLoaded() && shouldShow(activity);
    }

    @Override
    protected void load() {
    }

    @Override
    protected int getState() {
        return AdState.ON_DISMISS;
    }
}
