/*
 * Hosts four ranking activities as pages of a ViewPager, plus four header buttons that switch
 * pages and show the selected one. Each child activity runs through the local activity manager,
 * and its decor view becomes the page. The spinner and the share icon are static, so the page
 * activities can end loading with stopload. The spinner starts in Init for the first page. The
 * first time page 1, 2 or 3 is selected, that page's static handler gets message 0 to start its
 * fetch.
 */
package com.valrovo.yeyuzhuan.more.Paihangbang;

import android.app.ActivityGroup;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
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
import java.util.Map;

/**
 * <p>
 * 排行榜主界面：用 ViewPager 承载四个排行榜页面，<br>
 * 顶部的 TextView 作为切换按钮，切换或滑动页面时改变被选中按钮的颜色
 * 
 */
public class PaiHangBang_main extends ActivityGroup implements OnClickListener {
	private ViewPager pager; // viewpager
	private TextView more_nextbtn1;
	private TextView more_nextbtn2;
	private TextView more_nextbtn3;
	private TextView more_nextbtn4;
	private ArrayList<View> pageViews;
	private Button more_topbtn;
	private LinearLayout backlayout;
	/**
	 * Static so that page activities can reach it through stopload. It is assigned in Init, so
	 * stopload needs Init to have run.
	 */
	static ImageView share;
	static ImageView more_paihangbang_getloading_loadimg ;
	private Animation animation;
	
	//标记是否进入过
	private boolean firstin1=true;
	private boolean firstin2=true;
	private boolean firstin3=true;

