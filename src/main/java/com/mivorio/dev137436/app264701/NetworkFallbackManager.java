/*
 * Forwards activity create, resume and pause to whichever of eleven static handlers are non-null,
 * always in the same order. It also tracks a fallback position: resetFallbackIndex sets it to 0,
 * and each loadNextFallback call with a view advances it and searches up to maxFallbackIndex.
 * Every field is static, so all instances share the handlers, counters and index. When a fallback
 * network is picked, it is linked back to this manager, flagged as a fallback, and loaded into a
 * matching child view.
 */
package com.mivorio.dev137436.app264701;

import android.app.Activity;
import android.view.View;

public final class NetworkFallbackManager implements FallbackHandler {

    private static final boolean debugEnabled = false;
    private static final boolean testMode = false;
    private static final int maxFallbackIndex;
    private static int videoRetryCount;
    private static int inAppRetryCount;
    private static int rewardRetryCount;
    private static int popupRetryCount;
    private static int nativeRetryCount;
    private static int trackingRetryCount;
    private static int interstitialRetryCount;
    private static int sessionRetryCount;
    private static int fallbackIndex;
    private static int bannerRetryCount;
    private static int splashRetryCount;
    private static int adLoadState;
    private static int lastVideoId;
    private static int lastInAppId;
    private static int lastRewardId;
    private static int lastPopupId;
    private static int lastNativeId;
    private static int lastTrackingId;
    private static int lastInterstitialId;
    private static int lastSessionId;
    private static int lastBannerId;
    private static int lastSplashId;
    private static int lastErrorCode;
    private static boolean isPaused;
    private static InterstitialController secondaryHandler;
    private static BackupNetworkAd fallbackNetwork;
    private static VideoController bannerHandler;
    private static NativeAdController interstitialHandler;
    private static BannerController primaryHandler;
    private static SplashController videoHandler;
    private static InAppController splashHandler;
    private static RewardController adHandler;
    private static PopupController trackingHandler;
    private static TrackingController popupHandler;
    private static SessionController sessionHandler;

    static {
        // With debugEnabled false this is max(0 + 0, 9) = 9. With it true it would be max(1, 9),
        // still 9.
        maxFallbackIndex = Math.max(0 + (debugEnabled ? 1 : 0), 9);
        // Retry counters, last ids and lastErrorCode start at -1 rather than the default 0, while
        // adLoadState and isPaused are set explicitly to 0 and false.
        videoRetryCount = -1;
        inAppRetryCount = -1;
        rewardRetryCount = -1;
        popupRetryCount = -1;
        nativeRetryCount = -1;
        trackingRetryCount = -1;
        interstitialRetryCount = -1;
        sessionRetryCount = -1;
        bannerRetryCount = -1;
        splashRetryCount = -1;
        adLoadState = 0;
        lastVideoId = -1;
        lastInAppId = -1;
        lastRewardId = -1;
        lastPopupId = -1;
        lastNativeId = -1;
        lastTrackingId = -1;
        lastInterstitialId = -1;
        lastSessionId = -1;
        lastBannerId = -1;
        lastSplashId = -1;
        lastErrorCode = -1;
        isPaused = false;
    }

    /**
     * Calls onCreate on each non-null handler in a fixed order. A handler that is still null is
     * skipped, so a call before any handler is assigned does nothing.
     */
    static void dispatchCreate(Activity activity) {
        if (primaryHandler != null) {
            primaryHandler.onCreate(activity);
        }
        if (secondaryHandler != null) {
            secondaryHandler.onCreate(activity);
        }
        if (bannerHandler != null) {
            bannerHandler.onCreate(activity);
        }
        if (interstitialHandler != null) {
            interstitialHandler.onCreate(activity);
        }
        if (videoHandler != null) {
            videoHandler.onCreate(activity);
        }
        if (fallbackNetwork != null) {
            fallbackNetwork.onCreate(activity);
        }
        if (adHandler != null) {
            adHandler.onCreate(activity);
        }
        if (trackingHandler != null) {
            trackingHandler.onCreate(activity);
        }
        if (sessionHandler != null) {
            sessionHandler.onCreate(activity);
        }
        if (popupHandler != null) {
            popupHandler.onCreate(activity);
        }
        if (splashHandler != null) {
            splashHandler.onCreate(activity);
        }
    }
    static void afterCreate() {
    }

