/*
 * Hosts three child activities (TodayTask, NoFinish and Done) as pages of a ViewPager, with three
 * tab labels above that switch pages and show which one is selected. Selecting a page calls
 * startload, which posts message 0 to that child's static handler after one second, at most once
 * per page until the firstin flags are set again. The child reports back through the static
 * stopload, which hides the spinner and shows the share button. onResume reloads the page saved in
 * onPause when the "updatemytask" preference is set.
 */
package com.valrovo.yeyuzhuan.home.woderenwu;

import android.app.ActivityGroup;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.home.qiandao.Qiandao_share;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;

import java.util.ArrayList;

public class MyTask_main extends ActivityGroup implements View.OnClickListener {
	private ViewPager pager;
	private Button home_mytask_backbtn;// 返回
	private LinearLayout backlayout;
	private ArrayList<View> pageViews;
	// 上方标签
	private TextView home_woderenwu_toptitle1;
	private TextView home_woderenwu_toptitle2;
	private TextView home_woderenwu_toptitle3;
	private Animation animation;
	static ImageView home_woderenwu_getloading_loadimg;
	/**
	 * Page 0 starts false, so it gets no fetch from startload until onResume resets the flags;
	 * pages 1 and 2 fetch the first time they are selected.
	 */
	private boolean firstin0 = false;
	private boolean firstin1 = true;
	private boolean firstin2 = true;
	private boolean update = false;
	private SharedPreferences sp;
	private int item;
	static ImageView share;

