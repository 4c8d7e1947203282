package com.mivorio.dev137436.app264701;

import android.widget.Toast;

final class Podcast5269$18 implements Runnable {
    final Podcast5269 podcast;

    Podcast5269$18(Podcast5269 podcast) {
        this.podcast = podcast;
    }

    @Override
	public final void run() {
        this.podcast.removeDialog(3);
        // Closes dialog 3. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
