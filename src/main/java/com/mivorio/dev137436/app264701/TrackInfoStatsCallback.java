/*
 * Keeps the activity and the item together, so a stats result, which carries neither, reaches the
 * right place. An unreachable server (-2) changes no state.
 */
package com.mivorio.dev137436.app264701;

/**
 * Stream stats callback bound to one AudioItem. Results go to Podcast5269.showTrackInfo with that item.
 */
final class TrackInfoStatsCallback implements StreamStatsFetcher.Callback {
    final Podcast5269 podcast;
    final AudioItem item;

    TrackInfoStatsCallback(Podcast5269 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        item = audioItem;
    }

    @Override
	public final void onStats(StationStats stats) {
        // The item is the one fixed at construction, so a result that arrives late still shows
        // that item.
        this.podcast.showTrackInfo(this.item, stats);
    }

    @Override
	public final void onError(String uri, int errorCode) {
        // Only codes -3 and -1 keep the uri in lastFailedStatsUri. Every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.podcast.lastFailedStatsUri = uri;
                break;
            default:
                break;
        }
    }
}
