package com.mivorio.dev137436.app264701;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 8 part 4: no ad is shown, and the action behind an interstitial runs at once. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void interstitialRunsItsActionOnceAtOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] runs = {0};

        AdManager.showInterstitial(activity, () -> runs[0]++);

        assertEquals(1, runs[0]);
    }
}
