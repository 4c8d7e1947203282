/*
 * Runs StreamStatsFetcher for the URL passed as the first parameter on a background thread. The
 * fetcher reports through onStats, which stores the stats that doInBackground then returns for
 * onPostExecute to deliver.
 */
package com.mivorio.dev137436.app264701;

/**
 * Fetches a live stream's station stats in the background. The listener gets StationStats.empty()
 * when they could not be read.
 */
public final class HtmlMetadataTask extends MetadataLoadTask implements StreamStatsFetcher.Callback {

    public interface Listener {
        void onStatsLoaded(StationStats stats);
    }

    private final Listener listener;
    private StationStats stats = StationStats.empty();

    public HtmlMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        StreamStatsFetcher.fetch((String) params[0], this);
        // Returns whatever onStats had set by the time fetch returned; otherwise the empty default
        // stands.
        return stats;
    }

    @Override
    public final void onStats(StationStats stats) {
        this.stats = stats;
    }

    @Override
    public final void onError(String uri, int errorCode) {
    }

    @Override
    protected final void onPostExecute(Object result) {
        // A cancelled task never reaches the listener.
        if (!isCancelled()) {
            listener.onStatsLoaded((StationStats) result);
        }
    }
}
