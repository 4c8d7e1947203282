/*
 * Captures the context and intent at construction and checks nothing until run, so a missing
 * activity throws ActivityNotFoundException from run, not from the constructor.
 */
package com.mivorio.dev137436.app264701;

import android.content.Context;
import android.content.Intent;

/**
 * Starts the activity of an intent when run, so the start can wait behind an interstitial.
 */
public final class IntentRunnable implements Runnable {
    private final Context context;
    private final Intent intent;

    public IntentRunnable(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public final void run() {
        context.startActivity(intent);
    }
}
