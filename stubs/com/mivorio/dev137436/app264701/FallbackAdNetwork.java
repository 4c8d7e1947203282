package com.mivorio.dev137436.app264701;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for an ad network used as a fallback (no ad service is served here).
 */
abstract class FallbackAdNetwork {
    FallbackHandler fallbackHandler;
    boolean isFallback;

    /** The id of the view the network's ad goes in. */
    abstract int getViewId();

    abstract void loadAd(Activity activity, View view);
}
