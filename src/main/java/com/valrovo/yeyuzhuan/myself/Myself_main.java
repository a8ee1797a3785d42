/*
 * Hosts four child activities (user info, task, exchange and invite records) as pages of a
 * ViewPager, with four tab labels that switch pages. Init starts each child through the local
 * activity manager and keeps its window decor view as a page. The order of that list fixes the
 * page index, the tab id and the case number in select. Selecting a page highlights its tab. The
 * first time a page is selected, the spinner starts and message 0 goes to that child's static
 * handler after one second. The invite child later calls the static stopload to hide the spinner
 * and show the share button.
 */
package com.valrovo.yeyuzhuan.myself;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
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

public class Myself_main extends ActivityGroup implements View.OnClickListener {
	private Button myself_detail_backbtn;
	private LinearLayout backlayout;
	private ViewPager pager; 
	private TextView myself_detail_nextbtn1, myself_detail_nextbtn2, myself_detail_nextbtn3, myself_detail_nextbtn4;
	private ArrayList<View> pageViews;
	private int number = 0;
	/**
	 * Static so that child screens can call stopload without holding a reference to this activity.
	 */
	static ImageView myself_getloading_loadimg,share;
	private Animation animation;
	/**
	 * One flag per page: each child's data load is started only the first time its page is
	 * selected.
	 */
	private boolean firstin1 = true,firstin2 = true,firstin3 = true,firstin4 = true;
			
