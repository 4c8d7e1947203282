package com.mivorio.dev137436.app264701;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void firstScreenStartsAnalytics() {
        com.flurry.android.a.b();
        assertFalse(AnalyticsTracker.isAnalyticsEnabled());

        AppHost.install();
        AppHost.launch();

        assertTrue(AnalyticsTracker.isAnalyticsEnabled());
    }
}
