/*
 * Shows recommended tasks in a two-page ViewPager. The app-list activity is embedded as page one
 * at creation. The game-list activity is started and appended as page two only on the first drag
 * across the pager or on a click from a view with id 1. Each page is the decor view of a child
 * activity run by the local activity manager, and the pager adapter serves those views straight
 * from pageViews. The pager is exposed through a static field, and the back key switches the main
 * screen's tab host to its first tab.
 */
package com.valrovo.yeyuzhuan.task.tuijian;

import android.app.ActivityGroup;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.MainActivity;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;

import java.util.ArrayList;

/**
 * 推荐任务界面，用ViewPager显示应用列表和游戏列表两页
 * 
 */
public class TJTaskActivity extends ActivityGroup implements View.OnClickListener {

	private myPagerView adapter = null;
	private boolean on = false;// 没用了保留着吧神马
	/**
	 * Static so other classes can reach the pager; each onCreate reassigns it.
	 */
	public static ViewPager pager;// 负责页面滑动
	private float mStartX;// 没用了保留着吧神马
	private float x;// 没用了保留着吧神马
	/**
	 * Page views in pager order; it holds one view until loadNextPage appends the second.
	 */
	private ArrayList<View> pageViews;// 这是要动态加入pager的两个布局
	private boolean first = false;// 记录第二页是否已加载
	private boolean second = false;
	private int CurrentPageIndex = 0;// 当前pager的页面编号

	/** 初始化列表 */
	void Init() {
		new ArrayList<String>();

		// 第一个页面是应用任务列表
		pageViews = new ArrayList<View>();
		// Starting the child under the id "activity01" and taking its decor view embeds the app
		// list as page one.
		View view00 = getLocalActivityManager()
				.startActivity("activity01",
						new Intent(this, TJTaskActivity_App.class))
				.getDecorView();
		pageViews.add(view00);
	}

	/** 开启并监听 触摸事件 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_tuijian);
		
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 禁止横屏

		pager = (ViewPager) findViewById(R.id.vp_contains2);
		// Returns false so the pager still handles each touch itself; the first MOVE loads page
		// two, and the flag set in loadNextPage stops later moves from loading it again.
		pager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_MOVE:
					if (!first) {
						loadNextPage(); // 加载下一页，即第二页
					}
					break;
				case MotionEvent.ACTION_UP:
					if (pageViews.size() == 2) {
						if (CurrentPageIndex != 0) {
							pager.setCurrentItem(1);// 切换到第二页
						}
					}
					break;
				}
				return false;
			}
		});

		Init(); // 初始化第一页
		// Created after Init so pageViews already holds page one when the pager first asks for its
		// count.
		adapter = new myPagerView(); // pager用的适配器
		pager.setAdapter(adapter);
		pager.setCurrentItem(0);// 从第一页开始
		// 禁止父控件拦截触摸事件
		pager.getParent().requestDisallowInterceptTouchEvent(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * instantiateItem adds the stored view to the pager and returns that same view as the page
	 * key, which isViewFromObject then matches by identity.
	 */
	class myPagerView extends PagerAdapter {

		@Override
		public int getCount() { // 获得size
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// The default result keeps existing pages where they are, so notifyDataSetChanged only
			// brings in the newly appended page.
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(View container, int position, Object arg2) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}
	}

	/** 加载第二页，即游戏列表 */
	private void loadNextPage() {
		// Uses the id "activity02"; the notification after the add makes the pager see the new
		// count of 2.
		View view02 = getLocalActivityManager()
				.startActivity("activity02",
						new Intent(this, TJTaskActivity_Game.class))
				.getDecorView();
		pageViews.add(view02);
		adapter.notifyDataSetChanged();
		first = true;
	}

	public void setBackgroud(int position) {
		switch (position) {
		case 1:

			break;
		case 2:

			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Matches raw ids 0 and 1; id 1 loads page two when it is not yet loaded, then moves to
		// it.
		switch (v.getId()) {
		case 0:
			setBackgroud(1);
			pager.setCurrentItem(0);// 跳转到第一个
			break;
		case 1:
			setBackgroud(2);
			if (!first)
				loadNextPage();

			if (pageViews.size() == 2) {
				pager.setCurrentItem(1);
			}
			break;
		default:
			break;
		}
	}

	/** 按返回键时切换到主界面的第一个标签，不退出 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false reports every key, including back, as unhandled after the tab switch.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MainActivity.mTabHost.setCurrentTab(0);// 显示第一个标签页
		}
		return false;
	}
}
