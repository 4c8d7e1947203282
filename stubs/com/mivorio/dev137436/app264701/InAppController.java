package com.mivorio.dev137436.app264701;

import android.app.Activity;

/**
 * Stand-in for the ad service's in-app controller that NetworkFallbackManager holds (no ad
 * service is served here): it does nothing.
 */
final class InAppController {
    void onCreate(Activity activity) {
    }

    void onResume(Activity activity) {
    }

    void onPause(Activity activity) {
    }
}
