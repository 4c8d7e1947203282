package com.mivorio.dev137436.app264701;

public interface AudioFocusListener {
    /**
     * canDuck is true only for focus change -3.
     */
    void onFocusLost(boolean canDuck);

    void onFocusGained();
}
