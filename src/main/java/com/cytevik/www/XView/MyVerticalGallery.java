/*
 * Draws a Gallery turned a quarter-turn counterclockwise by moving the canvas 600 pixels down and
 * rotating it -90 degrees before the normal drawing; touch handling is unchanged.
 */
package com.cytevik.www.XView;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Gallery;

public class MyVerticalGallery extends Gallery{

	public MyVerticalGallery(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}

	public MyVerticalGallery(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas){
	    canvas.translate(0, 600);
	    canvas.rotate(-90);
	    super.onDraw(canvas);
	}
}
