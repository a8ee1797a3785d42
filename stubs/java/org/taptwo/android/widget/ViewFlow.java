/* Stand-in for the ViewFlow widget (auto-flowing fork): shows the adapter's views one at a time and, once
 * startAutoFlowTimer() is called, moves to the next every timeSpan ms, wrapping at the end. The side buffer is
 * the number of real pages behind a looping adapter; the indicator shows position % sideBuffer. */
package org.taptwo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * The library's ViewFlow keeps sideBuffer views loaded on each side of the current one and scrolls
 * between them on a swipe; this stub holds one child at a time and has no touch handling.
 */
public class ViewFlow extends AdapterView<Adapter> {

	private Adapter mAdapter;
	private int mPosition;
	private int mSideBuffer = 1;
	private long mTimeSpan = 3000;
	private CircleFlowIndicator mIndicator;
	private final Runnable mFlow = new Runnable() {
		public void run() {
			if (mAdapter != null && mAdapter.getCount() > 0) {
				setSelection(mPosition + 1 < mAdapter.getCount() ? mPosition + 1 : 0);
			}
			postDelayed(this, mTimeSpan);
		}
	};

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setmSideBuffer(int sideBuffer) {
		mSideBuffer = sideBuffer;
	}

	public void setFlowIndicator(CircleFlowIndicator indicator) {
		mIndicator = indicator;
	}

	public void setTimeSpan(long timeSpan) {
		mTimeSpan = timeSpan;
	}

	public void startAutoFlowTimer() {
		removeCallbacks(mFlow);
		postDelayed(mFlow, mTimeSpan);
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		show(null);
	}

	@Override
	public View getSelectedView() {
		return getChildCount() > 0 ? getChildAt(0) : null;
	}

	@Override
	public void setSelection(int position) {
		mPosition = position;
		show(getSelectedView());
	}

	private void show(View convertView) {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		if (count == 0) {
			removeAllViewsInLayout();
		} else {
			if (mPosition >= count) {
				mPosition = 0;
			}
			View child = mAdapter.getView(mPosition, convertView, this);
			if (child != convertView) {
				removeAllViewsInLayout();
				LayoutParams lp = child.getLayoutParams();
				addViewInLayout(child, 0, lp != null ? lp : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), true);
			}
		}
		if (mIndicator != null) {
			int pages = Math.min(count, mSideBuffer);
			mIndicator.setPage(pages == 0 ? 0 : mPosition % pages, pages);
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View child = getSelectedView();
		int w = 0, h = 0;
		if (child != null) {
			child.measure(widthMeasureSpec, heightMeasureSpec);
			w = child.getMeasuredWidth();
			h = child.getMeasuredHeight();
		}
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
		if (child != null) {
			child.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View child = getSelectedView();
		if (child != null) {
			child.layout(0, 0, r - l, b - t);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		removeCallbacks(mFlow);
	}
}
