package com.mivorio.dev137436.app264701;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the ad service's fallback callbacks (no ad service is served here): what
 * NetworkFallbackManager implements.
 */
interface FallbackHandler {
    void resetFallbackIndex();

    void loadNextFallback(Activity activity, View view);
}
