/*
 * Circular progress view with three layers drawn in onDraw. It draws a thin white outer circle,
 * then a coloured track inset from it by a fixed gap, then a white arc over that track from 12
 * o'clock sweeping progress/max of 360 degrees. The track radius is derived from the width and the
 * three stroke sizes, so the gap stays constant at any size. setProgress clamps its value and
 * posts a redraw, while setMax only stores its value.
 */
package com.cytevik.www.XView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressBarRound_BidDetails extends View {

	/**
	 * 画笔对象
	 */
	private Paint paint;

	/**
	 * 外圈环的线宽
	 */
	private float backgroundStrokeWidth;
	
	/**
	 * 进度环的宽度
	 */
	private float progressWidth;
	
	/**
	 * 进度条间宽
	 */
	private float gapWidth;
	/**
	 * 最大进度
	 */
	private int max;

	/**
	 * 当前进度
	 */
	private int progress;

	public ProgressBarRound_BidDetails(Context context) { this(context, null); }

	public ProgressBarRound_BidDetails(Context context, AttributeSet attrs) { this(context, attrs, 0); }

	public ProgressBarRound_BidDetails(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint = new Paint();
		
		progressWidth = 12.0f;				//环宽
		backgroundStrokeWidth = 2.0f;		//外圈线宽
		gapWidth = 10.0f;					//外圈与环之间的间距
		max = 100; 
		progress = 0;
	}

	public synchronized int getMax() { return max; }

	public synchronized int getProgress() { return progress; }
	
	public float getRoundWidth() { return progressWidth; }

	@Override
	protected void onDraw(Canvas canvas) {
		//背景颜色
		int backgroundColor = Color.WHITE;

		super.onDraw(canvas);
		int center = getWidth() / 2;
		// For example, width 200 gives center 100 and an outer radius of 99.
		int radius = (int) (center - backgroundStrokeWidth / 2);
		
		// 1. 设置背景圆环属性
		paint.setColor(backgroundColor); 
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(backgroundStrokeWidth);
		paint.setAntiAlias(true);
		// 画出背景圆环
		canvas.drawCircle(center, center, radius, paint);
		
		// 2. 设置前景进度角度属性
		//进度环起始半径一定是 中心半径 减去外圈线宽减去间距 减去进度环宽度的1/2  才能使得进度环永远与外圈和 环侧间距保持恒定
		int progressRadius = (int) (center - gapWidth - backgroundStrokeWidth - progressWidth/2);
		paint.setColor(Color.parseColor("#ff9e81"));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(progressWidth);
		paint.setAntiAlias(true);
		// 画出背景进度环
		canvas.drawCircle(center, center, progressRadius, paint);
		
		// 3. 设置前景圆环属性
		paint.setStrokeWidth(progressWidth);
		paint.setColor(Color.WHITE);
		RectF oval = new RectF(center - progressRadius, center - progressRadius, center + progressRadius, center + progressRadius);
		
		// 画出前景圆环
		paint.setStyle(Paint.Style.STROKE);
		// The arc uses the same radius as the track, so it paints over it in white. With max
		// floored at 1, progress 25 of 100 sweeps 90 degrees.
		canvas.drawArc(oval, -90, 360 * progress / Math.max(max, 1), false, paint);
	}

	/**
	 * Negative values become 0, after which arcs are computed with max treated as 1. A progress
	 * already above the new max is left as stored.
	 */
	public synchronized void setMax(int max) {
		if (max < 0) {
			max = 0;
		}
		if (max < 0) {
			throw new IllegalArgumentException("max not less than 0");
		}
		this.max = max;
	}

	/**
	 * Negative values throw; values above max are stored as max, so 130 with max 100 stores 100.
	 */
	public synchronized void setProgress(int progress) {
		if (progress < 0) {
			throw new IllegalArgumentException("progress not less than 0");
		}
		if (progress > max) {
			progress = max;
		}
		if (progress <= max) {
			this.progress = progress;
			postInvalidate();
		}
	}
	
	/**
	 * Changes only the track and arc width, which also shrinks the track radius by half of it; no
	 * redraw is requested here.
	 */
	public void setRoundWidth(float f) {
		this.progressWidth = f;
	}
}
