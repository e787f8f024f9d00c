/*
 * Builds a footer row from an inflated layout and switches its hint text, arrow and progress bar
 * among the integer states 0, 1 and 2. initView creates two rotations once, and setState reuses
 * them. setState compares the new state with the stored one to decide whether to play the reverse
 * flip. State changes must therefore go through setState; writing the public state field directly
 * skips the view updates and misleads that comparison.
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
import android.widget.TextView;

import com.cytevik.www.R;

public class MyRefreshScrollViewFooter extends LinearLayout {

	private Context context;
	public int state = 0;
	private View contentView;
	private View progressBarView;
	private TextView hintTextView;
	private TextView separatorView;

	private ImageView arrowImage = null;
	private Animation flipUpAnimation = null;
	private Animation flipDownAnimation = null;

	private int bottomMargin = 0;

	public MyRefreshScrollViewFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		// Both rotations pivot on the arrow's centre, last 180 ms and keep their end pose.
		// flipDown leaves the arrow at -180 degrees until flipUp starts from -180 and brings it
		// back to 0.
		flipUpAnimation = new RotateAnimation(-180, 0,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
		flipUpAnimation.setDuration(180);
		flipUpAnimation.setFillAfter(true);
		flipDownAnimation = new RotateAnimation(0, -180,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
		flipDownAnimation.setDuration(180);
		flipDownAnimation.setFillAfter(true);
		this.context = context;

		// The layout is inflated without a parent, so its root layout params are ignored. The
		// match-parent width and wrap-content height set below replace them.
		LinearLayout footerView = (LinearLayout) LayoutInflater.from(
				this.context).inflate(R.layout.xlistview_footer, null);
		addView(footerView);
		footerView.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		contentView = footerView
				.findViewById(R.id.xlistview_footer_content);
		progressBarView = footerView
				.findViewById(R.id.xlistview_footer_progressbar);
		hintTextView = (TextView) footerView
				.findViewById(R.id.xlistview_footer_hint_textview);
		separatorView = (TextView) footerView
				.findViewById(R.id.tv_separator);
		arrowImage = (ImageView) footerView
				.findViewById(R.id.xlistview_footer_arrow);
	}
	
	public int getBottomMargin() {
		return bottomMargin;
	}

	/**
	 * A call whose state equals this.state changes nothing; otherwise the hint is shown with the
	 * new state's text.
	 */
	public void setState( int state) {
		if (state == this.state) return;
		// This runs for every real change, including values other than 0, 1 and 2. Such values
		// only hide the progress bar and store the state, leaving the text as it was.
		hintTextView.setVisibility(View.VISIBLE);
		progressBarView.setVisibility(View.INVISIBLE);
		if (state == 1) {
			hintTextView.setText("松开加载数据");
			arrowImage.setVisibility(View.VISIBLE);
			progressBarView.setVisibility(View.INVISIBLE);
			arrowImage.startAnimation(flipDownAnimation);
		}else if (state == 0) {
			hintTextView.setText("上拉加载更多");
			separatorView.setVisibility(View.VISIBLE);
			progressBarView.setVisibility(View.INVISIBLE);
			// The reverse flip plays only when coming from 1, where the kept pose left the arrow
			// at -180. Coming from 2 just drops any held rotation.
			if (this.state == 1) {
				arrowImage.startAnimation(flipUpAnimation);
			}
			
			if (this.state == 2) {
				arrowImage.clearAnimation();
			}
		} else if (state == 2) {
			hintTextView.setText("正在加载...");
			separatorView.setVisibility(View.VISIBLE);
			progressBarView.setVisibility(View.VISIBLE);
		}
		this.state = state;
	}
}
