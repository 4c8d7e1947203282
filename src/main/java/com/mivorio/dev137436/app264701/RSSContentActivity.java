/*
 * Base for a detail screen that pages through one channel's items. onCreate reads the extras sent
 * by the list screen (position, channel id, title, flags and up intent), builds the ViewPager and
 * its adapter from subclass hooks, and starts loader 1. When the item cursor arrives, it is
 * swapped into the adapter and the pager jumps to the start position. The options menu adds a
 * share action for the current page, and the home action relaunches the supplied up intent.
 */
package com.mivorio.dev137436.app264701;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity extends MivorioActivity
        implements LoaderManager.LoaderCallbacks,
        ViewPager.OnPageChangeListener {
    String feedTitle = "";
    boolean openLinkInApp = false;
    int reserved5 = -1;
    private long channelId = 0;
    private int startPosition = -1;
    private boolean onlyFeedItems = false;
    private Intent upIntent;
    private boolean suppressAdMob;
    private boolean suppressAds;
    protected ViewPager viewPager;
    protected ContentPagerAdapter pagerAdapter;

    /**
     * Picks the first non-empty text among content, description and summary. For example, empty
     * content with a non-empty description returns the description; if all three are null or
     * empty, the result is an empty string, never null.
     */
    protected static String getContentText(Cursor cursor) {
        // Use the content column, falling back on the description and then the summary.
        String html = cursor.getString(cursor.getColumnIndexOrThrow("content"));

        if ((html == null) || html.equals("")) {
            html = cursor.getString(cursor.getColumnIndexOrThrow("description"));

            if ((html == null) || html.equals("")) {
                html = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
                if (html == null) html = "";
            }
        }
        return html;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return feedTitle;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View view) {

    }

    @Override
    public void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Defaults differ by case: with no extras at all, startPosition stays -1 and channelId
            // 0, while extras lacking these keys give position 0 and channel -1.
            startPosition = extras.getInt("POSITION", 0);
            channelId = extras.getLong("CHANNELID", -1);
            feedTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
            openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
            suppressAdMob = extras.getBoolean("SUPPRESS_ADMOB", false);
            suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
            upIntent = extras.getParcelable("UP_INTENT");
            onlyFeedItems = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
        }
        // getString returns null when the title extra is absent, so this keeps feedTitle non-null
        // for the toolbar and analytics.
        if (feedTitle == null) feedTitle = "";

        setToolbarTitle(feedTitle);

        // Setup the pager.
        viewPager = createViewPager();
        // Keeps two pages on each side of the current one alive, so neighbouring items are already
        // built when the user swipes.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = createPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        // Loader id 1 is the only id onLoadFinished handles; a different id here would leave the
        // pager empty.
        getSupportLoaderManager().initLoader(1, null, this);

        if (!suppressAds) {
            AdManager.loadBannerWithOptions(this, (LinearLayout) findViewById(R.id.contentAdLayout),
                    ViewFinder.AdPlacement.BANNER, suppressAdMob);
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

        String[] selectionArgs;
        String selection;

        // Provide the where clause and parameters.
        String channelIdString = Long.toString(channelId);
        selectionArgs = new String[] {channelIdString};
        selection = "channel_id = ?";
        // With ONLY_SHOW_ITEMS_IN_FEED set, items are further limited to those whose last_update
        // is at or after the refresh date stored for this channel, keyed by the channel id as a
        // string (channel 7 reads key "7"); without a stored date the filter is not added.
        if (onlyFeedItems) {
            SharedPreferences refreshDates = getSharedPreferences("com.mivorio.dev137436.app264701.RssRefreshDates", Context.MODE_PRIVATE);
            String lastUpdate = null;
            if (refreshDates != null) {
                lastUpdate = refreshDates.getString(channelIdString, null);
            }
            if (lastUpdate != null) {
                selection += " AND last_update >= ?";
                selectionArgs = new String[]{channelIdString, lastUpdate};
            }
        }

        return new android.support.v4.content.CursorLoader(this, DataContract.ItemsContract.CONTENT_URI, projection, selection, selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        switch (loader.getId()) {
            case 1:
                if (pagerAdapter != null) {
                    pagerAdapter.swapCursor(cursor);
                }
                if (viewPager != null) {
                    // Runs on every finished load, so each new cursor moves the pager back to
                    // startPosition without animation.
                    viewPager.setCurrentItem(startPosition, false);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        pagerAdapter.swapCursor(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(getMenuResId(), menu);

        // The share item is added in code after the subclass menu is inflated, so every menu
        // resource gets it, and it is always shown as an action.
        MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);

        if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Without an up intent the case breaks out and the super implementation handles
                // home.
                if (upIntent != null) {
                    IntentUtils.launch(this, upIntent);
                    return true;
                }
                break;
            case R.id.share: {
                int currentIndex = viewPager.getCurrentItem();

                Intent sendIntent = null;

                Cursor cursor = pagerAdapter.getCursor();
                // The page index doubles as the cursor row; nothing is shared when the index is
                // negative or the cursor is missing or empty.
                if ((currentIndex >= 0) && (cursor != null) && (cursor.getCount() > 0)) {
                    cursor.moveToPosition(currentIndex);
                    String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                    final String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));

                    sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");

                    // A non-empty title gives "title: link" and an empty title leaves just the
                    // link; the intent is started directly, without a chooser.
                    String text = (!title.equals("")) ? (title + ": ") : title;
                    text += link;
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                }

                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected abstract int getMenuResId();

    protected abstract ViewPager createViewPager();

    protected abstract ContentPagerAdapter createPagerAdapter();

    /**
     * The listener interface requires these page callbacks, but they do nothing here.
     */
    @Override
    public final void onPageSelected(int position) {

    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public final void onPageScrollStateChanged(int state) {

    }
}
