/*
 * Rebuilds a circular path from the current size on each draw, clips the canvas to it, then lets
 * ImageView draw the image inside.
 */
package com.cytevik.www.XView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round head picture: the image is clipped to the largest circle centred in the view.
 */
public class ImageViewRoundHand extends ImageView {

	private final Path clipPath = new Path();

	public ImageViewRoundHand(Context context) {
		super(context);
	}

	public ImageViewRoundHand(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Example: a 100×80 view gets a radius of 40 centred at (50, 40), so the circle touches
		// the top and bottom edges and the sides are cut off.
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		clipPath.reset();
		clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
		int save = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