	void Init() {
		// 分享
		share = (ImageView) findViewById(R.id.share);
		share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyTask_main.this,
						Qiandao_share.class);
				intent.putExtra("which", "qiandao");
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left, R.anim.slide_left); 
			}
		});
		// Hidden until the first stopload, so sharing is offered only after a page has finished
		// loading.
		share.setVisibility(View.INVISIBLE);
		// 正在获取最新数据
		home_woderenwu_getloading_loadimg = (ImageView) findViewById(R.id.home_woderenwu_getloading_loadimg);
		home_woderenwu_getloading_loadimg.setVisibility(View.VISIBLE);
		animation = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
		animation.setInterpolator(new LinearInterpolator());

		pageViews = new ArrayList<View>();

		// Starting the children here runs their onCreate, which sets up their static state before
		// any message 0 can reach their handlers.
		View view00 = getLocalActivityManager().startActivity("activity00",
				new Intent(this, TodayTask.class)).getDecorView();
		View view01 = getLocalActivityManager().startActivity("activity01",
				new Intent(this, NoFinish.class)).getDecorView();
		View view02 = getLocalActivityManager().startActivity("activity02",
				new Intent(this, Done.class)).getDecorView();
		pageViews.add(view00);
		pageViews.add(view01);
		pageViews.add(view02);

		// 返回
		home_mytask_backbtn = (Button) findViewById(R.id.home_mytask_backbtn);
		home_mytask_backbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		backlayout = (LinearLayout) findViewById(R.id.backlayout);
		backlayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// 上方标签
		home_woderenwu_toptitle1 = (TextView) findViewById(R.id.home_woderenwu_toptitle1);
		// The XML ids are replaced with 0, 1 and 2, so onClick can use v.getId() as the page
		// index; these views can no longer be found by their R.id.
		home_woderenwu_toptitle1.setId(0);
		home_woderenwu_toptitle1.setOnClickListener(this);
		home_woderenwu_toptitle2 = (TextView) findViewById(R.id.home_woderenwu_toptitle2);
		home_woderenwu_toptitle2.setId(1);
		home_woderenwu_toptitle2.setOnClickListener(this);
		home_woderenwu_toptitle3 = (TextView) findViewById(R.id.home_woderenwu_toptitle3);
		home_woderenwu_toptitle3.setId(2);
		home_woderenwu_toptitle3.setOnClickListener(this);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_mytask_main);
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// 用户信息
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		pager = (ViewPager) findViewById(R.id.home_mytask_contains3);
		Init();
		home_woderenwu_getloading_loadimg.startAnimation(animation);
		pager.setAdapter(new myPagerView());
		pager.setCurrentItem(0);
		// setBackgroud counts tabs from 1 while pages count from 0, hence the +1 in
		// onPageSelected.
		setBackgroud(1);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(int arg0) {

			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			public void onPageSelected(int position) {
				startload(position);
				item = position;
				setBackgroud(position + 1);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		update = sp.getBoolean("updatemytask", false);
		// This local shadows the field and holds the page saved by onPause.
		int item = sp.getInt("mytask_item", 0);
		if (update) {
			firstin0 = true;
			firstin1 = true;
			firstin2 = true;
			// Only the saved page is reloaded now; the other pages have their flags set to true
			// and reload when selected.
			startload(item);// 加载第几项
			SharedPreferences.Editor editor = sp.edit();
			// 4 matches no case in startload, so a resume that reads it starts no fetch.
			editor.putInt("mytask_item", 4);
			editor.putBoolean("updatemytask", false);
			editor.commit();
		}
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 页面参数保存
		SharedPreferences.Editor editor = sp.edit();
		// Saves the page on screen so the next onResume knows which page to reload.
		editor.putInt("mytask_item", item);
		editor.commit();
		MobclickAgent.onPause(this);
	}

	/**
	 * 加载数据 item：第几项加载 firstin0~2：该项是否需要加载
	 * */
	private void startload(int item) {
		// The message goes out with a one-second delay, giving the child activity time to be ready
		// before it starts its fetch thread.
		Message msg = new Message();
		msg.what = 0;
		switch (item) {
		case 0:
			if (firstin0) {
				// The share button is hidden and the spinner restarted for each fetch; stopload
				// reverses both.
				share.setVisibility(View.GONE);
				home_woderenwu_getloading_loadimg.setVisibility(View.VISIBLE);
				home_woderenwu_getloading_loadimg.startAnimation(animation);
				TodayTask.handler.sendMessageDelayed(msg, 1000);
				firstin0 = false;
			}
			break;
		case 1:
			if (firstin1) {
				share.setVisibility(View.GONE);
				home_woderenwu_getloading_loadimg.setVisibility(View.VISIBLE);
				home_woderenwu_getloading_loadimg.startAnimation(animation);
				NoFinish.handler.sendMessageDelayed(msg, 1000);
				firstin1 = false;
			}
			break;
		case 2:
			if (firstin2) {
				share.setVisibility(View.GONE);
				home_woderenwu_getloading_loadimg.setVisibility(View.VISIBLE);
				home_woderenwu_getloading_loadimg.startAnimation(animation);
				Done.handler.sendMessageDelayed(msg, 1000);
				firstin2 = false;
			}
			break;
		}

	}

	// 停止转动加载
	static void stopload() {
		// Static so that child handlers can call it; it relies on Init having set both image
		// views.
		home_woderenwu_getloading_loadimg.clearAnimation();
		home_woderenwu_getloading_loadimg.setVisibility(View.INVISIBLE);
		share.setVisibility(View.VISIBLE);
	}

	/**
	 * 将上方的标签都设为未选中的颜色，选中的那个单独改变 参数：index 上方从左到右为1，2，3；负责改变相应方框自己颜色
	 * */
	public void setBackgroud(int index) {
		// Any index outside 1..3 changes no tab.
		if (index == 1) {
			home_woderenwu_toptitle1
					.setBackgroundResource(R.drawable.myself_next_listtop);
			home_woderenwu_toptitle1.setTextColor(0xFF000000);
			home_woderenwu_toptitle2.setBackgroundColor(0xFFFDE857);
			home_woderenwu_toptitle2.setTextColor(0xFF89BE0A);
			home_woderenwu_toptitle3.setBackgroundColor(0xFFFDE857);
			home_woderenwu_toptitle3.setTextColor(0xFF89BE0A);

		} else if (index == 2) {
			home_woderenwu_toptitle1.setBackgroundColor(0xFFFDE857);
			home_woderenwu_toptitle1.setTextColor(0xFF89BE0A);
			home_woderenwu_toptitle2
					.setBackgroundResource(R.drawable.myself_next_listtop);
			home_woderenwu_toptitle2.setTextColor(0xFF000000);
			home_woderenwu_toptitle3.setBackgroundColor(0xFFFDE857);
			home_woderenwu_toptitle3.setTextColor(0xFF89BE0A);

		} else if (index == 3) {
			home_woderenwu_toptitle1.setBackgroundColor(0xFFFDE857);
			home_woderenwu_toptitle1.setTextColor(0xFF89BE0A);
			home_woderenwu_toptitle2.setBackgroundColor(0xFFFDE857);
			home_woderenwu_toptitle2.setTextColor(0xFF89BE0A);
			home_woderenwu_toptitle3
					.setBackgroundResource(R.drawable.myself_next_listtop);
			home_woderenwu_toptitle3.setTextColor(0xFF000000);

		}
	}

	@Override
	public void onClick(View v) {
		// Ids 0 to 2 were assigned in Init, so each case selects the matching page, which then
		// fires onPageSelected.
		switch (v.getId()) {
		case 0:
			pager.setCurrentItem(0);
			break;
		case 1:
			pager.setCurrentItem(1);
			break;
		case 2:
			pager.setCurrentItem(2);
			break;
		}
	}

	/**
	 * Serves the three prebuilt decor views; instantiateItem returns the view itself, which is why
	 * isViewFromObject compares by identity.
	 */
	class myPagerView extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}

		public boolean onInterceptTouchEvent(View v, MotionEvent ev) {
			return true;
		}

	}
}
