/*
 * A Runnable that opens dialog 2 for an item whose tags are not loaded, after closing dialog 3. It
 * leaves the same activity state as TrackInfoMetadataCallback does when given null metadata.
 */
package com.mivorio.dev137436.app264701;

final class TrackInfoWithoutMetadata implements Runnable {
    final Podcast5269 podcast;
    final AudioItem item;

    TrackInfoWithoutMetadata(Podcast5269 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        item = audioItem;
    }

    @Override
	public final void run() {
        // Used when no metadata is available. Only title and description come from the item, and
        // every other track info field is cleared.
        this.podcast.removeDialog(3);
        this.podcast.metadataTask = null;
        this.podcast.pendingTrackItem = null;
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // The scroll position resets to the top for the new item.
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
