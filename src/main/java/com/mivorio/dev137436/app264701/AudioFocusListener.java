package com.mivorio.dev137436.app264701;

public interface AudioFocusListener {
    /**
     * canDuck is true only for AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK.
     */
    void onFocusLost(boolean canDuck);

    void onFocusGained();
}
