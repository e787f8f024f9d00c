/*
 * A ListView that adds a pull-down refresh header and a pull-up/auto load-more footer, and reports
 * page numbers to an XListViewPageListener. Drags in onTouchEvent grow the header's visible height
 * or the footer's bottom margin. On release, a header pulled past its measured height starts a
 * refresh of page 1, and a footer margin over 50 starts load-more. onScroll also starts load-more
 * when the last row becomes visible. loadPending stays set until the caller reports back through
 * stopLoading. Snap-back animations run on a shared Scroller, applied in computeScroll to
 * whichever view scrollTarget selects.
 */
package com.cytevik.www.XListView;

import android.content.Context;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.cytevik.www.R;

public class XListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * -1 means no gesture is being tracked; onTouchEvent resets it to -1 on any action other than
     * DOWN or MOVE.
     */
    private float lastTouchY = -1;
	private Scroller scroller; //used for scroll back
	private AbsListView.OnScrollListener scrollListener; //system listener
	public boolean loadMoreStopped; //为 true 时不再自动加载更多
	private XListViewHeader headerView;
	private XListViewFooter footerView;
    private RelativeLayout headerContent;
	private TextView headerTime;
	/**
	 * Measured once in the global layout callback; a header pulled higher than this is armed to
	 * refresh on release.
	 */
	private int headerHeight; //header layout height
    /**
     * Cached from onScroll because onTouchEvent uses it to tell whether the last row is on screen.
     */
    private int totalItemCount;
	private boolean pullRefreshEnabled = true;
	private boolean refreshing = false; //是否在下拉刷新
	private boolean loadPending; //是否正在loadmore
	private XListViewPageListener pageListener;
	private boolean footerAdded = false;
	/**
	 * Page 1 is the refresh page; load-more increments it and a 202 failure decrements it again.
	 */
	private int currentPage = 1;
	private int scrollTarget; //0:headerview 1: footer view
	/**
	 * Lets the first layout pass open the header if showRefreshing ran before headerHeight was
	 * known.
	 */
	private boolean refreshShown = false;
	private int scrollState;

	public XListViewHeader getHanderView() {
		return headerView;
	}

	public int getHanderViewHeight() {
		return headerContent.getHeight();
	}

	public XListView(Context context) {
		super(context);
		initViews(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	public interface XListViewHeaderScrollListener extends OnScrollListener {

		public abstract void onHeaderScroll(View view);
	}

	public interface  XListViewPageListener {
		public void onRefresh(int index);
		public void onLoadMore(int index);
	}


    /**
     * set layout of headerview chenged according to its height, and change it's state.
     * @param delta
     */
	private void adjustHeaderHeight(float delta) {
		// Header state is only updated while not refreshing, so a running refresh keeps its
		// loading state during drags. Example: headerHeight 60, visible 50, finger drag 18px gives
		// delta 10 and visible 60, which is not above 60, so state 0.
		headerView.setVisiableHeight((int) delta + headerView.getVisiableHeight());

		if (pullRefreshEnabled && !refreshing) { 
            if (headerView.getVisiableHeight() > headerHeight) {
				headerView.setState(1);
			} else {
				headerView.setState(0);
			}
		}
		setSelection(0); // scroll to top each time

	}

	private void initViews(Context context) {
		scroller = new Scroller(context, new DecelerateInterpolator());
		// Calls super because this class overrides setOnScrollListener to store an outside
		// listener; the list itself must report to this instance.
		super.setOnScrollListener(this);

		headerView = new XListViewHeader(context);
		headerContent = (RelativeLayout) headerView.findViewById(R.id.xlistview_header_content);
		headerTime = (TextView) headerView.findViewById(R.id.xlistview_header_time);
		addHeaderView(headerView);
		setHeaderDividersEnabled(false);
		footerView = new XListViewFooter(context);

		headerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// Read after layout because getHeight is 0 before the header is measured.
				headerHeight = headerContent.getHeight();
				//remove the observer, or it will be invoked many times
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (refreshShown) {
                    headerView.setVisiableHeight(headerHeight);
                }
			}

		});

		setPullRefreshEnable(true);


		footerView.hide();
		footerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Tapping the footer retries only while it shows the error text; other footer
				// states ignore clicks.
				if (footerView.isShowingError()) {
					triggerLoadMore();
				}
			}
		});
    }

    private void logError(String content) {
        Log.e("XListView", content);
    }



    /**
	 * reset footview's margin, make it bottom of ListView
	 * @param delta
	 */
	private void adjustFooterMargin(float delta) {
		// A negative result is dropped by XListViewFooter.setBottomMargin, so pushing back past
		// zero leaves the old margin.
		int targetHeight = (int) delta + footerView.getBottomMargin();

		if (!loadPending && !loadMoreStopped) {

        }

		footerView.setBottomMargin(targetHeight);
    }

    // 201: 没有更多, 202: 加载失败, 206: 没有更多(提示), 205: 无数据
    private void finishLoad(int error) {
        if (headerView != null) {
            headerView.setVisiableHeight(0);
        }
        // Clearing this lets onScroll and the footer drag start the next load-more.
        loadPending = false;

        // Codes 201 and 206 set loadMoreStopped, which stops further automatic load-more until a pull
        // refresh clears it.
        if (error == 201) {
            footerView.setState(3);
            loadMoreStopped = true;
        } else if (error == 202) {
			// Undoes the increment made by triggerLoadMore, so a retry asks for the same page
			// again.
			currentPage--;
			footerView.show();
			// getCount includes the header and footer rows, so more than 2 means at least one data
			// row is shown.
			if (getCount() > 2) {
				footerView.setState(5);
			} else {
				footerView.setState(4);
			}
		} else if (error == 206) {
			footerView.setState(6);
			loadMoreStopped = true;
		} else if (error == 205) {
			footerView.show();
			footerView.setState(1);
		} else {
            footerView.show();
            footerView.setState(2);
        }
    }



    private void notifyHeaderScroll() {
        // Only listeners implementing the extended interface receive header movement; plain scroll
        // listeners are skipped.
        if (scrollListener instanceof XListViewHeaderScrollListener) {
            ((XListViewHeaderScrollListener)scrollListener).onHeaderScroll(this);
        }
    }

    private void resetFooter() {
        int bottomMargin = footerView.getBottomMargin();
        if (bottomMargin > 0) {
            scrollTarget = 1;
            // Animates the margin from its current value to 0 over 400 ms; computeScroll applies
            // each frame to the footer because scrollTarget is 1.
            scroller.startScroll(0, bottomMargin, 0, -bottomMargin, 400);
            invalidate();
        }
    }

    public void stopRefresh() {
        if (refreshing) {
            refreshing = false;
            resetHeader();
        }
    }

	/**
	 * Callers report the result of any refresh or load-more here with one of the codes handled in
	 * finishLoad; the header time is then stamped with the current time.
	 */
	public void stopLoading(int error) {
        stopRefresh();
        finishLoad(error);
        Time refreshTime = new Time();
        refreshTime.setToNow();
        setRefreshTime(refreshTime.format("%Y-%m-%d %H:%M:%S"));
    }

    public void refresh(boolean show) {
        // The listener is called before the header is shown.
        triggerRefresh();
        if (show) {
            showRefreshing();
        }
        if (footerView != null) {
            footerView.hide();
        }
    }

    public void resetHeader() {
		int visiableHeight = headerView.getVisiableHeight();
		if (visiableHeight == 0)
			return;

		// Not refreshing: collapse to 0. Refreshing and pulled past headerHeight: settle back to
		// exactly headerHeight. Refreshing and not above it: no animation. Example: headerHeight
		// 60, visible 90 while refreshing starts a scroll from 90 by -30.
		if (!refreshing || visiableHeight > headerHeight) {
            int finalHeight = 0;
            if (refreshing && visiableHeight > headerHeight) {
				finalHeight = headerHeight;
			}
			scrollTarget = 0;
            scroller.startScroll(0, visiableHeight, 0, finalHeight - visiableHeight,
                    400);
            invalidate();
        }
    }

    public void showRefreshing() { //触发加载时使用
        logError("showRefreshState()");
        refreshShown = true;
        refreshing = true;
		headerView.setVisibility(VISIBLE);
        headerView.setState(2);
		setSelection(0);
        Time time = new Time();
        time.setToNow();
        setRefreshTime(time.format("%Y-%m-%d %H:%M:%S"));

        //可见高度应当是 content 的高度
        headerView.setVisiableHeight(headerContent.getHeight());
    }


	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			// Each frame the scroller's current Y becomes the header height or the footer margin;
			// postInvalidate keeps frames coming until computeScrollOffset returns false.
			if (scrollTarget == 0) {
                headerView.setVisiableHeight(scroller.getCurrY());
				} else {
                footerView.setBottomMargin(scroller.getCurrY());
            }
            postInvalidate();
            notifyHeaderScroll();
		}
		super.computeScroll();
	}


	/**
	 * Unlike the release path in onTouchEvent, this leaves refreshing and loadMoreStopped
	 * unchanged.
	 */
	public void triggerRefresh() {
        if (pageListener != null) {
            currentPage = 1;
            pageListener.onRefresh(currentPage);
		}
	}

	public void triggerLoadMore() {
		// loadPending is cleared only by finishLoad, which blocks repeated loads from onScroll and the footer drag
		// until a result arrives.
		loadPending = true;
		footerView.setState(2);

		if (pageListener != null) {
			// The page is incremented before the callback, so from page 1 the listener receives
			// onLoadMore(2).
			currentPage += 1;
			pageListener.onLoadMore(currentPage);
		}
	}

	public int getCurrentPage() {
		return currentPage;
	}

	@Override
	protected void layoutChildren() {
		// An IllegalStateException from the base layout is caught and dropped, so it does not
		// leave the layout pass.
		try {

            super.layoutChildren();
        } catch (IllegalStateException e) {

        }
    }

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
		this.totalItemCount = totalItemCount;

		if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		boolean lastItem = false;

		// True when the window reaches the end, e.g. first 7 + visible 3 equals total 10.
		if (firstVisibleItem + visibleItemCount - totalItemCount == 0) {
            lastItem = true;
        }
		// Lists of 2 or fewer rows are skipped here; these counts include the header and footer
		// rows.
		if (totalItemCount > 2) {
			// Once scrolled past the top, the footer shows its loading state and load-more fires
			// when the end is reached and nothing is pending.
			if (firstVisibleItem > 0 && footerView != null && !loadMoreStopped) {
                footerView.show();
                footerView.setState(2);
                if (lastItem && !loadPending) {
                    triggerLoadMore();
                }
			} else if (lastItem && firstVisibleItem == 0 && footerView != null) {
                footerView.setState(3);
                loadMoreStopped = true;
                footerView.hide();
            }
		}
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
		}
		this.scrollState = scrollState;
	}

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Covers a gesture whose ACTION_DOWN did not reach this view.
        if (lastTouchY == -1) {
            lastTouchY = ev.getRawY();
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float deltaY = ev.getRawY() - lastTouchY;
                lastTouchY = ev.getRawY();
                // Movement is divided by 1.8 as drag resistance: a 90px finger move changes the
                // header by 50px. Header drags take precedence over footer drags.
                if (getFirstVisiblePosition() == 0 && (headerView.getVisiableHeight() > 0 || deltaY > 0)) {
                    adjustHeaderHeight(deltaY/1.8f);
                    notifyHeaderScroll();
                } else if (getLastVisiblePosition() == totalItemCount-1 && (footerView.getBottomMargin() > 0 || deltaY < 0) && !loadMoreStopped) {
                    adjustFooterMargin(-deltaY/1.8f);
                }
                break;
            default:
                // Every action other than DOWN and MOVE, such as UP or CANCEL, is treated as
                // release.
                lastTouchY = -1;
                if (getFirstVisiblePosition() == 0) {
                    if (pullRefreshEnabled && headerView.getVisiableHeight() > headerHeight) {
                        refreshing = true;
                        headerView.setState(2);
                        footerView.hide();
                        if (pageListener != null) {
                            currentPage = 1;
                            // A pull-to-refresh clears loadMoreStopped so paging can resume from
                            // page 1; this happens only when a listener is set.
                            loadMoreStopped = false;
                            pageListener.onRefresh(currentPage);
                        }
                    }
                    resetHeader();
                }
                if (getLastVisiblePosition() == totalItemCount-1) {
                    // 50 is the pull-up distance in pixels needed to start load-more on release.
                    if (footerView.getBottomMargin() > 50 && !loadMoreStopped && !loadPending) {
                        triggerLoadMore();
                    }
                    resetFooter();
                }
                break;
        }

        // Always passed on so normal list scrolling and clicks keep working.
        return super.onTouchEvent(ev);
    }

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer is added once and before the base setAdapter, so it is part of the adapter
		// the list wraps.
		if (!footerAdded) {
            footerAdded = true;
            addFooterView(footerView);
            setFooterDividersEnabled(false);
		}
		super.setAdapter(adapter);
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		// Only stored; onScroll and onScrollStateChanged forward each event to it.
		scrollListener = l;
		
	}


	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnabled = enable;
		if (!pullRefreshEnabled) {
            // INVISIBLE keeps the header's space; with refresh disabled the header can still be
            // dragged open but release never starts a refresh.
            headerContent.setVisibility(View.INVISIBLE);
		} else {
            headerContent.setVisibility(View.VISIBLE);
        }
    }

	public void setRefreshTime(String time) {
		headerTime.setText(time);
	}

	public void setXListViewListener(XListViewPageListener l) {
        pageListener = l;
    }



}
