package com.mivorio.dev137436.app264701;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    AudioManager audioManager;

    AudioFocusListener listener;

    public AudioFocusHelper(Context context, AudioFocusListener audioFocusListener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = audioFocusListener;
    }

    public final boolean requestFocus(int duration) {
        // Requests on stream 3. The result is true only when the system answers 1, with duration
        // passed as the focus gain type.
        return 1 == this.audioManager.requestAudioFocus(this, 3, duration);
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        // Without a listener, focus changes are ignored.
        if (this.listener != null) {
            switch (focusChange) {
                case 1:
                    this.listener.onFocusGained();
                    return;
                case -3:
                    // -3 is the only change that reports canDuck true. -1 and -2 report false, and
                    // unlisted codes do nothing.
                    this.listener.onFocusLost(true);
                    return;
                case -2:
                case -1:
                    this.listener.onFocusLost(false);
                    return;
                default:
                    return;
            }
        }
    }
}
