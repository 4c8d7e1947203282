/*
 * Detail screen that turns each item row into an RSSContentFragment and picks the options menu by
 * whether the current item can be refreshed. The pager adapter reads the title, link, body text
 * and publish date from the cursor row it is given, and the menu check reads the row at the
 * pager's current page.
 */
package com.mivorio.dev137436.app264701;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {

    public final class ClassicPagerAdapter extends ContentPagerAdapter {

        public ClassicPagerAdapter(Context context, FragmentManager fm) {
            super(context, fm);
        }

        @Override
        public final Fragment createFragment(Cursor cursor) {
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            String description = getContentText(cursor);

            // A missing, empty or unparseable pubdate leaves the displayed date empty; otherwise
            // the date is formatted relative to the moment the fragment is created, not when it is
            // shown.
            String pubDate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
            String displayDate = "";
            if (pubDate != null && !pubDate.equals("")) {
                Date itemDate = DateUtils.parseDate(pubDate);
                Date currentDate = new Date();
                if (itemDate != null) {
                    displayDate = DateUtils.formatRelative(itemDate, currentDate);
                }
            }

            return RSSContentFragment.newInstance(title, link, description, displayDate, openLinkInApp);
        }
    }

    @Override
    protected final ContentPagerAdapter createPagerAdapter() {
        return new ClassicPagerAdapter(this, this.getSupportFragmentManager());
    }

    @Override
    protected final ViewPager createViewPager() {
        // The cast requires the pager view in rss_details_main to be a WebViewPager.
        return (WebViewPager) findViewById(R.id.pager);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Content";
    }

    @Override
    protected final int getMenuResId() {
        String link = "";
        Cursor cursor = pagerAdapter.getCursor();
        if (cursor != null && viewPager != null && cursor.moveToPosition(viewPager.getCurrentItem())) {
            link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
        }
        // The menu with refresh is used only when links open in the app and the current row has a
        // non-empty link; before the cursor loads, link stays empty and the no-refresh menu is
        // chosen.
        return (openLinkInApp && link != null && !link.equals("")) ?
                R.menu.rss_content_options_menu :
                R.menu.rss_content_options_menu_no_refresh;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[] {};
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_details_main);
    }
}
