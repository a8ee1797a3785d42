/*
 * Shows a four-page swipeable introduction and ends it from the last page. onCreate inflates the
 * four page layouts into views, and GuideAdapter hands them to the ViewPager by position. Each
 * page change calls setDot, which highlights only the matching indicator. Tapping the picture on
 * the last page calls start, which stores the first-start flag and a checkland value, opens
 * MainActivity and finishes. views and dots must line up by index, and both hold four entries.
 */
package com.valrovo.yeyuzhuan;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.valrovo.yeyuzhuan.networkcheck.SysApplication;

import java.util.ArrayList;

/**
 * 首次启动的四页引导，最后一页点击后记录已引导并进入主界面
 */
public class FirstGuide extends Activity {

	private ViewPager viewpager;
	/**
	 * Page views are built once in onCreate and reused by GuideAdapter; index 3 is the last page,
	 * whose picture ends the guide.
	 */
	private ArrayList<View> views;
	/**
	 * Holds one indicator per page, in the same order as views, so setDot can compare a page
	 * position with an indicator index directly.
	 */
	private ImageView[] dots;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_firstguide);
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 固定竖屏

		LayoutInflater inflater = LayoutInflater.from(this);
		views = new ArrayList<View>();
		views.add(inflater.inflate(R.layout.firstguide_view01, null));
		views.add(inflater.inflate(R.layout.firstguide_view02, null));
		views.add(inflater.inflate(R.layout.firstguide_view03, null));
		views.add(inflater.inflate(R.layout.firstguide_view04, null));
		dots = new ImageView[] { (ImageView) findViewById(R.id.page0),
				(ImageView) findViewById(R.id.page1),
				(ImageView) findViewById(R.id.page2),
				(ImageView) findViewById(R.id.page3) };

		// Only the last page's picture leaves the guide; the first three pages can only be swiped
		// past.
		views.get(3).findViewById(R.id.last_pic).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				start();
			}
		});

		viewpager = (ViewPager) findViewById(R.id.viewpager);
		viewpager.setAdapter(new GuideAdapter());
		viewpager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setDot(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		// The listener reacts only to page changes, so the indicator for the starting page is set
		// here.
		setDot(0);
	}

	// 当前页的圆点高亮
	private void setDot(int position) {
		// For example, position 2 gives the focused image to dots[2] and the unfocused image to
		// the other three.
		for (int i = 0; i < dots.length; i++) {
			dots[i].setImageResource(i == position ? R.drawable.firstguide_indicator_focused
					: R.drawable.firstguide_indicator_unfocused);
		}
	}

	// 引导结束：记录已引导，与欢迎页无用户时相同进入主界面
	private void start() {
		// commit writes synchronously, so the flag is stored before the activity finishes.
		SharedPreferences sp = getSharedPreferences("firststart", MODE_PRIVATE);
		sp.edit().putBoolean("first", true).commit();
		Intent i = new Intent(FirstGuide.this, MainActivity.class);
		startActivity(i);
		// This is the same checkland key that UserloginActivity sets to "fromwelcome" after a
		// login; on this path it gets "fromother".
		SharedPreferences usersp = getSharedPreferences("userInfo", MODE_PRIVATE);
		usersp.edit().putString("checkland", "fromother").commit();
		finish();
	}

	/**
	 * Serves the prebuilt views by position without creating new ones; instantiateItem attaches
	 * the view and returns that same view as its key, which isViewFromObject matches by identity.
	 */
	class GuideAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Detaches the page the ViewPager releases; the view stays in views, so it can be attached
		 * again when the user swipes back.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position));
			return views.get(position);
		}
	}
}
