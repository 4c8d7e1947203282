/*
 * Requests music-stream audio focus from the system and turns later focus changes into
 * AudioFocusListener calls. requestFocus registers this object as the change listener, and
 * onAudioFocusChange maps a gain to onFocusGained and the three loss kinds to onFocusLost.
 */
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

    public final boolean requestFocus(int focusGain) {
        // focusGain is passed through as the duration hint, for example
        // AudioManager.AUDIOFOCUS_GAIN. The result is true only for an immediate grant, so a
        // failed or other outcome reports false.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusGain);
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        // With a null listener, every focus change is ignored.
        if (this.listener != null) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    this.listener.onFocusGained();
                    return;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // This is the only change that reports canDuck true. The other losses report
                    // false, and unlisted codes do nothing.
                    this.listener.onFocusLost(true);
                    return;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    this.listener.onFocusLost(false);
                    return;
                default:
                    return;
            }
        }
    }
}
