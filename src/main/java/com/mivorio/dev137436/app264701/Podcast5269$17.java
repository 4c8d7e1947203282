package com.mivorio.dev137436.app264701;

final class Podcast5269$17 implements Runnable {
    final Podcast5269 podcast;
    final AudioItem val$item;

    Podcast5269$17(Podcast5269 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        val$item = audioItem;
    }

    @Override
	public final void run() {
        // Used when no metadata is available. Only title and description come from the item, and
        // every other track info field is cleared.
        this.podcast.removeDialog(3);
        Podcast5269.access$4600(this.podcast);
        Podcast5269.access$4800(this.podcast);
        this.podcast.trackInfoTitle = this.val$item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.val$item.description;
        Podcast5269.access$4400(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
