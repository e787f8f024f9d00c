/*
 * Circular progress view drawn in onDraw with one reused Paint. It draws a full background ring,
 * then an optional centred percentage, then a foreground arc from 12 o'clock whose sweep is
 * progress/max of 360 degrees. Style 0 strokes the arc and shows the text; style 1 fills a pie
 * wedge and draws no text. The setters for max and progress are synchronized. setProgress posts
 * its redraw with postInvalidate, so it can be called from any thread.
 */
package com.cytevik.www.XView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cytevik.www.R;

public class ProgressBarRound extends View {

	/**
	 * 画笔对象
	 */
	private Paint paint;

	/**
	 * 圆环环宽
	 */
	private float roundWidth;

	/**
	 * 最大进度
	 */
	private int max;

	/**
	 * 当前进度
	 */
	private int progress;

	/**
	 * 是否显示中间的环环百分比文字
	 */
	private boolean showText;
	
	// 圆环和文字风格
	private int style;

	public ProgressBarRound(Context context) {
		this(context, null);
	}

	public ProgressBarRound(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ProgressBarRound(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint = new Paint();
		
		roundWidth = 4.0f;
		max = 100; 
		progress = 0;
		showText = true;
		style = 0;
	}

	public synchronized int getMax() {
		return max;
	}

	public synchronized int getProgress() {
		return progress;
	}
	
	public float getRoundWidth() {
		return roundWidth;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// All sizes come from the width alone and are centred at (center, center). Half the ring
		// width is subtracted so the stroke stays inside the view; for example, width 100 and ring
		// 4 give center 50 and radius 48.
		int center = getWidth() / 2;
		int radius = (int) (center - roundWidth / 2);
		
		// 1. 设置背景圆环属性
		paint.setColor(getResources().getColor(R.color.invest_list_title_background_color_03)); 
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		paint.setAntiAlias(true);
		// 画出背景圆环
		canvas.drawCircle(center, center, radius, paint);
		
		// 2. 设置中间百分比提示文字属性
		paint.setStrokeWidth(0);
		paint.setColor(getResources().getColor(R.color.hone_roundprogress_text));
		paint.setTextSize(center / 2);
		// Float division, then truncation: progress 37 of max 80 gives 46.
		int percent = (int) (((float) progress / (float) max) * 100);
		float textWidth = paint.measureText(percent + "%");
		if (showText && style == 0) {
			// The baseline sits at 5/4 of center to lower the text toward the middle; center 50
			// gives 62.
			canvas.drawText(percent + "%", center - textWidth / 2, center * 5 / 4, paint);
		}
		
		// 3. 设置前景圆环属性
		paint.setStrokeWidth(roundWidth);
		paint.setColor(getResources().getColor(R.color.titlebar_color));  
		RectF oval = new RectF(center - radius, center - radius, center + radius, center + radius);
		
		// 画出前景圆环
		switch (style) {
		//  样式1：描边
		case 0:
			paint.setStyle(Paint.Style.STROKE);
			// Integer sweep with max floored at 1; progress 37 of 80 gives 13320 / 80 = 166
			// degrees.
			canvas.drawArc(oval, -90, 360 * progress / Math.max(max, 1), false, paint);  
			break;
		//  样式2： 填充，顾名思义
		case 1:
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			if(progress !=0)
				canvas.drawArc(oval, -90, 360 * progress / Math.max(max, 1), true, paint);
			break;
		default:
			break;
		}
	}

	public synchronized void setMax(int max) {
		if (max < 0)
			throw new IllegalArgumentException("max not less than 0");
		this.max = max;
	}

	/**
	 * The value is clamped into 0..max before it is stored. For example, -5 stores 0 and 150 with
	 * max 100 stores 100, and each call posts a redraw.
	 */
	public synchronized void setProgress(int progress) {
		if (progress < 0)
			progress = 0;
		if (progress < 0)
			throw new IllegalArgumentException("progress not less than 0");
		if (progress > max)
			progress = max;
		if (progress <= max) {
			this.progress = progress;
			postInvalidate();
		}
	}
	
	public void setRoundWidth(float f) {
		this.roundWidth = f;
	}
}
