/*
 * Keeps one flag that onInterceptTouchEvent reads on every event. The flag can be flipped at any
 * time and takes effect from the next event.
 */
package com.cytevik.www.XView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * LinearLayout whose children can be cut off from touches: setTouchState(true) makes it take every
 * touch itself, so nothing inside reacts; false gives the children their touches back.
 */
public class MyNOTouchLinearLayout extends LinearLayout {

	private boolean noTouch = false;

	public MyNOTouchLinearLayout(Context context) {
		super(context);
		// Only the view built in code is forced vertical; the XML constructor keeps the
		// orientation given in its attributes.
		setOrientation(VERTICAL);
	}

	public MyNOTouchLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTouchState(boolean noTouch) {
		this.noTouch = noTouch;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true takes the gesture from the children. Any child already touched gets a
		// cancel event, and later events go to this layout's own onTouchEvent.
		if (noTouch) return true;
		return super.onInterceptTouchEvent(ev);
	}
}
