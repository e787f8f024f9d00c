/*
 * Keeps one reusable path and rectangle, rebuilds them from the current size on every draw, and
 * lets ImageView draw the image inside that clip.
 */
package com.cytevik.www.XView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView drawn with rounded corners (8dp), clipped by a rounded rectangle path.
 */
public class ImageViewCorner extends ImageView {

	private final Path clipPath = new Path();
	private final RectF rect = new RectF();
	private float radius;

	public ImageViewCorner(Context context) {
		this(context, null);
	}

	public ImageViewCorner(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 8dp converted to pixels; for example, density 2.0 gives a 16px corner radius.
		radius = 8 * context.getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		clipPath.reset();
		rect.set(0, 0, getWidth(), getHeight());
		clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
		// Saving and then restoring to the same count confines the clip to this draw, so later
		// drawing by the view or its parent is not cut.
		int save = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
