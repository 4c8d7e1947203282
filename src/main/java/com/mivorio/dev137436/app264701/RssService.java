/*
 * An IntentService that fetches one RSS feed per intent, parses it with a namespace-aware
 * XmlPullParser into ContentValues rows, and writes them through the ContentResolver.
 * onHandleIntent reads the extras, broadcasts the start, opens the connection and hands the parser
 * to parseFeed. It then passes the rows to saveItems and broadcasts the end whether or not the
 * fetch worked. parseFeed builds one row per item element and returns the first title seen outside
 * any item. saveItems upserts the rows under one shared timestamp, which also drives the optional
 * pruning and the per-channel refresh date kept in shared preferences.
 */
package com.mivorio.dev137436.app264701;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fetches the RSS 2.0 feed at URL into the items of CHANNEL_ID, between a FEED_STARTING and a
 * FEED_PROCESSED broadcast. A feed that cannot be fetched or parsed adds nothing.
 */
public class RssService extends IntentService {
    private static final String ACTION_FEED_STARTING = "com.mivorio.dev137436.app264701.intent.action.FEED_STARTING";
    private static final String ACTION_FEED_PROCESSED = "com.mivorio.dev137436.app264701.intent.action.FEED_PROCESSED";
    /**
     * content:encoded and media:thumbnail are matched by these URIs, which works only because
     * namespace processing is switched on before parsing.
     */
    private static final String CONTENT_NAMESPACE = "http://purl.org/rss/1.0/modules/content/";
    private static final String MEDIA_NAMESPACE = "http://search.yahoo.com/mrss/";

