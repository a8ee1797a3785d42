/*
 * Turns drag gestures into refresh and load-more requests. onTouchEvent grows the header, which is
 * built in code, while the list sits at its top; releasing past the header height calls onRefresh
 * and holds the header open until stopRefresh. Load-more fires on a footer tap or on an upward
 * release with the last row visible, and is guarded by mPullLoadEnable, mNoMore and loadingMore.
 * After loading, the caller must clear loadingMore and then call stopLoadMore.
 */
package com.valrovo.yeyuzhuan.task.tuijian;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载更多的ListView。
 * 头部：下拉超过头部高度后松开即刷新；尾部：点击或滑到底部后上拉即加载更多。
 * 头部和尾部的控件都在代码里创建，不用布局资源。
 */
public class XListView extends ListView {

	/** 加载更多的防重入标记：开始加载时置true，由调用方在数据到达后置false */
	public boolean loadingMore = false;

	private IXListViewListener mListener;
	private LinearLayout mHeaderContainer;
	private TextView mHeaderHint, mHeaderTime, mFooterHint;
	/**
	 * Equals 60 dp in pixels and serves both as the header content height and as the pull
	 * threshold; e.g. at density 2 it is 120 px.
	 */
	private int mHeaderHeight;
	/**
	 * mLastY of -1 means no gesture is in progress, so a MOVE that arrives without a DOWN starts
	 * from its own position.
	 */
	private float mLastY = -1, mDownY;
	private boolean mRefreshing = false;
	private boolean mPullLoadEnable = false;
	private boolean mNoMore = false;
	private boolean mPulled = false;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mHeaderHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
		// 头部：外层高度随手指变化，内容固定高度、靠底显示
		LinearLayout header = new LinearLayout(context);
		mHeaderContainer = new LinearLayout(context);
		mHeaderContainer.setOrientation(LinearLayout.VERTICAL);
		mHeaderContainer.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER);
		mHeaderHint = new TextView(context);
		mHeaderHint.setText("下拉刷新");
		mHeaderTime = new TextView(context);
		content.addView(mHeaderHint);
		content.addView(mHeaderTime);
		mHeaderContainer.addView(content, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, mHeaderHeight));
		// The wrapper starts at height 0, which hides the header. setVisibleHeight changes only
		// this height, while the content keeps its fixed height and stays pinned to the bottom.
		header.addView(mHeaderContainer, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(header, null, false);

		// 尾部：点击加载更多
		mFooterHint = new TextView(context);
		mFooterHint.setGravity(Gravity.CENTER);
		mFooterHint.setPadding(0, mHeaderHeight / 4, 0, mHeaderHeight / 4);
		mFooterHint.setText("查看更多");
		mFooterHint.setVisibility(View.GONE);
		mFooterHint.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 尾部只加一次
		if (getFooterViewsCount() == 0) {
			// The footer wraps the single mFooterHint, which can have only one parent, so a second
			// setAdapter must not add it again.
			LinearLayout footer = new LinearLayout(getContext());
			footer.addView(mFooterHint, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			addFooterView(footer, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	/** 开关上拉加载更多 */
	public void setPullLoadEnable(boolean enable) {
		mPullLoadEnable = enable;
		mFooterHint.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	/** 刷新结束，收起头部 */
	public void stopRefresh() {
		if (mRefreshing) {
			mRefreshing = false;
			setVisibleHeight(0);
		}
	}

	/** 加载结束，恢复尾部文字 */
	public void stopLoadMore() {
		mFooterHint.setText(mNoMore ? "没有更多了" : "查看更多");
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText("最近更新：" + time);
	}

	/** 没有更多数据：尾部显示"没有更多了"，不再加载 */
	public void setNoMore() {
		mNoMore = true;
		mFooterHint.setText("没有更多了");
	}

	/** 恢复可以加载更多 */
	public void clearNoMore() {
		mNoMore = false;
		mFooterHint.setText("查看更多");
	}

	private void startLoadMore() {
		// Each guard drops the request: loading is disabled, there is nothing more, a load is
		// already running, or nobody is listening.
		if (!mPullLoadEnable || mNoMore || loadingMore || mListener == null) {
			return;
		}
		loadingMore = true;
		mFooterHint.setText("正在加载");
		mListener.onLoadMore();
	}

	private int getVisibleHeight() {
		return mHeaderContainer.getLayoutParams().height;
	}

	private void setVisibleHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContainer.getLayoutParams();
		// Clamped at 0, so dragging upward past the hidden state cannot produce a negative height.
		lp.height = Math.max(0, height);
		mHeaderContainer.setLayoutParams(lp);
		if (mRefreshing) {
			mHeaderHint.setText("正在刷新");
		} else {
			mHeaderHint.setText(lp.height > mHeaderHeight ? "松开刷新" : "下拉刷新");
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = mDownY = ev.getRawY();
			mPulled = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mLastY == -1) {
				mLastY = mDownY = ev.getRawY();
			}
			float dy = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// 在顶部下拉，或头部已露出时，改变头部高度
			if (getFirstVisiblePosition() == 0 && (getVisibleHeight() > 0 || dy > 0)) {
				// Finger travel is divided by 1.8; e.g. a 90 px drag grows the header by 50 px.
				setVisibleHeight((int) (getVisibleHeight() + dy / 1.8f));
				setSelection(0);
				mPulled = true;
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			float up = mDownY - ev.getRawY();
			mLastY = -1;
			if (getVisibleHeight() > 0) {
				// Releasing beyond one header height starts a refresh and snaps the header to
				// exactly that height. E.g. with a 120 px header, 150 px refreshes and 100 px
				// collapses to 0.
				if (!mRefreshing && getVisibleHeight() > mHeaderHeight && mListener != null) {
					mRefreshing = true;
					setVisibleHeight(mHeaderHeight);
					mListener.onRefresh();
				} else {
					// During a refresh, a drag only snaps the header back to full height.
					setVisibleHeight(mRefreshing ? mHeaderHeight : 0);
				}
			} else if (up > 0 && getLastVisiblePosition() == getCount() - 1) {
				// 滑到底部后上拉，加载更多
				startLoadMore();
			}
			// 拉过头部时不当作点击列表项
			if (mPulled) {
				mPulled = false;
				// Changing the UP into CANCEL stops ListView from treating the pull as a tap on a
				// row.
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
