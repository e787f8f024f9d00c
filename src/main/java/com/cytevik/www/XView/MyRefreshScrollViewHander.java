/*
 * Pull-down header that inflates its layout into itself and switches hint text, arrow and progress
 * bar among states 0, 1 and 2. The arrow uses fill-after rotations and flips back only when
 * leaving state 1. setTopMargin moves the header by rewriting its LinearLayout top margin and
 * keeps a copy for getTopMargin.
 */
package com.cytevik.www.XView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cytevik.www.R;

public class MyRefreshScrollViewHander extends LinearLayout {

	private final int rotationDegrees = 180;
	private int topMargin = 0;
	private int state = 0;
	private TextView hintTextView = null;
	private TextView timeTextView = null;
	private ProgressBar progressBar = null;
	private ImageView arrowImage = null;

	private Animation flipDownAnimation = null;
	private Animation flipUpAnimation = null;

	public MyRefreshScrollViewHander(Context context) {
		super(context);
		// In the layout editor initView is skipped, so the child views and animations stay null
		// there and setState would fail on them.
		if (!isInEditMode()) {
			initView(context);
		}
	}

	public MyRefreshScrollViewHander(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			initView(context);
		}
	}

	/**
	 * The header must already carry LinearLayout.LayoutParams, meaning it is attached inside a
	 * LinearLayout; otherwise the cast or the field write throws. Setting the params again
	 * requests a new layout, so a negative margin shifts part of the header out of view.
	 */
	public void setTopMargin(int topMargin) {
		LayoutParams lp = (LinearLayout.LayoutParams) this.getLayoutParams();
		lp.topMargin = topMargin;
		this.topMargin = topMargin;
		this.setLayoutParams(lp);
	}

	public void initView(Context context) {
		flipUpAnimation = new RotateAnimation(0 - rotationDegrees, 0,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		flipUpAnimation.setDuration(180);
		flipUpAnimation.setFillAfter(true);
		flipDownAnimation = new RotateAnimation(0, 0 - rotationDegrees,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		flipDownAnimation.setDuration(180);
		flipDownAnimation.setFillAfter(true);
		// With attachToRoot true, the layout's children are added to this header and the returned
		// view is the header itself.
		View view = LayoutInflater.from(context).inflate(R.layout.xlistview_header, this, true);
		hintTextView = (TextView) view.findViewById(R.id.xlistview_header_hint_textview);
		timeTextView = (TextView) view.findViewById(R.id.xlistview_header_time);
		progressBar = (ProgressBar) view.findViewById(R.id.xlistview_header_progressbar);
		arrowImage = (ImageView) view.findViewById(R.id.xlistview_header_arrow);
	}

	public int getTopMargin() {
		return topMargin;
	}


	public void setState(int state) {
		if (state == this.state) return;
		if (state == 2) {
			hintTextView.setText("正在加载...");
			progressBar.setVisibility(View.VISIBLE);
			// The held rotation is cleared before the arrow is hidden, so a later change to 0
			// shows it upright without a reverse flip.
			arrowImage.clearAnimation();
			arrowImage.setVisibility(View.INVISIBLE);
		}else if (state == 1) {
			hintTextView.setText("松开刷新数据");
			arrowImage.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			arrowImage.startAnimation(flipDownAnimation);
		} else if (state == 0) {
			hintTextView.setText("下拉刷新");
			arrowImage.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			// The upward flip plays only after state 1, whose kept pose left the arrow at -180
			// degrees.
			if (this.state == 1) {
				arrowImage.startAnimation(flipUpAnimation);
			}
			if (this.state == 2) {
				arrowImage.clearAnimation();
			}
		}
		this.state = state;
	}
	
	
}