	/**
	 * Must run after setContentView, because it looks up views in this layout, and before the
	 * pager adapter is set, because it fills pageViews.
	 */
	void Init(){
		ArrayList<Activity> ActivityList = new ArrayList<Activity>();
		pageViews=new ArrayList<View>();
		
		Intent intent0 = new Intent(this, Myself_userinfo.class);
		View view00 = getLocalActivityManager().startActivity("activity00",
		intent0).getDecorView();
		
		Intent intent1 = new Intent(this, Myself_tasknote.class);
		View view01 = getLocalActivityManager().startActivity("activity01",
		intent1).getDecorView();
		
		Intent intent2 = new Intent(this, Myself_exchangenote.class);
		View view02 = getLocalActivityManager().startActivity("activity02",
		intent2).getDecorView();
		
		Intent intent3 = new Intent(this, Myself_invitenote.class);
		View view03 = getLocalActivityManager().startActivity("activity03",
		intent3).getDecorView();
		
		pageViews.add(view00);
		pageViews.add(view01);
		pageViews.add(view02);
		pageViews.add(view03);
		
		myself_detail_backbtn = (Button)findViewById(R.id.myself_detail_backbtn);
		myself_detail_backbtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}			
		});
		
		backlayout = (LinearLayout)findViewById(R.id.backlayout);
		backlayout.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}			
		});
		
		myself_detail_nextbtn1 = (TextView)findViewById(R.id.myself_detail_nextbtn1);
		// The resource id is replaced with the page index, and onClick switches on that value. The
		// view must be found by its resource id before this call.
		myself_detail_nextbtn1.setId(0);
		myself_detail_nextbtn1.setOnClickListener(this);
		
		myself_detail_nextbtn2 = (TextView)findViewById(R.id.myself_detail_nextbtn2);
		myself_detail_nextbtn2.setId(1);
		myself_detail_nextbtn2.setOnClickListener(this);
		
		myself_detail_nextbtn3 = (TextView)findViewById(R.id.myself_detail_nextbtn3);
		myself_detail_nextbtn3.setId(2);
		myself_detail_nextbtn3.setOnClickListener(this);
		
		myself_detail_nextbtn4 = (TextView)findViewById(R.id.myself_detail_nextbtn4);
		myself_detail_nextbtn4.setId(3);
		myself_detail_nextbtn4.setOnClickListener(this);
		
		share = (ImageView)findViewById(R.id.share);
		share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Myself_main.this,Qiandao_share.class);
				intent.putExtra("which", "qiandao");
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left, R.anim.slide_left);
			}			
		});
		// The share button stays hidden until stopload runs, which happens once a child has
		// finished loading.
		share.setVisibility(View.INVISIBLE);
		
		myself_getloading_loadimg = (ImageView)findViewById(R.id.myself_getloading_loadimg);
		myself_getloading_loadimg.setVisibility(View.VISIBLE);
		// Loaded here but started only in select, each time a first load begins.
		animation = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
		// Use a LinearInterpolator for the rotation animation
		animation.setInterpolator(new LinearInterpolator());
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myself_main);
		
		SysApplication.getInstance().addActivity(this); 

		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// The starting Intent must carry extras. A missing "number" key gives 0, the first page.
		number = super.getIntent().getExtras().getInt("number");
		
		pager = (ViewPager) findViewById(R.id.myself_detail_contains3);
		
		Init();
		
		pager.setAdapter(new myPagerView());
		
		pager.setCurrentItem(number);
		// The page listener is attached after this, so the first page is selected and highlighted
		// by hand.
		select(number);
		setBackgroud(number + 1);
		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			public void onPageScrollStateChanged(int arg0) {}
			public void onPageSelected(int position) {	
				select(position);
				setBackgroud(position+1);
			}			
		});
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
	 * Serves the same four View objects every time; a page's object is its view, which
	 * isViewFromObject checks by identity.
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
		@Override
		public void destroyItem(View container, int position, Object object){
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position){
			((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}
		public boolean onInterceptTouchEvent(View v, MotionEvent ev)
		{
			return true;
		}
	}
	
	/**
	 * Stops the spinner and shows the share button; callers must run it on the main thread after
	 * Init has set both views.
	 */
	static void stopload(){
		//动画停止
		myself_getloading_loadimg.clearAnimation();
		myself_getloading_loadimg.setVisibility(View.INVISIBLE);
		share.setVisibility(View.VISIBLE);
	}
	/**
	 * The index is 1-based. The tab for pages 1 to 3 gets the highlight background and black text,
	 * and all other tabs get the plain colours. Any other index, such as 4, highlights the fourth
	 * tab.
	 */
	public void setBackgroud(int index){
		if(index == 1){
			myself_detail_nextbtn1.setBackgroundResource(R.drawable.myself_next_listtop);
			myself_detail_nextbtn1.setTextColor(Color.BLACK);

			myself_detail_nextbtn2.setBackgroundColor(0xFFFDE857);
			myself_detail_nextbtn2.setTextColor(0xFF89BE0A);

			myself_detail_nextbtn3.setBackgroundColor(0xFFFDE857);
			myself_detail_nextbtn3.setTextColor(0xFF89BE0A);

			myself_detail_nextbtn4.setBackgroundColor(0xFFFDE857);
			myself_detail_nextbtn4.setTextColor(0xFF89BE0A);
		}else if(index == 2){
			myself_detail_nextbtn1.setBackgroundColor(0xFFFDE857);
			myself_detail_nextbtn1.setTextColor(0xFF89BE0A);

			myself_detail_nextbtn2.setBackgroundResource(R.drawable.myself_next_listtop);
			myself_detail_nextbtn2.setTextColor(Color.BLACK);

			myself_detail_nextbtn3.setBackgroundColor(0xFFFDE857);
			myself_detail_nextbtn3.setTextColor(0xFF89BE0A);

			myself_detail_nextbtn4.setBackgroundColor(0xFFFDE857);
			myself_detail_nextbtn4.setTextColor(0xFF89BE0A);
		}else if(index == 3){
			myself_detail_nextbtn1.setBackgroundColor(0xFFFDE857);
			myself_detail_nextbtn1.setTextColor(0xFF89BE0A);

			myself_detail_nextbtn2.setBackgroundColor(0xFFFDE857);
			myself_detail_nextbtn2.setTextColor(0xFF89BE0A);

			myself_detail_nextbtn3.setBackgroundResource(R.drawable.myself_next_listtop);
			myself_detail_nextbtn3.setTextColor(Color.BLACK);

			myself_detail_nextbtn4.setBackgroundColor(0xFFFDE857);
			myself_detail_nextbtn4.setTextColor(0xFF89BE0A);
		}else{
			myself_detail_nextbtn1.setBackgroundColor(0xFFFDE857);
			myself_detail_nextbtn1.setTextColor(0xFF89BE0A);

			myself_detail_nextbtn2.setBackgroundColor(0xFFFDE857);
			myself_detail_nextbtn2.setTextColor(0xFF89BE0A);

			myself_detail_nextbtn3.setBackgroundColor(0xFFFDE857);
			myself_detail_nextbtn3.setTextColor(0xFF89BE0A);

			myself_detail_nextbtn4.setBackgroundResource(R.drawable.myself_next_listtop);
			myself_detail_nextbtn4.setTextColor(Color.BLACK);
		}
	}
	
	/**
	 * which is the 0-based page index. Example: on the first visit to page 3, the spinner starts
	 * and Myself_invitenote's handler gets message 0 after 1000 ms, which starts its fetch thread.
	 * Later visits do nothing.
	 */
	public void select(int which){
		Message message = new Message();
		message.what = 0;
		
		switch (which) {
		case 0:
			if(firstin1){
				share.setVisibility(View.GONE);
				myself_getloading_loadimg.setVisibility(View.VISIBLE);
				myself_getloading_loadimg.startAnimation(animation);
				Myself_userinfo.handler.sendMessageDelayed(message,1000);	
				firstin1 = false;
			}
			break;
		case 1:
			if(firstin2){
				share.setVisibility(View.GONE);
				myself_getloading_loadimg.setVisibility(View.VISIBLE);
				myself_getloading_loadimg.startAnimation(animation);
				Myself_tasknote.handler.sendMessageDelayed(message,1000);
				firstin2 = false;
			}
			break;
		case 2:
			if(firstin3){
				share.setVisibility(View.GONE);
				myself_getloading_loadimg.setVisibility(View.VISIBLE);
				myself_getloading_loadimg.startAnimation(animation);
				Myself_exchangenote.handler.sendMessageDelayed(message,1000);
				firstin3 = false;
			}
			break;
		case 3:
			if(firstin4){
				share.setVisibility(View.GONE);
				myself_getloading_loadimg.setVisibility(View.VISIBLE);
				myself_getloading_loadimg.startAnimation(animation);
				Myself_invitenote.handler.sendMessageDelayed(message,1000);
				firstin4 = false;
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * The tab ids 0 to 3 set in Init map directly to page indexes. Changing the page then fires
	 * onPageSelected, which highlights the tab and runs select.
	 */
	public void onClick(View v) {		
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
		case 3:
			pager.setCurrentItem(3);
			break;
		default:
			break;
		}
	}
}
