package com.mivorio.dev137436.app264701;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's banner helper (no ad service is served here): banners leave
 * contentAdLayout empty.
 */
public final class AdBannerHelper {
    private AdBannerHelper() {
    }

    public static void load(Activity activity, LinearLayout contentAdLayout) {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