    /**
     * Uses the same handler order as dispatchCreate, giving onResume the same activity on each
     * non-null handler.
     */
    static void dispatchResume(Activity activity) {
        if (primaryHandler != null) {
            primaryHandler.onResume(activity);
        }
        if (secondaryHandler != null) {
            secondaryHandler.onResume(activity);
        }
        if (bannerHandler != null) {
            bannerHandler.onResume(activity);
        }
        if (interstitialHandler != null) {
            interstitialHandler.onResume(activity);
        }
        if (videoHandler != null) {
            videoHandler.onResume(activity);
        }
        if (fallbackNetwork != null) {
            fallbackNetwork.onResume(activity);
        }
        if (adHandler != null) {
            adHandler.onResume(activity);
        }
        if (trackingHandler != null) {
            trackingHandler.onResume(activity);
        }
        if (sessionHandler != null) {
            sessionHandler.onResume(activity);
        }
        if (popupHandler != null) {
            popupHandler.onResume(activity);
        }
        if (splashHandler != null) {
            splashHandler.onResume(activity);
        }
    }
    static void afterResume() {
    }

    /**
     * Uses the same handler order as dispatchCreate and dispatchResume, calling onPause on each
     * non-null handler.
     */
    static void dispatchPause(Activity activity) {
        if (primaryHandler != null) {
            primaryHandler.onPause(activity);
        }
        if (secondaryHandler != null) {
            secondaryHandler.onPause(activity);
        }
        if (bannerHandler != null) {
            bannerHandler.onPause(activity);
        }
        if (interstitialHandler != null) {
            interstitialHandler.onPause(activity);
        }
        if (videoHandler != null) {
            videoHandler.onPause(activity);
        }
        if (fallbackNetwork != null) {
            fallbackNetwork.onPause(activity);
        }
        if (adHandler != null) {
            adHandler.onPause(activity);
        }
        if (trackingHandler != null) {
            trackingHandler.onPause(activity);
        }
        if (sessionHandler != null) {
            sessionHandler.onPause(activity);
        }
        if (popupHandler != null) {
            popupHandler.onPause(activity);
        }
        if (splashHandler != null) {
            splashHandler.onPause(activity);
        }
    }
    static void afterPause() {
    }

    @Override
    public final void resetFallbackIndex() {
        fallbackIndex = 0;
    }

    @Override
    public final void loadNextFallback(Activity activity, View view) {
        // A null view returns before the index moves, so the fallback position stays unchanged.
        if (view == null) {
            return;
        }
        // The index advances on every call that has a view, even when nothing is found. For
        // example, after a reset, three calls leave it at 3.
        fallbackIndex = fallbackIndex + 1;
        FallbackAdNetwork fallbackAdNetwork = null;
        // Search for the next enabled fallback network after the current index
        for (int i = fallbackIndex; i <= maxFallbackIndex; i++) {
            if (debugEnabled && i == -1) {
                fallbackIndex = i;
                // The backup network is created once, then reused from the static field on later
                // fallbacks.
                if (fallbackNetwork == null) {
                    fallbackNetwork = new BackupNetworkAd();
                }
                fallbackAdNetwork = fallbackNetwork;
                break;
            }
        }
        // Before loading, the chosen network is given this manager as its fallbackHandler and is
        // marked as a fallback.
        if (fallbackAdNetwork != null) {
            fallbackAdNetwork.fallbackHandler = this;
            fallbackAdNetwork.isFallback = true;
        }
        if (fallbackAdNetwork != null) {
            // The ad loads only into the child of view whose id matches the network's view id. If
            // ViewFinder finds no such child, nothing loads and the advanced index stays as it is.
            View targetView = ViewFinder.findChild(view, fallbackAdNetwork.getViewId());
            if (targetView != null) {
                fallbackAdNetwork.loadAd(activity, targetView);
            }
        }
    }
}
