/* Stand-in for the ViewFlow page indicator: one dot per page, the current one filled, as told by ViewFlow. */
package org.taptwo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleFlowIndicator extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;
	private int mPage;
	private int mCount;

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The radius is fixed at 4dp and the colour at white; the library's indicator takes both
		// from XML attributes, which this stub ignores.
		mRadius = 4 * getResources().getDisplayMetrics().density;
	}

	void setPage(int page, int count) {
		mPage = page;
		if (count != mCount) {
			mCount = count;
			requestLayout();
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = (int) (mCount * 3 * mRadius) + getPaddingLeft() + getPaddingRight();
		int h = (int) (2 * mRadius) + 1 + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float step = 3 * mRadius;
		float x = (getWidth() - mCount * step) / 2 + step / 2;
		float y = getHeight() / 2f;
		for (int i = 0; i < mCount; i++) {
			mPaint.setColor(Color.WHITE);
			mPaint.setStyle(i == mPage ? Paint.Style.FILL : Paint.Style.STROKE);
			canvas.drawCircle(x + i * step, y, mRadius, mPaint);
		}
	}
}
