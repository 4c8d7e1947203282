/*
 * Feeds a ViewPager one fragment per cursor row. swapCursor installs new rows and notifies the
 * pager, getCount sizes the pager from the cursor, and getItem moves the cursor to the page's row
 * before handing it to the subclass's createFragment.
 */
package com.mivorio.dev137436.app264701;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * One page per row of the item cursor; subclasses build each page's fragment.
 */
public abstract class ContentPagerAdapter extends FragmentStatePagerAdapter {
    private Cursor cursor;

    public ContentPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    /**
     * The cursor is on the page's row.
     */
    public abstract Fragment createFragment(Cursor cursor);

    @Override
    public Fragment getItem(int position) {
        // The one cursor is moved again for every page built, so createFragment must copy what it
        // needs before it returns.
        cursor.moveToPosition(position);
        return createFragment(cursor);
    }

    /**
     * Pages are rebuilt after swapCursor, since the rows may have moved.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // Until swapCursor has run, the pager shows no pages.
        return cursor != null ? cursor.getCount() : 0;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }
}
