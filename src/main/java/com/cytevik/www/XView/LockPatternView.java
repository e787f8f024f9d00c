/*
 * Lets a user draw a pattern across nine circles and reports it through PatternListener.
 * onTouchEvent finds the cell under the finger, and addCell appends it, plus any skipped middle
 * cell, to the ordered list and the selected grid. onDraw then paints the joining path and the
 * rings. The list and the 3×3 flags always change together, so a cell appears at most once.
 * setDisplayMode(Wrong) switches the joined cells to the red colour, and patternToString and
 * stringToPattern convert a pattern to a digit string and back.
 */
package com.cytevik.www.XView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cytevik.www.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 3×3 gesture grid. A cell joins the pattern when the finger enters its circle; a jump over an
 * unused middle cell takes that cell too. Lifting the finger reports the pattern.
 */
public class LockPatternView extends View {

	public enum DisplayMode { Correct, Animate, Wrong }

	/**
	 * A grid position with value equality, so two Cell objects with the same row and column match
	 * in lists and hash sets.
	 */
	public static class Cell {
		final int row;
		final int column;

		public Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Cell)) return false;
			Cell c = (Cell) o;
			return row == c.row && column == c.column;
		}

		@Override
		public int hashCode() {
			// For cells inside the grid this gives 0 to 8, so distinct cells never share a hash.
			return row * 3 + column;
		}

		@Override
		public String toString() {
			return "(row=" + row + ",clmn=" + column + ")";
		}
	}

	/**
	 * Called from onTouchEvent in this order: onPatternCleared on down or cancel, onPatternStart
	 * at the first joined cell, onPatternCellAdded and onPatternProgress for each cell, and
	 * onPatternDetected on lift.
	 */
	public interface PatternListener {
		void onPatternStart();

		void onPatternCleared();

		default void onPatternCellAdded(List<Cell> pattern) {}

		default void onPatternProgress(List<Cell> pattern) {}

		void onPatternDetected(List<Cell> pattern);
	}

	/**
	 * Cells in the order they were joined; never more than nine because selected blocks repeats.
	 */
	private final ArrayList<Cell> pattern = new ArrayList<Cell>(9);
	/**
	 * selected[row][column] mirrors membership in pattern, so the repeat check needs no list
	 * search.
	 */
	private final boolean[][] selected = new boolean[3][3];
	private DisplayMode displayMode = DisplayMode.Correct;
	private boolean inputEnabled = true;
	/**
	 * True from the first joined cell until lift or clear. It decides whether a lift reports a
	 * pattern and whether the line follows the finger.
	 */
	private boolean inProgress = false;
	/**
	 * The last touch point, used as the end of the trailing segment while inProgress.
	 */
	private float touchX, touchY;
	private PatternListener listener;
	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private final int normalColor;
	private final int wrongColor;

	public LockPatternView(Context context) {
		this(context, null);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		normalColor = getResources().getColor(R.color.lock_setup_while);
		wrongColor = getResources().getColor(R.color.lock_setup_red);
		float density = getResources().getDisplayMetrics().density;
		circlePaint.setStrokeWidth(2 * density);
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setStrokeWidth(3 * density);
		pathPaint.setStrokeJoin(Paint.Join.ROUND);
		pathPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setOnPatternListener(PatternListener listener) {
		this.listener = listener;
	}

	public void setDisplayMode(DisplayMode mode) {
		displayMode = mode;
		invalidate();
	}

	/**
	 * Resets the list, flags, colour mode and progress without telling the listener; onTouchEvent
	 * sends onPatternCleared itself.
	 */
	public void clearPattern() {
		pattern.clear();
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) selected[i][j] = false;
		}
		displayMode = DisplayMode.Correct;
		inProgress = false;
		invalidate();
	}

	public void enableInput() {
		inputEnabled = true;
	}

	/**
	 * While input is disabled, onTouchEvent refuses every event, so the drawn pattern stays as it
	 * is.
	 */
	public void disableInput() {
		inputEnabled = false;
	}

	/** Each cell becomes one digit, row * 3 + column. */
	public static String patternToString(List<Cell> pattern) {
		if (pattern == null) return "";
		StringBuilder sb = new StringBuilder();
		// Example: cells (0,0), (1,1) and (2,2) give "048".
		for (Cell cell : pattern) sb.append((char) ('0' + cell.row * 3 + cell.column));
		return sb.toString();
	}

	/**
	 * The inverse of patternToString: each character c becomes cell ((c-'0')/3, (c-'0')%3), so
	 * "048" gives (0,0), (1,1), (2,2). No character is checked, so only the digits 0 to 8 give
	 * cells inside the grid.
	 */
	public static List<Cell> stringToPattern(String string) {
		List<Cell> result = new ArrayList<Cell>();
		for (int i = 0; i < string.length(); i++) {
			int index = string.charAt(i) - '0';
			result.add(new Cell(index / 3, index % 3));
		}
		return result;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// Square unless the height is given exactly.
		if (heightMode == MeasureSpec.UNSPECIFIED) height = width;
		else if (heightMode == MeasureSpec.AT_MOST) height = Math.min(width, height);
		// Example: width 600 with AT_MOST 400 gives 600×400, and with UNSPECIFIED it gives
		// 600×600.
		setMeasuredDimension(width, height);
	}

	/**
	 * The side of one cell is a third of the shorter dimension, so the 3×3 grid is a square
	 * centred in the view.
	 */
	private float cellSize() {
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float centerX(int column) {
		// Half of the leftover width is the offset. With width 600 and height 450, the cell is 150
		// and the offset is (600-450)/2 = 75, so column 1 is centred at 75 + 225 = 300.
		return (getWidth() - cellSize() * 3) / 2 + cellSize() * (column + 0.5f);
	}

	private float centerY(int row) {
		return (getHeight() - cellSize() * 3) / 2 + cellSize() * (row + 0.5f);
	}

	/**
	 * Returns the cell whose circle of radius 0.3 × cell size contains the point, or null between
	 * circles; with a 150px cell the hit radius is 45px. Because 0.3 is under half a cell, no two
	 * circles overlap.
	 */
	private Cell hitCell(float x, float y) {
		float radius = cellSize() * 0.3f;
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				float dx = x - centerX(c), dy = y - centerY(r);
				if (dx * dx + dy * dy <= radius * radius) return new Cell(r, c);
			}
		}
		return null;
	}

	private void addCell(Cell cell) {
		if (selected[cell.row][cell.column]) return;
		if (!pattern.isEmpty()) {
			Cell last = pattern.get(pattern.size() - 1);
			int dr = cell.row - last.row, dc = cell.column - last.column;
			// A straight or diagonal jump over two cells passes through the middle one.
			if (dr % 2 == 0 && dc % 2 == 0) {
				// Only even offsets reach here, so the halves are exact. From (0,0) to (2,2) the
				// middle is (1,1), and from (0,0) to (0,2) it is (0,1). Both offsets cannot be
				// zero, because that cell would already be selected and have returned above.
				Cell middle = new Cell(last.row + dr / 2, last.column + dc / 2);
				if (!selected[middle.row][middle.column]) addSingle(middle);
			}
		}
		addSingle(cell);
	}

	/**
	 * Sets the flag and appends in one step, then passes the listener the live list rather than a
	 * copy.
	 */
	private void addSingle(Cell cell) {
		selected[cell.row][cell.column] = true;
		pattern.add(cell);
		if (listener != null) {
			listener.onPatternCellAdded(pattern);
			listener.onPatternProgress(pattern);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false on down means the rest of that gesture is not delivered here.
		if (!inputEnabled || !isEnabled()) return false;
		touchX = event.getX();
		touchY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new gesture always wipes the previous pattern, even one shown as Wrong.
			clearPattern();
			if (listener != null) listener.onPatternCleared();
			// fall through: the down point may already be on a cell
		case MotionEvent.ACTION_MOVE:
			Cell hit = hitCell(touchX, touchY);
			// Cells already joined are skipped, so moving back across one does not add it again.
			if (hit != null && !selected[hit.row][hit.column]) {
				if (!inProgress) {
					inProgress = true;
					displayMode = DisplayMode.Correct;
					if (listener != null) listener.onPatternStart();
				}
				addCell(hit);
			}
			// The view redraws on every move even when no cell was added, so the trailing line
			// keeps following the finger.
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			// A lift with no joined cell reports nothing.
			if (inProgress) {
				inProgress = false;
				invalidate();
				// The listener gets a copy, so later clearing of this view's list does not change
				// what the listener holds.
				if (listener != null) listener.onPatternDetected(new ArrayList<Cell>(pattern));
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			clearPattern();
			if (listener != null) listener.onPatternCleared();
			return true;
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only Wrong mode uses the red colour; Correct and Animate both draw joined cells and the
		// path in the normal colour.
		int activeColor = displayMode == DisplayMode.Wrong ? wrongColor : normalColor;
		float radius = cellSize() * 0.3f;
		if (!pattern.isEmpty()) {
			path.reset();
			for (int i = 0; i < pattern.size(); i++) {
				Cell cell = pattern.get(i);
				if (i == 0) path.moveTo(centerX(cell.column), centerY(cell.row));
				else path.lineTo(centerX(cell.column), centerY(cell.row));
			}
			// While the finger is down, the path ends at the finger rather than at the last cell.
			if (inProgress) path.lineTo(touchX, touchY);
			pathPaint.setColor(activeColor);
			canvas.drawPath(path, pathPaint);
		}
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				boolean on = selected[r][c];
				circlePaint.setColor(on ? activeColor : normalColor);
				circlePaint.setStyle(Paint.Style.STROKE);
				// Alpha is set after the colour because setColor also sets alpha. Rings that are
				// not joined draw half transparent.
				circlePaint.setAlpha(on ? 255 : 128);
				canvas.drawCircle(centerX(c), centerY(r), radius, circlePaint);
				if (on) {
					circlePaint.setStyle(Paint.Style.FILL);
					// A joined cell also gets a filled dot one third of the ring's radius.
					canvas.drawCircle(centerX(c), centerY(r), radius / 3, circlePaint);
				}
			}
		}
	}
}
