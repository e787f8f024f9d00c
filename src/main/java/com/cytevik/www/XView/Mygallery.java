/*
 * Gallery whose height follows its width at a ratio of 320 to 720. A fling moves the selection by
 * one item: it is turned into a single D-pad key press instead of a momentum scroll.
 */
package com.cytevik.www.XView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class Mygallery extends Gallery{

	public Mygallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Mygallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int deviceWidth = MeasureSpec.getSize(widthMeasureSpec);
		// Height is the spec width times 320/720, rounded up; for example, width 1080 gives 480.
		int height = (int) Math.ceil((float) deviceWidth / 720d * 320f);
		this.setMeasuredDimension(deviceWidth, height);
	}
	
	private boolean isFlingToRight(final MotionEvent e1, final MotionEvent e2) {
		float deviationX = e2.getX() - e1.getX();
		return deviationX > 0;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A rightward drag, with e2 to the right of e1, sends D-pad left (previous item);
		// otherwise it sends D-pad right. Returning true consumes the fling.
		onKeyDown(isFlingToRight(e1, e2) ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
		return true;
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return super.onScroll(e1, e2, distanceX, distanceY);
	}
}
