package com.mivorio.dev137436.app264701;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void interstitialRunsItsActionOnceAtOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] runs = {0};

        AdManager.showInterstitial(activity, () -> runs[0]++);

        assertEquals(1, runs[0]);
    }

    private static Intent paused(String uri) {
        Intent intent = new Intent(AudioService.BROADCAST_STATE_CHANGED);
        intent.putExtra("com.mivorio.dev137436.app264701.extra.STATE", "Paused");
        intent.putExtra("com.mivorio.dev137436.app264701.extra.CURRENT_ITEM",
                new AudioItem(uri, "", null, null, 0, AudioItem.Type.REMOTE));
        return intent;
    }

    @Test
    public void onlyTheFirstPauseAfterAwaitingKeepsItsItem() {
        Application app = RuntimeEnvironment.getApplication();
        InterstitialHelperBase.unregisterReceiver(app);
        InterstitialHelperBase.registerReceiver(app);
        InterstitialHelperBase.awaitingItem = true;

        app.sendBroadcast(paused("http://127.0.0.1/a.mp3"));
        app.sendBroadcast(paused("http://127.0.0.1/b.mp3"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("http://127.0.0.1/a.mp3", InterstitialHelperBase.currentItem.uri);
        assertFalse(InterstitialHelperBase.awaitingItem);
    }
}
