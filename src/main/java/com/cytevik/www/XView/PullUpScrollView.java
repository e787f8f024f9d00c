/*
 * ScrollView that reports its position to an optional ScrollListener while the finger moves. On
 * each move it passes scrollY, then calls onReachBottom or onLeaveBottom, and also onReachTop when
 * scrollY is 0. The normal ScrollView handling runs afterwards, so callbacks see the offset from
 * before this move is applied.
 */
package com.cytevik.www.XView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class PullUpScrollView extends ScrollView{

	private ScrollListener scrollListener;
	
	private static String TAG = MyScrollView.class.getName();

	public PullUpScrollView(Context context) {
		super(context);
	}
	
	public PullUpScrollView(Context context, AttributeSet attrs) {           
        super(context, attrs);
    }   
    public PullUpScrollView(Context context, AttributeSet attrs, int defStyle) {           
        super(context, attrs, defStyle);
    }   
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
        	if (scrollListener != null) {
        		// This needs a first child. For example, a 2000 child in an 800 view reaches
        		// bottom once scrollY is 1200.
        		int contentHeight = getChildAt(0).getHeight();
        		int scrollViewHeight = getHeight();
        		int scrollOffsetY = this.getScrollY();
        		scrollListener.onScrollChanged(scrollOffsetY);
        		// onReachBottom fires when the end of the content lies within the visible area. All
        		// other cases fire onLeaveBottom.
        		if (scrollOffsetY + scrollViewHeight >= contentHeight) {
        			scrollListener.onReachBottom();
        			
        		} else {
        			scrollListener.onLeaveBottom();
        		}
        		if (scrollOffsetY == 0) {
        			scrollListener.onReachTop();
        		}
        	}
        	break;

		default:
			break;
		}
    	boolean result = super.onTouchEvent(ev);
    	// After normal handling, every event clears the request that stops parents from
    	// intercepting, so an enclosing view can take over later events of the gesture.
    	this.requestDisallowInterceptTouchEvent(false);
    	return result;
    }

    public void setScrollListener(ScrollListener listener) {
    	this.scrollListener = listener;
    }
    
    public interface ScrollListener {

    	void onScrollChanged(int scrollY);
    	
		void onReachBottom();
		
		void onReachTop();
		
		void onLeaveBottom();

    }
    
}
