/*
 * ScrollView that reports its vertical offset to one listener from computeScroll. computeScroll
 * runs on each draw and during fling or smooth-scroll animation, so the same offset can be
 * reported more than once and listeners should tolerate duplicates.
 */
package com.cytevik.www.XView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class SuspendScrollView extends ScrollView {
    public SuspendScrollView(Context context) {
        this(context, null);
    }

    public SuspendScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SuspendScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static interface ScrollListener {
        public void onScroll(int scrollY);
    }

    private ScrollListener scrollListener;

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scrollListener != null) {
            scrollListener.onScroll(getScrollY());
        }
    }

    /**
     * Replaces any earlier listener; passing null stops the reports.
     */
    public void setOnScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }
}
