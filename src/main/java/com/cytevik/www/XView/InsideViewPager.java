/*
 * Decides for each touch gesture who may intercept it by comparing horizontal and vertical travel
 * from the down point. Every event is still passed on to ViewPager.
 */
package com.cytevik.www.XView;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager inside a vertical ScrollView. While the finger moves sideways the parent is asked not
 * to intercept, so the page drag is not taken over; a mostly vertical move is left to the parent.
 */
public class InsideViewPager extends ViewPager {

	private float downX;
	private float downY;

	public InsideViewPager(Context context) {
		super(context);
	}

	public InsideViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			// The parent is blocked at once on down, so it cannot take the gesture before any
			// movement shows its direction.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - downX);
			float dy = Math.abs(ev.getY() - downY);
			// This is decided again on every move from the total travel since down. A move 30px
			// across and 10px down keeps the parent out, while 5px across and 20px down lets it
			// intercept. Equal travel favours the pager.
			getParent().requestDisallowInterceptTouchEvent(dx >= dy);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The block is released when the gesture ends, so the next gesture starts fresh.
			getParent().requestDisallowInterceptTouchEvent(false);
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
