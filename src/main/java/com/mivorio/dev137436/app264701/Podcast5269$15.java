package com.mivorio.dev137436.app264701;

/**
 * Stream stats callback bound to one AudioItem. Results go to access$2600 with that item.
 */
final class Podcast5269$15 implements StreamStatsFetcher.Callback {
    final Podcast5269 podcast;
    final AudioItem val$item;

    Podcast5269$15(Podcast5269 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        val$item = audioItem;
    }

    @Override
	public final void onStats(StationStats stats) {
        Podcast5269.access$2600(this.podcast, this.val$item, stats);
    }

    @Override
	public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the html in lastBadHtml. Every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.podcast.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
