/*
 * A WebView that takes part in nested scrolling as a child: every NestedScrollingChild method
 * forwards to a NestedScrollingChildHelper using touch-type scrolling, and onTouchEvent turns
 * vertical drags into pre-scroll and scroll dispatches to the nested scrolling parent. The parent
 * may move this view on screen while it scrolls, so onTouchEvent tracks that movement and shifts
 * the events it passes to WebView to keep touch positions steady. A gesture has to begin with
 * ACTION_DOWN, which resets the offsets and starts the nested scroll; up, cancel and pointer
 * events stop it.
 */
package com.mivorio.dev137436.app264701;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Last touch y, corrected for how far the parent moved this view, used to compute each move's
     * drag distance.
     */
    private int lastTouchY;
    /**
     * Sum of the window shifts reported by the parent since the last ACTION_DOWN.
     */
    private int totalOffsetY;

    /**
     * Out-arrays reused on every move; only index 1, the y value, is read.
     */
    private final int[] offsetInWindow = new int[2];
    private final int[] nestedConsumed = new int[2];

    private NestedScrollingChildHelper nestedScrollHelper;

    public NestedScrollWebView(Context context) {
        super(context);
        initNestedScrolling();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initNestedScrolling();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initNestedScrolling();
    }

    private void initNestedScrolling() {
        nestedScrollHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedScrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedScrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedScrollHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedScrollHelper.isNestedScrollingEnabled();
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedScrollHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedScrollHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        nestedScrollHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        boolean result = false;

        // Create a copy of the MotionEvent because parent scrolling
        // will offset it.
        MotionEvent offsetEvent = MotionEvent.obtain(ev);

        int action = ev.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            totalOffsetY = 0;
        }

        // Raw y is read before the offset below is applied, so drag distances use the unshifted
        // position.
        int y = (int) ev.getY();

        // Move the event to compensate for any offsets caused by parent scrolls.
        ev.offsetLocation(0, totalOffsetY);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = y;
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(ev);
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                stopNestedScroll();
                result = super.onTouchEvent(ev);
                break;

            case MotionEvent.ACTION_MOVE:

                // Positive means the finger moved up: lastTouchY 500 and y 480 give 20 pixels of
                // content scroll.
                int offsetY = lastTouchY - y;

                // Nested Pre Scroll
                if (dispatchNestedPreScroll(0, offsetY, nestedConsumed, offsetInWindow)) {
                    // What the parent took is removed first; if it consumed 8 of 20, 12 remain for
                    // this view.
                    offsetY -= nestedConsumed[1];
                    offsetEvent.offsetLocation(0, offsetInWindow[1]);
                    totalOffsetY += offsetInWindow[1];
                }

                int oldVerticalscrollOffset = getScrollY();

                lastTouchY = y - offsetInWindow[1];

                // Scroll position cannot go above the top: at scrollY 5 with offsetY -12 the
                // target is 0, this view takes -5 and scrolledLeftY is -7, which is offered to the
                // parent as unconsumed.
                int scrollY = Math.max(0, oldVerticalscrollOffset + offsetY);

                int scrolledLeftY = offsetY - (scrollY - oldVerticalscrollOffset);

                // Nested Scroll
                if (dispatchNestedScroll(0, scrollY - oldVerticalscrollOffset, 0, scrolledLeftY, offsetInWindow)) {
                    lastTouchY -= offsetInWindow[1];
                    offsetEvent.offsetLocation(0, offsetInWindow[1]);
                    totalOffsetY += offsetInWindow[1];
                }

                // WebView scrolls itself from the shifted copy; the numbers above only tell the
                // parent what was used.
                result = super.onTouchEvent(offsetEvent);

                offsetEvent.recycle();
                break;
        }

        return result;
    }
}
