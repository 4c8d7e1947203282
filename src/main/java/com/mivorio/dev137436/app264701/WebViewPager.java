/*
 * A ViewPager whose drag check asks an ExtendedWebView whether its content can still scroll the
 * way the finger moves; a true answer lets the web view take the drag instead of the pager turning
 * the page.
 */
package com.mivorio.dev137436.app264701;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewPager that lets an ExtendedWebView scroll sideways before a drag turns the page.
 */
public class WebViewPager extends ViewPager {

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // A drag to the right (dx > 0) scrolls the content to the left, so the direction is -dx.
        if (v instanceof ExtendedWebView) {
            return ((ExtendedWebView) v).canScrollInDirection(-dx);
        }
        // Any other view gets the ViewPager's own check.
        return super.canScroll(v, checkV, dx, x, y);
    }
}