    public RssService() {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // Defaults to -1 when the extra is absent, and saveItems then uses "-1" as the channel id
        // in every query.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        boolean mediaSupport = intent.getBooleanExtra("MEDIA_SUPPORT", false);

        // The start broadcast goes out before any network work, so listeners get it even when the
        // fetch fails.
        sendFeedBroadcast(ACTION_FEED_STARTING, url, true);

        List<ContentValues> items = null;
        String channelTitle = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = connection.getInputStream();
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                    // A null encoding lets the parser take the encoding from the XML declaration.
                    parser.setInput(in, null);
                    // The list exists only after a 200 response, so a feed with no items still
                    // reaches saveItems as an empty list; with REMOVE_ITEMS_NOT_IN_FEED that
                    // deletes every stored item of the channel.
                    items = new ArrayList<>();
                    channelTitle = parseFeed(parser, items, mediaSupport);
                }
            } finally {
                // Runs even when parsing throws, before the catch discards the partial list.
                connection.disconnect();
            }
        } catch (Exception e) {
            // An unreachable, failing or malformed feed adds no items.
            items = null;
        }

        if (items != null) {
            saveItems(channelId, channelTitle, items, intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
        }

        sendFeedBroadcast(ACTION_FEED_PROCESSED, url, false);
    }

    /**
     * setPackage keeps the broadcast inside this app; receivers get the feed URL and STARTING,
     * which is true for the start broadcast and false for the end one.
     */
    private void sendFeedBroadcast(String action, String url, boolean starting) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("URL", url);
        broadcast.putExtra("STARTING", starting);
        sendBroadcast(broadcast);
    }

    /**
     * Reads the channel's items into items and returns the channel's title.
     */
    private static String parseFeed(XmlPullParser parser, List<ContentValues> items, boolean mediaSupport)
            throws Exception {
        String channelTitle = null;
        ContentValues item = null;
        // A single pass over the document: item holds the row being built between an item start
        // tag and its end tag, and is null everywhere else.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String namespace = parser.getNamespace();
                if ("item".equals(name)) {
                    // Title and link are never null: the screens compare them with "".
                    item = new ContentValues();
                    item.put("title", "");
                    item.put("link", "");
                } else if (item == null) {
                    // Outside any item only the first title counts, so
                    // <channel><title>News</title><image><title>Logo</title> gives News.
                    if ("title".equals(name) && channelTitle == null) {
                        channelTitle = parser.nextText();
                    }
                } else if (CONTENT_NAMESPACE.equals(namespace) && "encoded".equals(name)) {
                    // Content is stored as sent, untrimmed, unlike title, link and description.
                    item.put("content", parser.nextText());
                } else if (MEDIA_NAMESPACE.equals(namespace) && "thumbnail".equals(name)) {
                    item.put("thumb", parser.getAttributeValue(null, "url"));
                } else if ("enclosure".equals(name)) {
                    if (mediaSupport) {
                        item.put("media_link", parser.getAttributeValue(null, "url"));
                    }
                } else if ("".equals(namespace) && ("title".equals(name) || "link".equals(name)
                        || "description".equals(name))) {
                    // A repeated title, link or description tag in one item overwrites the earlier
                    // value.
                    item.put(name, parser.nextText().trim());
                } else if ("".equals(namespace) && "pubDate".equals(name)) {
                    String pubDate = parser.nextText().trim();
                    Date date = DateUtils.parseDate(pubDate);
                    // A date that DateUtils.parseDate returns null for leaves pubdate unset rather
                    // than storing the raw text.
                    if (date != null) {
                        item.put("pubdate", DateUtils.formatTimestamp(date));
                    }
                }
            } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
                String description = item.getAsString("description");
                if (description != null) {
                    // summary is the description as plain text: Html.fromHtml drops the markup, so
                    // "<b>Hi</b> there" gives "Hi there", and each U+FFFC object-replacement
                    // character becomes a space.
                    item.put("summary", Html.fromHtml(description).toString().replace('\uFFFC', ' ').trim());
                }
                items.add(item);
                // Once item is reset, tags between items are handled as channel-level tags again.
                item = null;
            }
        }
        return channelTitle;
    }

    /**
     * An item already stored for the channel (same link, or for an item without a link the same
     * title) is updated, others are inserted. Every item of this fetch gets its time as last_update.
     */
    private void saveItems(long channelId, String channelTitle, List<ContentValues> items, boolean removeOthers) {
        ContentResolver resolver = getContentResolver();
        // One timestamp for the whole batch; it marks this fetch's rows so the delete below can
        // tell them from older ones.
        String now = DateUtils.currentTimestamp();
        String channel = Long.toString(channelId);

        for (ContentValues item : items) {
            item.put("channel_id", channelId);
            item.put("last_update", now);
            String link = item.getAsString("link");
            // link is never null here, because parseFeed seeds every item with "".
            boolean noLink = link.equals("");
            // update returns the number of rows changed, and 0 means no stored match, so the row
            // is inserted; two fetches of an item with link L hit the same row, and a linkless
            // item is matched by title among the channel's linkless rows.
            if (resolver.update(DataContract.ItemsContract.CONTENT_URI, item,
                    noLink ? "channel_id = ? AND link = '' AND title = ?" : "channel_id = ? AND link = ?",
                    new String[]{channel, noLink ? item.getAsString("title") : link}) == 0) {
                resolver.insert(DataContract.ItemsContract.CONTENT_URI, item);
            }
        }
        // A single change notification covers all the rows of this batch.
        resolver.notifyChange(DataContract.ItemsContract.CONTENT_URI, null);
        if (removeOthers) {
            // Rows this fetch did not touch keep an older last_update and are deleted; this
            // depends on the loop above having stamped every row with now.
            resolver.delete(DataContract.ItemsContract.CONTENT_URI, "channel_id = ? AND last_update <> ?",
                    new String[]{channel, now});
        }

        // Null when the feed had no title outside its items, and the stored channel title then
        // stays as it is.
        if (channelTitle != null) {
            ContentValues channelValues = new ContentValues();
            channelValues.put("title", channelTitle.trim());
            resolver.update(DataContract.ChannelsContract.CONTENT_URI, channelValues, "_id = ?", new String[]{channel});
        }

        // RSSContentActivity's ONLY_SHOW_ITEMS_IN_FEED shows the items of this fetch.
        getSharedPreferences("com.mivorio.dev137436.app264701.RssRefreshDates", Context.MODE_PRIVATE)
                .edit().putString(channel, now).apply();
    }
}
