/*
 * A Runnable that closes dialog 3 of a Podcast5269 activity and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev137436.app264701;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Podcast5269 podcast;

    TrackInfoErrorToast(Podcast5269 podcast) {
        this.podcast = podcast;
    }

    @Override
	public final void run() {
        this.podcast.removeDialog(3);
        // Closes dialog 3.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
