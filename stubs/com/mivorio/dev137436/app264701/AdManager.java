package com.mivorio.dev137436.app264701;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad manager (no ad service is served here): no ad is ever shown.
 * Banners leave their layout empty; an interstitial goes through InterstitialHelper, which runs
 * the action behind it at once.
 */
public final class AdManager {
    private static InterstitialHelper interstitial;

    private AdManager() {
    }

    public static void showInterstitial(Activity activity, Runnable action) {
        if (interstitial == null) {
            interstitial = new InterstitialHelper();
            InterstitialHelperBase.appContext = activity.getApplicationContext();
            InterstitialHelperBase.registerReceiver(InterstitialHelperBase.appContext);
        }
        interstitial.show(activity, action);
    }

    /**
     * Loads the next interstitial when none is loaded.
     */
    static void refresh() {
        if (interstitial != null && !interstitial.isLoaded()) {
            interstitial.load();
        }
    }

    public static void onActivityRestart() {
    }

    public static void loadBanner(Activity activity, LinearLayout contentAdLayout) {
    }

    public static void loadBannerWithOptions(Activity activity, LinearLayout contentAdLayout,
            ViewFinder.AdPlacement placement, boolean suppressAdMob) {
    }
}
