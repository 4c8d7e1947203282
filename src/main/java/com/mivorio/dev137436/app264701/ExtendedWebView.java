/*
 * Adds a horizontal scroll check to NestedScrollWebView by comparing the current scroll offset
 * with the scrollable range, which is the content width minus the visible width.
 */
package com.mivorio.dev137436.app264701;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {

	public ExtendedWebView(Context context) {
		super(context);
	}

	public ExtendedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	//a negative direction checks scrolling to the left, any other value to the right
	public final boolean canScrollInDirection(int direction) {
		    boolean canScroll = false;
		    int offset = computeHorizontalScrollOffset();
		    int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
		    if (range != 0) {
		        if (direction < 0) {
			        canScroll = offset > 0;
		        } else {
			        // The last pixel is excluded, so a range of 500 allows scrolling right at
			        // offset 498 but not at offset 499.
			        canScroll = offset < range - 1;
		        }
		    }
		    return canScroll;
	}

}