	/**
	 * Pages are added in index order, so index 0 is RWActivity and index 3 is JFActivity. This
	 * order must match the button ids 0 to 3 and the cases in onPageSelected.
	 */
	void Init() {
		// 几个代表页面的List
		ArrayList<Map<String, String>> mData = new ArrayList<Map<String, String>>();

		// 几个代表页面的View
		pageViews = new ArrayList<View>();
		// startActivity runs the child's onCreate right away. That is why JFActivity's views and
		// static fields exist before its handler gets message 0.
		View view00 = getLocalActivityManager().startActivity("activity00",// 返回Activity所包含的View
				new Intent(this, RWActivity.class)).getDecorView();
		View view01 = getLocalActivityManager().startActivity("activity01",
				new Intent(this, TGActivity.class)).getDecorView();
		View view02 = getLocalActivityManager().startActivity("activity02",
				new Intent(this, DZActivity.class)).getDecorView();
		View view03 = getLocalActivityManager().startActivity("activity03",
				new Intent(this, JFActivity.class)).getDecorView();

		// 将几个页面添加到ViewPager容器中
		pageViews.add(view00);
		pageViews.add(view01);
		pageViews.add(view02);
		pageViews.add(view03);

		more_topbtn =(Button)findViewById(R.id.more_paihangbang_topbtn);
		more_topbtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		backlayout =(LinearLayout)findViewById(R.id.backlayout);
		backlayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		more_nextbtn1 = (TextView) findViewById(R.id.more_paihangbang_nextbtn1);
		// Replaces the layout id with the page index, so onClick can switch on getId directly.
		// After this call, findViewById with the old resource id no longer finds this view.
		more_nextbtn1.setId(0);
		more_nextbtn1.setOnClickListener(this);
		more_nextbtn2 = (TextView) findViewById(R.id.more_paihangbang_nextbtn2);
		more_nextbtn2.setId(1);
		more_nextbtn2.setOnClickListener(this);
		more_nextbtn3 = (TextView) findViewById(R.id.more_paihangbang_nextbtn3);
		more_nextbtn3.setId(2);
		more_nextbtn3.setOnClickListener(this);
		more_nextbtn4 = (TextView) findViewById(R.id.more_paihangbang_nextbtn4);
		more_nextbtn4.setId(3);
		more_nextbtn4.setOnClickListener(this);
		
		share=(ImageView)findViewById(R.id.share);
		share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PaiHangBang_main.this, Qiandao_share.class);
				intent.putExtra("which", "qiandao");
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left, R.anim.slide_left);
			}
		});
		// Hidden until a page finishes loading, when stopload makes it visible.
		share.setVisibility(View.INVISIBLE);
		
		//加载中的旋转图片
		more_paihangbang_getloading_loadimg = (ImageView)findViewById(R.id.more_paihangbang_getloading_loadimg);
		more_paihangbang_getloading_loadimg.setVisibility(View.VISIBLE);
		animation = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
        animation.setInterpolator(new LinearInterpolator());  
        more_paihangbang_getloading_loadimg.startAnimation(animation);//开始动画
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_paihangbang);
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//强制为竖屏
		pager = (ViewPager) findViewById(R.id.more_contains1);// 得到viewpager
		Init();//初始化
		// Set after Init, because getCount reads pageViews.
		pager.setAdapter(new myPagerView());// 绑定adapter
		
		
		more_nextbtn1.setBackgroundResource(R.drawable.myself_next_listtop);
		more_nextbtn1.setTextColor(Color.BLACK);
		// The page listener is attached only afterwards, so this initial selection sends no fetch
		// message.
		pager.setCurrentItem(0);// 设置默认的Item的值
		setBackgroud(1);
		
		//切换Item是调用，处理相应Item的逻辑
		pager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
			@Override
			public void onPageSelected(int i) {
				// A new Message is created for each selection, because a message already queued
				// with sendMessageDelayed cannot be sent again. Its what value 0 tells a page
				// handler to start fetching.
				Message message=new Message();
				message.what=0;
				switch (i) {
				case 1:
					//第一次进入时通知该页面开始取数据
					if(firstin1){
						share.setVisibility(View.GONE);
						more_paihangbang_getloading_loadimg.setVisibility(View.VISIBLE);
						more_paihangbang_getloading_loadimg.startAnimation(animation);//开始动画
						// The fetch message reaches the page handler after 1000 ms.
						TGActivity.handler.sendMessageDelayed(message, 1000);
						// Clearing the flag means later visits reuse whatever the first load
						// produced, without fetching again.
						firstin1=false;
					}
					break;
				case 2:
					//第一次进入时通知该页面开始取数据
					if(firstin2){
						share.setVisibility(View.GONE);
						more_paihangbang_getloading_loadimg.setVisibility(View.VISIBLE);
						more_paihangbang_getloading_loadimg.startAnimation(animation);//开始动画
						DZActivity.handler.sendMessageDelayed(message, 1000);
						firstin2=false;
					}
					break;
				case 3:
					//第一次进入时通知该页面开始取数据
					if(firstin3){
						share.setVisibility(View.GONE);
						more_paihangbang_getloading_loadimg.setVisibility(View.VISIBLE);
						more_paihangbang_getloading_loadimg.startAnimation(animation);//开始动画
						JFActivity.handler.sendMessageDelayed(message, 1000);
						firstin3=false;
					}
					break;
				}
				// Converts the 0-based page index to the 1-based value setBackgroud expects. For
				// example, page 3 becomes 4, which falls into the final branch and highlights the
				// fourth button.
				setBackgroud(i + 1);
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
	 * Stops the rotation, hides the spinner and shows the share icon. Any page activity can call
	 * it.
	 */
	static void stopload(){
		more_paihangbang_getloading_loadimg.clearAnimation();
		more_paihangbang_getloading_loadimg.setVisibility(View.INVISIBLE);
		share.setVisibility(View.VISIBLE);
	}

	/**
	 * The selected button gets the drawable background and black text, and the others get a yellow
	 * background with green text. Any value other than 1, 2 or 3, including 0, highlights the
	 * fourth button.
	 */
	public void setBackgroud(int i) {
		if (i == 1) {
			more_nextbtn1.setBackgroundResource(R.drawable.myself_next_listtop);
			more_nextbtn1.setTextColor(Color.BLACK);
			more_nextbtn2.setBackgroundColor(Color.rgb(253, 232, 87));
			more_nextbtn2.setTextColor(Color.rgb(137, 190, 10));
			more_nextbtn3.setBackgroundColor(Color.rgb(253, 232, 87));
			more_nextbtn3.setTextColor(Color.rgb(137, 190, 10));
			more_nextbtn4.setBackgroundColor(Color.rgb(253, 232, 87));
			more_nextbtn4.setTextColor(Color.rgb(137, 190, 10));
		} else if (i == 2) {
			more_nextbtn1.setBackgroundColor(Color.rgb(253, 232, 87));
			more_nextbtn1.setTextColor(Color.rgb(137, 190, 10));
			more_nextbtn2.setBackgroundResource(R.drawable.myself_next_listtop);
			more_nextbtn2.setTextColor(Color.BLACK);
			more_nextbtn3.setBackgroundColor(Color.rgb(253, 232, 87));
			more_nextbtn3.setTextColor(Color.rgb(137, 190, 10));
			more_nextbtn4.setBackgroundColor(Color.rgb(253, 232, 87));
			more_nextbtn4.setTextColor(Color.rgb(137, 190, 10));
		} else if (i == 3) {
			more_nextbtn1.setBackgroundColor(Color.rgb(253, 232, 87));
			more_nextbtn1.setTextColor(Color.rgb(137, 190, 10));
			more_nextbtn2.setBackgroundColor(Color.rgb(253, 232, 87));
			more_nextbtn2.setTextColor(Color.rgb(137, 190, 10));
			more_nextbtn3.setBackgroundResource(R.drawable.myself_next_listtop);
			more_nextbtn3.setTextColor(Color.BLACK);
			more_nextbtn4.setBackgroundColor(Color.rgb(253, 232, 87));
			more_nextbtn4.setTextColor(Color.rgb(137, 190, 10));
		} else {
			more_nextbtn1.setBackgroundColor(Color.rgb(253, 232, 87));
			more_nextbtn1.setTextColor(Color.rgb(137, 190, 10));
			more_nextbtn2.setBackgroundColor(Color.rgb(253, 232, 87));
			more_nextbtn2.setTextColor(Color.rgb(137, 190, 10));
			more_nextbtn3.setBackgroundColor(Color.rgb(253, 232, 87));
			more_nextbtn3.setTextColor(Color.rgb(137, 190, 10));
			more_nextbtn4.setBackgroundResource(R.drawable.myself_next_listtop);
			more_nextbtn4.setTextColor(Color.BLACK);
		}
	}

	/**
	 * Pages are prebuilt views, and instantiateItem returns the view itself as the key, so
	 * isViewFromObject is an identity check.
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

		/**
		 * Only removes the view from the pager; pageViews keeps it, so instantiateItem can add it
		 * again later.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}

		public boolean onInterceptTouchEvent(View v, MotionEvent event) {
			return true;
		}
	}

	@Override
	public void onClick(View v) {
		// Ids 0 to 3 were assigned in Init. When setCurrentItem changes the page, the listener's
		// first-visit load and button highlighting run.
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
