/*
 * Receives the loaded tags for one AudioItem and turns them into the Podcast5269 activity's track
 * info fields before opening dialog 2.
 */
package com.mivorio.dev137436.app264701;

final class TrackInfoMetadataCallback implements MetadataCallback {
    final Podcast5269 podcast;
    final AudioItem item;

    TrackInfoMetadataCallback(Podcast5269 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        item = audioItem;
    }

    @Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        // Closes dialog 3, fills the track info fields, then shows dialog 2.
        this.podcast.removeDialog(3);
        // Both metadataTask and pendingTrackItem are cleared here, so the activity keeps no
        // finished lookup.
        this.podcast.metadataTask = null;
        // The title always comes from the item, even when the tags carry one.
        this.podcast.trackInfoTitle = this.item.title;
        // With null metadata, artist, album and year become empty strings, never null.
        if (trackMetadata != null) {
            this.podcast.trackInfoArtist = trackMetadata.artist;
            this.podcast.trackInfoAlbum = trackMetadata.album;
            this.podcast.trackInfoYear = trackMetadata.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // This path never has shoutcast data, so that field is always cleared.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // The info for a new track starts scrolled to the top.
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.pendingTrackItem = null;
        this.podcast.showDialog(2);
    }
}
