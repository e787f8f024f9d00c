/*
 * Gives a ScrollView an elastic edge. Once the content is at the top or bottom, dragging further
 * moves the single child at half the finger distance, and lifting the finger slides it back.
 * onFinishInflate captures the first child and onLayout stores its bounds in originalRect.
 * dispatchTouchEvent offsets the child from those bounds during a move and restores them on up.
 * Every event still reaches the superclass, so normal scrolling continues.
 */
package com.cytevik.www.XView;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {
	
	private View contentView;
	private boolean canPullDownAtStart = false;
	private boolean canPullUpAtStart = false;
	private float touchStartY;
	private boolean isMoving = false;
	private Rect originalRect = new Rect();
	
	
	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * True at the top, or when the content bottom sits above the viewport bottom. For example,
	 * content 1000 with view 800 and scrollY 300 gives 1000 < 1100.
	 */
	private boolean canPullDown() {
		if (getScrollY() == 0
				|| contentView.getHeight() < getHeight() + getScrollY()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * True once the viewport reaches the content bottom. For example, content 1200 with view 800
	 * and scrollY 400 gives 1200 <= 1200.
	 */
	private boolean canPullUp() {
		if (contentView.getHeight() <= getHeight() + getScrollY()) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (contentView == null) {
			return super.dispatchTouchEvent(ev);
		}
		
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				canPullDownAtStart = canPullDown();
				canPullUpAtStart = canPullUp();
				touchStartY = ev.getY();
				break;
			case MotionEvent.ACTION_UP:
				if (isMoving) {
					// The child is laid back at its stored bounds at once, and the 300 ms
					// translation animates its drawing from the dragged top to the stored top.
					TranslateAnimation ta = new TranslateAnimation(0, 0, contentView.getTop(), originalRect.top);
					ta.setDuration(300);
					contentView.startAnimation(ta);
					contentView.layout(originalRect.left, originalRect.top, originalRect.right, originalRect.bottom);
					canPullDownAtStart = false;
					canPullUpAtStart = false;
					isMoving = false;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// If neither edge held at the touch-down, each move checks again and resets the
				// start point. The offset is then measured from where an edge is first reached.
				if (!canPullDownAtStart && !canPullUpAtStart) {
					touchStartY = ev.getY();
					canPullDownAtStart = canPullDown();
					canPullUpAtStart = canPullUp();
					break;
				}
				int changeY = (int) (ev.getY() - touchStartY);
				
				// When both flags hold, as with content shorter than the view, any direction
				// drags. For example, a 100 px pull gives a 50 px offset.
				if ((canPullDownAtStart && changeY > 0) || (canPullUpAtStart && changeY < 0) || (canPullUpAtStart && canPullDownAtStart)) {
					
					// content follows the finger at half speed
					int offsetY = (int) (changeY * 0.5f);
					contentView.layout(originalRect.left, originalRect.top + offsetY, originalRect.right, offsetY + originalRect.bottom);
					isMoving = true;
				}
				break;
			default:
				break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onFinishInflate() {
		if (getChildCount() > 0) {
			contentView = getChildAt(0);
		}
		super.onFinishInflate();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (contentView != null) {
			originalRect.set(contentView.getLeft(), contentView.getTop(), contentView.getRight(), contentView.getBottom());
		}
	}
	
}
