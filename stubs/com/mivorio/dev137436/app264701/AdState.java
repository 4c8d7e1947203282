package com.mivorio.dev137436.app264701;

/**
 * Stand-in for the ad service's interstitial states (no ad service is served here): when the
 * action behind an interstitial runs, as InterstitialHelperBase.show reads them.
 */
final class AdState {
    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_DISMISS = 2;
    static final int ON_DISMISS_OR_FINISH = 3;

    private AdState() {
    }
}
