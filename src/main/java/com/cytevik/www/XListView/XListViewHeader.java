/*
 * Provides the pull-down header of a refreshable list. A caller raises or lowers its visible
 * height as the finger moves and sets its state, and the header swaps the hint text, arrow and
 * spinner to match. The arrow turns with two 180-degree rotations that keep their end pose, so it
 * points one way in state 1 and back the other way in state 0. Height and state are independent: a
 * height change only triggers a relayout.
 */
package com.cytevik.www.XListView;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cytevik.www.R;

/**
 * Header row for XListView. States are 0 (pull), 1 (release) and 2 (refreshing). Only the bottom
 * visiableHeight pixels of the content are shown, so pulling reveals it from the bottom up.
 */
public class XListViewHeader extends LinearLayout {

	private final int rotationDegrees = 180;
	/**
	 * Pixels of the header actually shown; kept at 0 or more by setVisiableHeight and used
	 * directly as the measured height.
	 */
	private int visiableHeight = 0;
	/**
	 * Starts at 0, so a first setState(0) returns early and leaves the inflated views as they are.
	 */
	private int state = 0;
	private TextView hintTextView = null;
	private ProgressBar progressBar = null;
	private ImageView arrowImage = null;

	private Animation flipDownAnimation = null;
	private Animation flipUpAnimation = null;

	public XListViewHeader(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		setOrientation(VERTICAL);
		setGravity(Gravity.BOTTOM);
		// Turns from -180 back to 0 about the arrow's centre; this is the flip played when going
		// from state 1 back to state 0.
		flipUpAnimation = new RotateAnimation(0 - rotationDegrees, 0,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		flipUpAnimation.setDuration(180);
		flipUpAnimation.setFillAfter(true);
		// Turns from 0 to -180. Fill-after keeps the arrow turned for as long as state 1 lasts.
		flipDownAnimation = new RotateAnimation(0, 0 - rotationDegrees,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		flipDownAnimation.setDuration(180);
		flipDownAnimation.setFillAfter(true);
		// Inflated with attachToRoot true, so the returned view is this header itself and the
		// lookups below search its new children.
		View view = LayoutInflater.from(context).inflate(R.layout.xlistview_header, this, true);
		hintTextView = (TextView) view.findViewById(R.id.xlistview_header_hint_textview);
		progressBar = (ProgressBar) view.findViewById(R.id.xlistview_header_progressbar);
		arrowImage = (ImageView) view.findViewById(R.id.xlistview_header_arrow);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The content is measured at its own full height; the row itself is only as tall as the
		// visible part, and the bottom gravity lays the content out from the bottom edge.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		setMeasuredDimension(getMeasuredWidth(), visiableHeight);
	}

	public void setVisiableHeight(int height) {
		// A finger moving back up can ask for a negative height; clamping to 0 collapses the row
		// instead of measuring it below zero.
		if (height < 0) height = 0;
		visiableHeight = height;
		requestLayout();
	}

	public int getVisiableHeight() {
		return visiableHeight;
	}

	public void setState(int state) {
		// Repeated calls with the same state return here, so the arrow animation is not restarted
		// on every move event.
		if (state == this.state) return;
		if (state == 2) {
			hintTextView.setText("正在加载...");
			progressBar.setVisibility(View.VISIBLE);
			// The held rotation is dropped before the arrow is hidden, so the arrow comes back
			// upright later.
			arrowImage.clearAnimation();
			arrowImage.setVisibility(View.INVISIBLE);
		} else if (state == 1) {
			hintTextView.setText("松开刷新数据");
			arrowImage.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			arrowImage.startAnimation(flipDownAnimation);
		} else if (state == 0) {
			hintTextView.setText("下拉刷新");
			arrowImage.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			// Only a change from 1 to 0 plays the reverse flip; from 2 the arrow just reappears.
			if (this.state == 1) {
				arrowImage.startAnimation(flipUpAnimation);
			}
			if (this.state == 2) {
				arrowImage.clearAnimation();
			}
		}
		// The old state is stored last because the state 0 branch reads it to choose its
		// animation. A value other than 0, 1 or 2 is stored without any change to the views.
		this.state = state;
	}
}
