/*
 * Builds the content URIs the RSS provider answers to: a root URI from the authority, and one URI
 * per table made by appending the table name to the root.
 */
package com.mivorio.dev137436.app264701;

import android.net.Uri;

/**
 * Names of the RSS provider's tables, served by RssProvider.
 */
public final class DataContract {
    public static final String AUTHORITY = "com.mivorio.dev137436.app264701.rss";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private DataContract() {
    }

    /**
     * One row per feed URL: _id, title, link (the feed URL) and last_update.
     */
    public static final class ChannelsContract {
        public static final String TABLE = "channels";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(DataContract.CONTENT_URI, TABLE);

        private ChannelsContract() {
        }
    }

    /**
     * One row per feed item: _id, channel_id, title, summary, description, content, link,
     * media_link, pubdate, _data, thumb and last_update (the fetch that last saw the item).
     */
    public static final class ItemsContract {
        public static final String TABLE = "items";
        /**
         * Likewise this gives the root URI followed by "/items".
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(DataContract.CONTENT_URI, TABLE);

        private ItemsContract() {
        }
    }
}
