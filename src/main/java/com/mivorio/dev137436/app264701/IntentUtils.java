/*
 * Gives the RSS pages one static entry point for starting an activity. It passes the intent to
 * startActivity unchanged and adds no flags, unlike MarketLinks.open.
 */
package com.mivorio.dev137436.app264701;

import android.content.Context;
import android.content.Intent;

/**
 * Starts the screens the RSS pages open: the detail pager and the up intent it was given.
 */
public final class IntentUtils {
    private IntentUtils() {
    }

    /**
     * Throws ActivityNotFoundException when no activity takes the intent.
     */
    public static void launch(Context context, Intent intent) {
        context.startActivity(intent);
    }
}
