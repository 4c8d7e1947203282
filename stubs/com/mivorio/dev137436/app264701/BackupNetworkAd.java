package com.mivorio.dev137436.app264701;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the backup ad network (no ad service is served here): it has no view and loads
 * no ad.
 */
final class BackupNetworkAd extends FallbackAdNetwork {

    @Override
    int getViewId() {
        return View.NO_ID;
    }

    @Override
    void loadAd(Activity activity, View view) {
    }

    void onCreate(Activity activity) {
    }

    void onResume(Activity activity) {
    }

    void onPause(Activity activity) {
    }
}
