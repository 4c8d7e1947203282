package com.mivorio.dev137436.app264701;

import android.view.View;

/**
 * Stand-in for the ad service's view lookup (no ad service is served here).
 */
public final class ViewFinder {

    /** Where an ad would be placed. */
    public enum AdPlacement {
        BANNER
    }

    private ViewFinder() {
    }

    /**
     * The view itself or a descendant with the id, or null.
     */
    static View findChild(View view, int id) {
        return view.findViewById(id);
    }
}
