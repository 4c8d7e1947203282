/*
 * Fills in RSSActivityBase's hooks with this section's feed URL, layout, menu, adapter, detail
 * activity and up intent, while the base class does the feed loading. onCreate finds the section's
 * position first, because getActivityTitle and the base class both use feedIndex.
 */
package com.mivorio.dev137436.app264701;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

/**
 * The app's RSS section: the items of the feed at R.string.rss83038_feed_url, opened in
 * RSSClassicContentActivity. Its theme is ActivityTheme_Rss83038.
 */
public class Rss83038 extends RSSActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Finds this class in the section list, as Podcast5269 does; it stays -1 when unlisted.
        final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        final String thisClass = getClass().getName();
        final String classPrefix = getPackageName() + ".";
        for (int i = 0; i < classNames.length; i++) {
            // An entry matches when the package name, a dot and the entry together equal this
            // class's full name, so entries are stored relative to the package.
            if (thisClass.equals(classPrefix + classNames[i])) {
                feedIndex = i;
                break;
            }
        }
        // Called only after feedIndex is set, because the title set just below depends on it.
        super.onCreate(savedInstanceState);
        setToolbarTitle(getActivityTitle());
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_list_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        super.onCreateOptionsMenu(menu);
        // This class's menu is inflated first; the base's three-argument overload then completes
        // the menu and its result is returned.
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    @Override
    protected LinkOpenMode getOpenMode() {
        return LinkOpenMode.DETAILS;
    }

    @Override
    protected String getFeedUrl() {
        // The feed address comes from resources, so changing the feed needs no code change.
        return getString(R.string.rss83038_feed_url);
    }

    @Override
    protected boolean isMediaSupportEnabled() {
        // Tells the base class to handle media links in feed items.
        return true;
    }

    @Override
    protected ArticleListAdapter createAdapter() {
        return new ArticleListAdapter(this, this);
    }

    @Override
    protected String getActivityType() {
        return "RSS";
    }

    @Override
    protected String getActivityTitle() {
        return ActivityNames.getTitle(this, feedIndex);
    }

    @Override
    protected void onRefreshDone() {
    }

    @Override
    protected void showProgress() {
        // Progress is shown as the toolbar refresh animation.
        startRefreshAnimation();
    }

    @Override
    protected Class<?> getDetailActivityClass() {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected Intent getUpIntent() {
        // CLEAR_TOP returns to an existing instance of this list in the task instead of stacking a
        // new one on top.
        return new Intent(this, Rss83038.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
