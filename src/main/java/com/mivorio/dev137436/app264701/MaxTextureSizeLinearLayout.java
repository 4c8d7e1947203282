/*
 * Records the canvas's maximum bitmap size in TextureSizeLimits on its first draw, then turns its
 * own drawing off again.
 */
package com.mivorio.dev137436.app264701;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
		// LinearLayout skips onDraw by default; clearing willNotDraw makes the first draw happen.
		setWillNotDraw(false);
	}
	
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
    	// Only a hardware canvas, available from API 14, reports the hardware limit; otherwise the
    	// stored limits are left as they were.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated() ) {
    		TextureSizeLimits.maxWidth = canvas.getMaximumBitmapWidth();
    		TextureSizeLimits.maxHeight = canvas.getMaximumBitmapHeight();
    	}
    	
		// the limits are only needed once, so stop drawing afterwards
		setWillNotDraw(true);
	}
}
