/*
 * Sends page-view and banner-ad events, each tagged with the app's package name, and ends the
 * session through a.b(). Each of these runs only when a.a() returns true, and isAnalyticsEnabled
 * exposes that same check.
 */
package com.mivorio.dev137436.app264701;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsTracker {

    public static void trackPageView(String activityType) {
        if (a.a()) {
            Map parameters = new HashMap();
            parameters.put("package_name", "com.mivorio.dev137436.app264701");
            // A null or empty activity type is left out, so the page_view event then carries only
            // the package name.
            if (!(activityType == null || activityType.equals(""))) {
                parameters.put("activity_type", activityType);
            }
            a.a("page_view", parameters);
        }
    }

    public static boolean isAnalyticsEnabled() {
        return a.a();
    }

    public static void endSession() {
        if (a.a()) {
            a.b();
        }
    }

    public static void trackBannerAd() {
        if (a.a()) {
            Map parameters = new HashMap();
            parameters.put("package_name", "com.mivorio.dev137436.app264701");
            a.a("banner_ad", parameters);
        }
    }
}
