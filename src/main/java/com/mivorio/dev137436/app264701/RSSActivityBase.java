/*
 * Base for screens that list one feed's items. It records the feed as a channel row through the
 * content resolver, decides whether to ask RssService to refetch it, and shows the channel's items
 * through a cursor loader feeding an ArticleListAdapter. A refetch is skipped when the channel's
 * last_update is less than five minutes old, unless it is forced from the refresh menu item. Two
 * broadcast receivers drive the refresh animation for this screen's feed URL, and the response
 * receiver also marks the end of a load by writing last_update. Subclasses supply the feed URL,
 * adapter, link open mode and detail screen.
 */
package com.mivorio.dev137436.app264701;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioActivity
        implements LoaderManager.LoaderCallbacks,
        ArticleListAdapter.OnItemClickListener, ArticleListAdapter.OnItemShareListener {
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    protected ArticleListAdapter adapter;
    /**
     * Index passed to ActivityNames.getTitle when building the detail intent; it starts at -1 and
     * nothing in this class changes it.
     */
    int feedIndex = -1;
    /**
     * Row id of this feed's channel, set by loadFeed from the inserted channel URI; the item
     * loader and both last_update writes select on it, so it stays -1 until loadFeed has found the
     * channel row.
     */
    private long channelId = -1;
    /**
     * Non-null only while a started reload is awaited; loadFeed does nothing while it is set,
     * which keeps a second service start from overlapping the first.
     */
    private RSSResponseReceiver responseReceiver;
    private RSSStartReceiver startReceiver;
    /**
     * Set in onCreate and compared by both receivers: this screen's own feed.
     */
    private String feedUrl;
    private int reserved1 = 0;
    private int reserved2 = 0;
    private int reserved3 = 0;
    private int reserved4 = 0;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh animation made before the options menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean refreshPending;

    /**
     * The null check means calls from both onCreate and onResume register at most one start
     * receiver; onPause unregisters it and nulls the field.
     */
    private void registerStartReceiver() {
        if (startReceiver == null) {
            IntentFilter startFilter = new IntentFilter("com.mivorio.dev137436.app264701.intent.action.FEED_STARTING");
            startFilter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver();
            registerReceiver(startReceiver, startFilter);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getActivityTitle();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getActivityType();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarColorsReady(int backgroundColor, int statusBarColor) {
        if (adapter != null) {
            // Pass the toolbar background color on to the list adapter.
            adapter.setColor(backgroundColor);
        }
    }

    /**
     * Chosen by the subclass to decide what a tapped item opens.
     */
    protected abstract LinkOpenMode getOpenMode();

    @Override
    public final void onItemClicked(Cursor cursor, int position) {
        // Negative positions are ignored. The two in-app cases build the same intent apart from
        // OPEN_LINK_IN_APP, whose extras RSSContentActivity reads in onCreate; the link column is
        // used only by the external browser case.
        if (position >= 0) {
            Intent detailIntent = null;

            int linkColumn = cursor.getColumnIndexOrThrow("link");
            final String link = cursor.getString(linkColumn);

            switch (getOpenMode()) {
                case IN_APP_BROWSER:
                    detailIntent = new Intent(this, getDetailActivityClass());
                    detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    detailIntent.putExtra("OPEN_LINK_IN_APP", true);
                    detailIntent.putExtra("POSITION", position);
                    detailIntent.putExtra("CHANNELID", channelId);
                    detailIntent.putExtra("FEED_LIST_ACTIVITY_TITLE", ActivityNames.getTitle(this, feedIndex));
                    detailIntent.putExtra("SUPPRESS_ADMOB", false);
                    detailIntent.putExtra("SUPPRESS_ADS", false);
                    detailIntent.putExtra("UP_INTENT", getUpIntent());
                    detailIntent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                    detailIntent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss83038);
                    break;
                case DETAILS:
                    // Set up parameters for a detail screen.
                    detailIntent = new Intent(this, getDetailActivityClass());
                    detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    detailIntent.putExtra("OPEN_LINK_IN_APP", false);
                    detailIntent.putExtra("POSITION", position);
                    detailIntent.putExtra("CHANNELID", channelId);
                    detailIntent.putExtra("FEED_LIST_ACTIVITY_TITLE", ActivityNames.getTitle(this, feedIndex));
                    detailIntent.putExtra("SUPPRESS_ADMOB", false);
                    detailIntent.putExtra("SUPPRESS_ADS", false);
                    detailIntent.putExtra("UP_INTENT", getUpIntent());
                    detailIntent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                    detailIntent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss83038);
                    break;
                // No intent is built for the external case, so the launch below is skipped; a
                // missing browser shows a short error toast instead.
                case EXTERNAL_BROWSER:
                    try {
                        MarketLinks.openInBrowser(this, link);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(this, R.string.error_loading_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
            }

            // A missing detail activity is swallowed silently here, unlike the browser case.
            if (detailIntent != null) {
                try {
                    IntentUtils.launch(this, detailIntent);
                } catch (android.content.ActivityNotFoundException ex) {
                    // ignore.
                }
            }
        }
    }

    /**
     * Decides whether to refetch this screen's feed and, if so, starts RssService and waits for
     * its broadcast; force skips the age check and the progress call. Whenever the guard passes,
     * the channel row is inserted and channelId is updated, even if nothing is fetched.
     */
    public final void loadFeed(boolean force) {
        // Don't load the feed if a response is already awaited or if the url is blank.
        if (responseReceiver == null &&
                feedUrl != null &&
                !feedUrl.equals(""))
        {
            boolean load;
            final ContentResolver contentResolver = getContentResolver();

            // Insert the channel record into the channel database.
            ContentValues channelValues = new ContentValues();
            channelValues.put("title", feedUrl);
            channelValues.put("link", feedUrl);

            // The returned URI names the channel row; its id becomes channelId and the row is
            // queried for last_update.
            Uri channelUri = contentResolver.insert(DataContract.ChannelsContract.CONTENT_URI, channelValues);

            // Fetch the date the feed was last updated.
            String now = DateUtils.currentTimestamp();
            Date nowDate;
            Cursor cursor = contentResolver.query(channelUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                load = force;
                channelId = ContentUris.parseId(channelUri);

                // If forcing an update, the feed will be reloaded regardless of when it was last loaded.
                if (!load) {
                    // A null or empty last_update means no finished load is recorded, which forces
                    // a fetch.
                    String lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
                    if (lastUpdate != null && !lastUpdate.equals("")) {
                        Date lastUpdateDate = DateUtils.parseDate(lastUpdate);
                        if (lastUpdateDate != null) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(lastUpdateDate);
                            // A fetch is due only once five minutes have passed. With last_update
                            // at 10:00 the limit is 10:05: a load at 10:03 compares greater and is
                            // skipped, 10:06 compares less and proceeds, and exactly 10:05
                            // compares equal and is also skipped.
                            calendar.add(Calendar.MINUTE, 5);
                            lastUpdateDate = calendar.getTime();
                            nowDate = DateUtils.parseDate(now);

                            // Starting at -1 means a timestamp that fails to parse is treated as
                            // stale and triggers a fetch.
                            int compare = -1;
                            if (lastUpdateDate != null && nowDate != null) {
                                compare = lastUpdateDate.compareTo(nowDate);
                            }
                            if (compare < 0)
                                load = true;
                        } else {
                            load = true;
                        }
                    } else {
                        load = true;
                    }
                }
                cursor.close();
            } else {
                if (cursor != null) cursor.close();
                // Without a channel row there is nothing to update, so no fetch is made.
                load = false;
            }

            if (load) {
                // Forced reloads come from the refresh menu item and skip showProgress.
                if (!force) showProgress();

                IntentFilter responseFilter = new IntentFilter("com.mivorio.dev137436.app264701.intent.action.FEED_PROCESSED");
                responseFilter.addCategory(Intent.CATEGORY_DEFAULT);
                responseReceiver = new RSSResponseReceiver();
                // The receiver is registered before the service is started, so a reply cannot
                // arrive before there is a receiver; the field being set also blocks further
                // loadFeed calls until it is cleared.
                registerReceiver(responseReceiver, responseFilter);

                // Set the last update time to blank.  It is filled in when loading finishes.
                ContentValues channelUpdate = new ContentValues();
                // Because a blank value forces a fetch, a load cut short by onPause stopping the
                // service is retried on the next loadFeed.
                channelUpdate.put("last_update", "");
                Uri uri = DataContract.ChannelsContract.CONTENT_URI;
                String selection = "_id=?";
                String[] selectionArgs = new String[]{channelId + ""};
                contentResolver.update(uri, channelUpdate, selection, selectionArgs);

                // Start the service to reload the feed.
                Intent intent = new Intent(this, RssService.class);
                intent.putExtra("URL", feedUrl);
                intent.putExtra("CHANNEL_ID", channelId);
                intent.putExtra("MEDIA_SUPPORT", isMediaSupportEnabled());
                intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
                startService(intent);

            } else
                // If the feed wasn't requested for updating, don't wait for a response.
            {
                unregisterResponseReceiver();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {
                "_id",
                "title",
                "summary",
                "description",
                "content",
                "link",
                "media_link",
                "pubdate",
                "_data",
                "thumb",
        };

        // Items are limited to this channel, so the loader depends on loadFeed having set
        // channelId first.
        String selection = "channel_id = ?";
        String[] selectionArgs = new String[]{Long.toString(channelId)};

        return new android.support.v4.content.CursorLoader(this, DataContract.ItemsContract.CONTENT_URI, projection, selection, selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        // Only loader id 1, started in onCreate, feeds the adapter; other ids are ignored.
        switch (loader.getId()) {
            case 1:
                adapter.swapCursor(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Releasing the cursor keeps the adapter from using a cursor the loader is about to close.
        adapter.swapCursor(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        adapter = createAdapter();
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }

        if (!isAutomaticBackgroundColorEnabled(this) || usingToolbarColorsFromTheme()) {
            onToolbarColorsFromTheme();
        }

        // The order matters: feedUrl must be set before the receivers compare against it, and
        // loadFeed must set channelId before initLoader builds a query on it.
        feedUrl = getFeedUrl();
        registerStartReceiver();
        loadFeed(false);

        // With no feed URL there is no channel, so no item loader is started and the list stays
        // empty.
        if ((feedUrl != null) && !feedUrl.equals("")) {
            getSupportLoaderManager().initLoader(1, null, this);
        }

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh item may not exist until this point, so a pending animation request is
        // applied now.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (refreshPending) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // The refresh item forces a reload and bypasses the five-minute check; it still
                // does nothing while a response is awaited.
                loadFeed(true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shares the item's link.
     */
    @Override
    public final void onItemShare(Cursor cursor, int position) {
        if (position >= 0) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");

            int linkColumn = cursor.getColumnIndexOrThrow("link");
            final String link = cursor.getString(linkColumn);

            // A non-empty link is shared with ": " appended after it; an empty link is shared as
            // an empty string.
            String text = link.equals("") ? link : link + ": ";
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_using)));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dropping both receivers and stopping the service leaves last_update blank for an
        // unfinished load, so the loadFeed call in onResume fetches again.
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
        unregisterResponseReceiver();
        stopRefreshAnimation();

        // Stop the service in case it's still updating.
        stopService(new Intent(this, RssService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerStartReceiver();
        loadFeed(false);
    }

    /**
     * A second call finds the field null and does nothing.
     */
    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Swaps the refresh item for a progress view when the menu exists; otherwise it only records
     * the request in refreshPending.
     */
    protected final void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        }
        else
            refreshPending = true;
    }

    protected final void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // onRefreshDone runs and the pending flag is cleared even when the menu was never created.
        onRefreshDone();
        refreshPending = false;
    }

    protected abstract String getFeedUrl();

    protected abstract boolean isMediaSupportEnabled();

    protected abstract ArticleListAdapter createAdapter();

    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    protected abstract void onRefreshDone();

    protected abstract void showProgress();

    protected abstract Class<?> getDetailActivityClass();

    protected abstract Intent getUpIntent();

    /**
     * DETAILS and IN_APP_BROWSER both open the detail activity, differing only in
     * OPEN_LINK_IN_APP; EXTERNAL_BROWSER hands the link to the browser.
     */
    public enum LinkOpenMode {
        DETAILS,
        IN_APP_BROWSER,
        EXTERNAL_BROWSER
    }

    /**
     * Handles the service's broadcasts for this screen's URL. A STARTING flag starts the
     * animation; any other message ends the load, stops waiting and stamps last_update with the
     * current time, which restarts the five-minute window. A FEED_STARTING action starts the
     * animation without checking the URL.
     */
    public class RSSResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);

            if (intent.getAction().equals("com.mivorio.dev137436.app264701.intent.action.FEED_STARTING")) {
                startRefreshAnimation();
            } else if ((url != null) && (url.equals(feedUrl))) {
                if (starting) {
                    startRefreshAnimation();
                } else {
                    stopRefreshAnimation();
                    unregisterResponseReceiver();

                    // Write the current time to the database so the next load doesn't happen too soon.
                    String now = DateUtils.currentTimestamp();

                    ContentValues channelValues = new ContentValues();
                    channelValues.put("last_update", now);
                    ContentResolver resolver = getContentResolver();
                    Uri uri = DataContract.ChannelsContract.CONTENT_URI;
                    String selection = "_id=?";
                    String[] selectionArgs = new String[]{channelId + ""};
                    resolver.update(uri, channelValues, selection, selectionArgs);
                }
            }
        }
    }

    /**
     * Starts the animation whenever a FEED_STARTING broadcast carries this screen's feed URL;
     * broadcasts for other URLs, or with no URL, are ignored.
     */
    public class RSSStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");

            if ((url != null) && (url.equals(feedUrl))) {
                startRefreshAnimation();
            }
        }
    }
}
