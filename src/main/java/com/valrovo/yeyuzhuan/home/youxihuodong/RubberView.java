/*
 * Scratch card that draws a gray bitmap cover over the text and erases it along touch strokes with
 * a CLEAR paint. A grid of CELL-sized cells tracks how much of the cover is gone. onSizeChanged
 * builds the cover and the grid. onTouchEvent erases each down, move or up segment and passes it
 * to wipe, which marks every cell whose centre lies within the stroke radius. The listener then
 * receives the whole-number percentage of marked cells. Touches are ignored until the view has a
 * size.
 */
package com.valrovo.yeyuzhuan.home.youxihuodong;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 刮刮卡：文字(奖项)上盖一层灰色涂层，手指划过的地方擦掉涂层，并回报已刮开的百分比。
 * 百分比按网格统计：涂层分成小格，擦除笔迹覆盖到格子中心即算刮开。
 */
public class RubberView extends TextView {

	private static final int CELL = 4;// 统计用格子边长(px)

	private Bitmap mCover;
	private Canvas mCoverCanvas;
	private Paint mErasePaint;
	/**
	 * Half the stroke width: 8dp converted to pixels, so 16 px at density 2.
	 */
	private float mRadius;
	/**
	 * The previous touch point; each move or up draws a segment from here to the new point.
	 */
	private float mLastX, mLastY;
	private boolean[] mWiped;
	/**
	 * mWipedCount grows by one for each cell newly set in mWiped, so it never exceeds the array's
	 * length.
	 */
	private int mCols, mRows, mWipedCount;
	private onWipeListener mListener;

	public RubberView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mRadius = 8 * getResources().getDisplayMetrics().density;
		mErasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// CLEAR makes the drawn pixels of the cover fully transparent, which reveals the text that
		// onDraw draws beneath it.
		mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		mErasePaint.setStyle(Paint.Style.STROKE);
		mErasePaint.setStrokeCap(Paint.Cap.ROUND);
		mErasePaint.setStrokeJoin(Paint.Join.ROUND);
		mErasePaint.setStrokeWidth(mRadius * 2);
	}

	public void setOnWipeListener(onWipeListener l) {
		mListener = l;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w <= 0 || h <= 0) {
			return;
		}
		// 大小变了就重新盖上涂层
		mCover = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mCoverCanvas = new Canvas(mCover);
		mCoverCanvas.drawColor(Color.GRAY);
		// Division rounds up so a partial cell at the edge still counts: a width of 101 gives
		// (101+3)/4 = 26 columns.
		mCols = (w + CELL - 1) / CELL;
		mRows = (h + CELL - 1) / CELL;
		mWiped = new boolean[mCols * mRows];
		// A resize resets progress together with the new cover.
		mWipedCount = 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mCover != null) {
			canvas.drawBitmap(mCover, 0, 0, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mCover == null) {
			// Returns true even without a cover, so the view keeps receiving the gesture.
			return true;
		}
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A tap with no movement still clears a dot, and wipe gets a zero-length segment.
			mCoverCanvas.drawPoint(x, y, mErasePaint);
			wipe(x, y, x, y);
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			mCoverCanvas.drawLine(mLastX, mLastY, x, y, mErasePaint);
			wipe(mLastX, mLastY, x, y);
			break;
		default:
			// Other actions, such as cancel, change neither the last point nor the listener's
			// value.
			return true;
		}
		mLastX = x;
		mLastY = y;
		invalidate();
		if (mListener != null) {
			// Integer division rounds down: 250 of 1000 cells gives 25.
			mListener.onWipe(mWipedCount * 100 / mWiped.length);
		}
		return true;
	}

	/** 把线段(x0,y0)-(x1,y1)按笔宽扫过的格子记为已刮开 */
	private void wipe(float x0, float y0, float x1, float y1) {
		// Takes the segment's bounding box widened by the radius, converts it to cell indices and
		// clamps it to the grid, so strokes past the view's edge stay within the array.
		int c0 = Math.max(0, (int) ((Math.min(x0, x1) - mRadius) / CELL));
		int c1 = Math.min(mCols - 1, (int) ((Math.max(x0, x1) + mRadius) / CELL));
		int r0 = Math.max(0, (int) ((Math.min(y0, y1) - mRadius) / CELL));
		int r1 = Math.min(mRows - 1, (int) ((Math.max(y0, y1) + mRadius) / CELL));
		float dx = x1 - x0, dy = y1 - y0, len2 = dx * dx + dy * dy;
		for (int r = r0; r <= r1; r++) {
			for (int c = c0; c <= c1; c++) {
				int i = r * mCols + c;
				if (mWiped[i]) {
					continue;
				}
				// 格子中心到线段的距离
				float px = c * CELL + CELL / 2f, py = r * CELL + CELL / 2f;
				// t projects the cell centre onto the segment, clamped to 0–1, which gives the
				// nearest point on the segment; when len2 is 0 the segment is a point, so t is 0
				// and the start point is used.
				float t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - x0) * dx + (py - y0) * dy) / len2));
				float ex = x0 + t * dx - px, ey = y0 + t * dy - py;
				// Comparing squared distances avoids a square root.
				if (ex * ex + ey * ey <= mRadius * mRadius) {
					mWiped[i] = true;
					mWipedCount++;
				}
			}
		}
	}

	public interface onWipeListener {
		public void onWipe(int percent);
	}
}
