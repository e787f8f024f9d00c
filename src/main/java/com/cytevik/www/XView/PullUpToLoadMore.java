/*
 * Two-page vertical container. The first child shows first; an upward fling once its content is at
 * the bottom scrolls the whole group to reveal the second child, and a downward fling from the top
 * of the second child returns. Both children are cast to PullUpScrollView in a posted runnable,
 * and their scroll listeners set topAtBottom and bottomAtTop. onInterceptTouchEvent uses those
 * flags and state to take a drag from the inner scroll views, and onTouchEvent then moves the
 * group with scrollBy. On release the fling velocity picks the page, and the Scroller animates it
 * through computeScroll.
 */
package com.cytevik.www.XView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import com.cytevik.www.R;

public class PullUpToLoadMore extends ViewGroup {
    public static String TAG = PullUpToLoadMore.class.getName();
    public PullUpToLoadMore(Context context) {
        super(context);
        initViews();
    }

    public PullUpToLoadMore(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PullUpToLoadMore(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }
    /**
     * Two children are expected and both must be PullUpScrollView, or the casts in initViews
     * throw.
     */
    PullUpScrollView topView, contentView;
    ImageView pullLoadImage;
    TextView pullLoadText;
    int lastY;
    /**
     * Scroll offset of the second page. It is captured once after the first layout pass, so a
     * later change in the first child's height is not picked up.
     */
    int topViewBottom;
    VelocityTracker velocityTracker = VelocityTracker.obtain();
    Scroller scroller = new Scroller(getContext());
    // 0：显示上一页，1：显示下一页
    int state = 0;
    /**
     * Minimum fling speed in pixels per second, compared with the velocity computed over 1000 ms
     * on release.
     */
    int flingThreshold = 200;
    /**
     * Set to true by onInterceptTouchEvent and cleared only on ACTION_UP in onTouchEvent, so once
     * a drag is taken the rest of the gesture comes here.
     */
    boolean isIntercepted;
    public int touchSlop;
    public boolean bottomAtTop = false;
    public boolean topAtBottom = false;
    private void initViews() {
        // Posting defers the lookup until the view is attached and laid out, when inflated
        // children exist and getBottom is valid. Until it runs, the child fields are null and
        // touchSlop is 0.
        post(new Runnable() {
            @Override
            public void run() {
                topView = (PullUpScrollView) getChildAt(0);
                contentView = (PullUpScrollView) getChildAt(1);
                pullLoadImage = (ImageView) topView.findViewById(R.id.iv_pull_load_img);
                pullLoadText = (TextView) topView.findViewById(R.id.tv_pull_load_text);
                topView.setScrollListener(new PullUpScrollView.ScrollListener() {
                    @Override
                    public void onScrollChanged(int scrollY) {

                    }

                    @Override
                    public void onReachBottom() {
                        topAtBottom = true;
                    }

                    @Override
                    public void onLeaveBottom() {
                        topAtBottom = false;
                    }

                    @Override
                    public void onReachTop() {

                    }
                });
                contentView.setScrollListener(new PullUpScrollView.ScrollListener() {
                    @Override
                    public void onScrollChanged(int scrollY) {
                        // The second page counts as at its top only when its scroll offset is
                        // exactly 0.
                        if (scrollY == 0) {
                            bottomAtTop = true;
                        } else {
                            bottomAtTop = false;
                        }
                    }

                    @Override
                    public void onReachBottom() {

                    }

                    @Override
                    public void onLeaveBottom() {

                    }

                    @Override
                    public void onReachTop() {

                    }
                });
                topViewBottom = topView.getBottom();

                // The touch slop is scaled for screen density and keeps small finger jitter from
                // counting as a page drag.
                touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            }
        });
    }

    private void smoothScrollTo(int destY) {
        int scrollY = getScrollY();
        int delta = destY - scrollY;
        // Scroller only computes positions over 800 ms. invalidate triggers a redraw, and
        // computeScroll applies each step.
        scroller.startScroll(getScrollX(), getScrollY(), 0, delta, 800);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Runs on every draw. While the animation is active it moves to the next position and asks
        // for another frame, and it stops once computeScrollOffset returns false.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Clearing the flag on every event undoes any child's
        // requestDisallowInterceptTouchEvent(true), so this group always gets to decide in
        // onInterceptTouchEvent.
        requestDisallowInterceptTouchEvent(false);
        return super.dispatchTouchEvent(ev);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // lastY is the baseline for both the slop check here and the first MOVE delta in
                // onTouchEvent.
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (topAtBottom) {
                    // A positive dy means the finger moved up. For example, lastY 500, y 470 and
                    // touchSlop 24 give dy 30, so on the first page with its content at the bottom
                    // the drag is taken.
                    int dy = lastY - y;
                    if (dy > 0 &&state==0&&dy >= touchSlop ) {
                        isIntercepted = true;
                        lastY = y;
                    }
                }
                if (bottomAtTop) {
                    int dy = lastY - y;
                    // Handles a downward drag (negative dy) on the second page while its content
                    // is at the top. lastY is left unchanged in this branch.
                    if (dy < 0&&state==1&&Math.abs(dy)>=touchSlop) {
                        isIntercepted = true;
                    }
                }
                break;
        }
        return isIntercepted;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        int top = 0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // Children are stacked in order, each starting where the previous one ended. The top
            // += inside the call both supplies the bottom edge and advances top for the next
            // child.
            child.layout(l, top, r, top += child.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The group takes its own size from the specs first, then measures each child against the
        // same specs.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int y = (int) event.getY();
        velocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                int dRawY = lastY - y;
                // If the move would go above the first page, dRawY becomes (s+d)+|s+d|, which is
                // 0. With scrollY 10 and dRawY -30 the sum is -20, so the move is dropped and the
                // offset stays at 10.
                if (getScrollY() + dRawY < 0) {
                    dRawY = (getScrollY() + dRawY) + Math.abs((getScrollY() + dRawY));
                }
                // 不滚动超过内容视图的底部
                if (getScrollY() + dRawY + getHeight() > contentView.getBottom()) {
                    // Caps the move so the visible bottom stops at the second child's bottom. With
                    // scrollY 900, dRawY 200, height 800 and bottom 1800, 900 + 200 + 800 = 1900
                    // exceeds 1800, so dRawY becomes 200 - 100 = 100 and the offset lands at 1000.
                    dRawY = (dRawY - (getScrollY() + dRawY - (contentView.getBottom() - getHeight())));
                }
                scrollBy(0, dRawY);
                break;
            case MotionEvent.ACTION_UP:
                isIntercepted = false;
                velocityTracker.computeCurrentVelocity(1000);
                // A negative velocity is an upward fling.
                float flingVel = velocityTracker.getYVelocity();
                if (state == 0) {
                    // On the first page, a fling up faster than 200 px/s switches to the second
                    // page and swaps the hint image and text. Anything slower snaps back to 0.
                    if (flingVel < 0 && flingVel < -flingThreshold) {
                        smoothScrollTo(topViewBottom);
                        state = 1;
                        pullLoadImage.setImageResource(R.mipmap.pul_refrsh);
                        pullLoadText.setText("下拉回到上一页");
                    } else {
                        smoothScrollTo(0);
                    }

                } else {
                    // On the second page, a fling down faster than the threshold returns to the
                    // first page. Anything else settles back at topViewBottom.
                    if (flingVel > 0 && flingVel > flingThreshold) {
                        smoothScrollTo(0);
                        state = 0;
                        pullLoadImage.setImageResource(R.mipmap.pul_load_more);
                        pullLoadText.setText("继续滑动查看详情");
                    } else {
                        smoothScrollTo(topViewBottom);
                    }
                }

                break;
        }
        lastY = y;
        // Every event is consumed so the rest of the gesture keeps arriving here.
        return true;
    }
}
