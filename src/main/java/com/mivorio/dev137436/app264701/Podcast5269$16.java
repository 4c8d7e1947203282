package com.mivorio.dev137436.app264701;

final class Podcast5269$16 implements MetadataCallback {
    final Podcast5269 podcast;
    final AudioItem val$item;

    Podcast5269$16(Podcast5269 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        val$item = audioItem;
    }

    @Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        // Closes dialog 3, fills the track info fields, then shows dialog 2.
        this.podcast.removeDialog(3);
        Podcast5269.access$4600(this.podcast);
        this.podcast.trackInfoTitle = this.val$item.title;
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
        this.podcast.trackInfoDescription = this.val$item.description;
        Podcast5269.access$4400(this.podcast);
        this.podcast.showingTrackInfo = true;
        Podcast5269.access$4800(this.podcast);
        this.podcast.showDialog(2);
    }
}
