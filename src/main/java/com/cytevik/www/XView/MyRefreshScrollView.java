/*
 * Drives the header's top margin from the finger. onInterceptTouchEvent claims a downward pull at
 * the top, onTouchEvent moves the margin and picks the header state, and release either starts a
 * refresh through onRefresh or slides the header away. The slide is a Scroller stepped by
 * computeScroll, which writes each value into the header margin. refreshing is the shared flag: it
 * is set on release past margin 0 and cleared only by stopRefresh.
 */
package com.cytevik.www.XView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

/**
 * Pull-to-refresh ScrollView. Its only child is a vertical LinearLayout holding the header
 * (MyRefreshScrollViewHander, hidden by a negative top margin), the content given to
 * setupContainer and the footer. Pulling down at the top lowers the header; released with the
 * header fully shown (top margin above 0) it refreshes and stays in state 2 until stopRefresh.
 */
public class MyRefreshScrollView extends ScrollView {

	public interface OnRefreshScrollViewListener {
		void onRefresh();
	}

	private LinearLayout container;
	private MyRefreshScrollViewHander headerView;
	private MyRefreshScrollViewFooter footerView;
	private View contentView;
	/**
	 * The full natural height of the header, taken once at construction; a margin of -headerHeight
	 * hides it completely.
	 */
	private int headerHeight;
	/**
	 * -1 means there is no reference point yet; it is reset to -1 when a pull ends.
	 */
	private float lastY = -1;
	private float downY;
	/**
	 * The system distance a finger must move before it counts as a drag.
	 */
	private int touchSlop;
	private boolean enableRefresh = true;
	private boolean refreshing = false;
	private Scroller scroller;
	private OnRefreshScrollViewListener listener;

	public MyRefreshScrollView(Context context) {
		this(context, null);
	}

	public MyRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		scroller = new Scroller(context, new DecelerateInterpolator());
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Fills its parent unless the caller sets other params before adding it.
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setVerticalScrollBarEnabled(false);
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		addView(container, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		headerView = new MyRefreshScrollViewHander(context);
		container.addView(headerView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Measured with unspecified specs before any layout, so the natural height is known before
		// the margin is set.
		headerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = headerView.getMeasuredHeight();
		// The header is hidden at rest: the negative margin pulls it above the container's top
		// edge.
		headerView.setTopMargin(-headerHeight);

		// No caller loads more, so the footer stays hidden.
		footerView = new MyRefreshScrollViewFooter(context, null);
		footerView.setVisibility(View.GONE);
		container.addView(footerView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Puts the content between the header and the footer, replacing any earlier content.
	 */
	public void setupContainer(View view) {
		if (contentView != null) {
			container.removeView(contentView);
		}
		contentView = view;
		// Index 1 keeps the order header, content, footer.
		container.addView(view, 1, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	public void setEnableRefresh(boolean enable) {
		enableRefresh = enable;
	}

	public void setOnRefreshScrollViewListener(OnRefreshScrollViewListener listener) {
		this.listener = listener;
	}

	/**
	 * Does nothing unless a refresh is running. Otherwise it returns the header to state 0 and
	 * slides it out, because resetHeader now targets -headerHeight.
	 */
	public void stopRefresh() {
		if (refreshing) {
			refreshing = false;
			headerView.setState(0);
			resetHeader();
		}
	}

	/**
	 * Only resets the footer's state; the footer itself stays GONE.
	 */
	public void stopLoadMore() {
		footerView.setState(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// ScrollView does not intercept when its content cannot scroll, so a pull that starts on a
		// clickable child is taken here once it moves down past the touch slop at the top.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Raw screen coordinates are used so the distance does not change as views move under
			// the finger.
			downY = ev.getRawY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && enableRefresh && getScrollY() == 0
				&& ev.getRawY() - downY > touchSlop) {
			// Example: with a slop of 16, a move 20px below the down point at scrollY 0 is
			// claimed. lastY is seeded here because onTouchEvent never saw the down event.
			lastY = ev.getRawY();
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The down event may have gone to a child, so the first event seen here seeds lastY.
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// The header moves only at the top of the scroll, and only downward unless it is
			// already partly shown, so an upward move can push a visible header back. Otherwise
			// ScrollView scrolls as usual.
			if (enableRefresh && getScrollY() == 0
					&& (headerView.getTopMargin() > -headerHeight || deltaY > 0)) {
				// Damped like XListView: the header follows the finger at 1/1.8 of its speed.
				int margin = headerView.getTopMargin() + (int) (deltaY / 1.8f);
				// Example: a margin of -60 and a 36px move give -60 + 20 = -40. The margin is
				// never allowed below fully hidden.
				if (margin < -headerHeight) margin = -headerHeight;
				headerView.setTopMargin(margin);
				if (!refreshing) {
					// State 1 once the margin passes 0, meaning the whole header is visible, and
					// state 0 below that. During a refresh the header stays in state 2 however it
					// is dragged.
					headerView.setState(margin > 0 ? 1 : 0);
				}
				// Consuming the move keeps ScrollView from also scrolling the content.
				return true;
			}
			break;
		default:
			// Every other action, including up and cancel, ends the pull.
			lastY = -1;
			if (headerView.getTopMargin() > -headerHeight) {
				// A refresh starts only on release with the margin above 0 and no refresh already
				// running.
				if (enableRefresh && !refreshing && headerView.getTopMargin() > 0) {
					refreshing = true;
					headerView.setState(2);
					if (listener != null) {
						listener.onRefresh();
					}
				}
				resetHeader();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Slides the header back: fully shown (margin 0) while refreshing, hidden otherwise.
	 */
	private void resetHeader() {
		int margin = headerView.getTopMargin();
		int target = refreshing ? 0 : -headerHeight;
		// While refreshing, a header that is only partly shown is left where it is rather than
		// pulled down to 0.
		if (refreshing && margin < 0) return;
		if (margin == target) return;
		// Animates the margin to the target over 400 ms; for example from 30 to 0 while
		// refreshing, or from -20 to -headerHeight otherwise.
		scroller.startScroll(0, margin, 0, target - margin, 400);
		// invalidate leads to computeScroll, which runs the animation.
		invalidate();
	}

	@Override
	public void computeScroll() {
		// Each frame applies the scroller's current value as the margin and asks for another frame
		// until the animation ends.
		if (scroller.computeScrollOffset()) {
			headerView.setTopMargin(scroller.getCurrY());
			postInvalidate();
		}
		super.computeScroll();
	}
}
