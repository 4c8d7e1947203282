/*
 * Checks that Market178310.runIntent falls back to the web address. The shadowed package manager
 * resolves only the web link to a fake browser activity, and the shadow application is set to
 * check activities. The only intent that can start is therefore the web one, and the next started
 * activity must carry that address.
 */
package com.mivorio.dev137436.app264701;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarketLinksTest {

    @Test
    public void storeLinkFallsBackToTheWebWhenNoStoreAppTakesIt() {
        Application app = RuntimeEnvironment.getApplication();
        String web = "https://play.google.com/store/apps/dev?id=mivorio";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        // The resolve info is tied to this exact ACTION_VIEW intent with the web URI, so no other
        // intent resolves.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // Only the browser takes a link: market:// finds no app.
        shadowOf(app).checkActivities(true);

        new Market178310().runIntent(app);

        // getNextStartedActivity also consumes the recorded intent, so only the last successful
        // start is seen here.
        assertEquals(web, shadowOf(app).getNextStartedActivity().getDataString());
    }
}
