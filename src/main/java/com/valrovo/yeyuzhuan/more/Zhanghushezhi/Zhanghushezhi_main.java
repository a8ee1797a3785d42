/*
 * Hosts two child activities, Zhanghao and Mima, as pages of a ViewPager with two clickable title
 * tabs. onCreate reads version_flag.txt from assets into flag before Init, because Init uses it to
 * decide whether the second page is added. Flag "0" always adds it; otherwise the "changeflag"
 * preference decides. With flag "1" and no changeflag, the second tab is hidden and ChangeUserFlag
 * is launched. Tab clicks and page swipes both go through setBackgroud to keep the highlighted tab
 * matching the page.
 */
package com.valrovo.yeyuzhuan.more.Zhanghushezhi;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.dialog.ChangeUserFlag;
import com.valrovo.yeyuzhuan.home.qiandao.Qiandao_share;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Zhanghushezhi_main extends ActivityGroup implements OnClickListener {

	/**
	 * Set in onCreate and cleared in onDestroy, so it points to the live instance only while one
	 * exists.
	 */
	public static Zhanghushezhi_main zhanghaoActivity = null;

	private ArrayList<View> pageViews;

	private ViewPager pager;

	private TextView more_zhanghaoshezhi_title1, more_zhanghaoshezhi_title2;
	private Button more_zhanghaoshezhi_btn;
	private LinearLayout backlayout;
	private ImageView share;
	
	/**
	 * If the asset cannot be read, getFromAssets returns "version_flag.txt". That matches neither
	 * "0" nor "1", so only the preference check in Init applies.
	 */
	private String flag;

	/**
	 * Must run after flag is set and before the adapter is attached, since getCount reads
	 * pageViews.
	 */
	void Init() {
		
		ArrayList<View> views = new ArrayList<View>();

		pageViews = new ArrayList<View>();

		// Both child activities are started here, but the second one's view is added as a page
		// only when the conditions below allow it.
		View view00 = getLocalActivityManager()
				.startActivity("activity00",
						new Intent(this, Zhanghao.class)).getDecorView();
		View view01 = getLocalActivityManager()
				.startActivity("activity01",
						new Intent(this, Mima.class)).getDecorView();

		pageViews.add(view00);

		if (flag.equals("0")) {
			pageViews.add(view01);
		} else {
			SharedPreferences userinfo = getSharedPreferences("userInfo", MODE_PRIVATE);
			boolean changeflag = userinfo.getBoolean("changeflag", false);// 默认未进入身份设置
			if (changeflag) {
				pageViews.add(view01);
			}
		}

		more_zhanghaoshezhi_btn = (Button) findViewById(R.id.more_zhanghaoshezhi_btn);
		more_zhanghaoshezhi_btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		backlayout = (LinearLayout) findViewById(R.id.backlayout);
		backlayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		share = (ImageView) findViewById(R.id.share);
		share.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Zhanghushezhi_main.this,Qiandao_share.class);
				intent.putExtra("which", "qiandao");//分享
				startActivity(intent);	
				overridePendingTransition(R.anim.slide_left, R.anim.slide_left);// 定义动画
			}});

		more_zhanghaoshezhi_title1 = (TextView) findViewById(R.id.more_zhanghaoshezhi_title1);
		// The layout ids are replaced with 0 and 1 so onClick can switch on them; findViewById
		// with the original ids no longer finds these views afterwards.
		more_zhanghaoshezhi_title1.setId(0);
		more_zhanghaoshezhi_title1.setOnClickListener(this);
		more_zhanghaoshezhi_title2 = (TextView) findViewById(R.id.more_zhanghaoshezhi_title2);
		more_zhanghaoshezhi_title2.setId(1);
		more_zhanghaoshezhi_title2.setOnClickListener(this);
		
		// This repeats the preference check from above; when it fails, the page was not added, so
		// the tab is hidden to match.
		if (flag.equals("1")) {
			SharedPreferences userinfo = getSharedPreferences("userInfo", MODE_PRIVATE);
			boolean changeflag = userinfo.getBoolean("changeflag", false);// 默认未进入身份设置
			if (!changeflag) {
				more_zhanghaoshezhi_title2.setVisibility(View.GONE);
				Intent intent = new Intent(Zhanghushezhi_main.this, ChangeUserFlag.class);
				intent.putExtra("from", "zhanghao");
				startActivity(intent);
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_zhanghushezhi_main);
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 强制为竖屏
		
		zhanghaoActivity = this;
		
		pager = (ViewPager) findViewById(R.id.more_zhanghu_contains);
		
		flag = getFromAssets("version_flag.txt",Zhanghushezhi_main.this);

		Init();

		pager.setAdapter(new myPagerView());
		pager.setCurrentItem(0);
		pager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {// 页面被选择执行
				// Pager positions start at 0, while setBackgroud uses 1 for the first tab, hence
				// the +1.
				setBackgroud(position + 1);
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {		
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * Index 1 gives the first title the "top" colour and the second "shenhuang", and index 2 swaps
	 * them; any other index changes nothing.
	 */
	public void setBackgroud(int index) {
		if (index == 1) {
			more_zhanghaoshezhi_title1.setBackgroundColor(getResources().getColor(
					R.color.top));
			more_zhanghaoshezhi_title2.setBackgroundColor(getResources().getColor(
					R.color.shenhuang));

		} else if (index == 2) {
			more_zhanghaoshezhi_title1.setBackgroundColor(getResources().getColor(
					R.color.shenhuang));
			more_zhanghaoshezhi_title2.setBackgroundColor(getResources().getColor(
					R.color.top));
		}
	}

	/**
	 * Serves the fixed views from pageViews, adding each view to the pager when its page is
	 * created and removing it when it is destroyed.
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

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}

	    public boolean onInterceptTouchEvent(View v,MotionEvent ev){
	         return true;
	       }
	}
	
	/**
	 * Joins all lines without separators, so a file holding "0" followed by a newline yields "0".
	 * On any exception it returns fileName itself.
	 */
	private String getFromAssets(String fileName,Context context) {
		try {
			InputStreamReader inputReader = new InputStreamReader(context
					.getResources().getAssets().open(fileName));
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line = "";
			String Result = "";
			while ((line = bufReader.readLine()) != null) {
				Result += line;
			}
			return Result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileName;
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
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		zhanghaoActivity = null;
	}

	@Override
	public void onClick(View v) {
		// The ids match those set by setId in Init; each tab click updates the highlight and moves
		// the pager to the matching page.
		switch(v.getId()){
		case 0:
			setBackgroud(1);
			pager.setCurrentItem(0);
			break;
		case 1:
			setBackgroud(2);
			pager.setCurrentItem(1);
			break;
		}
	}
}
