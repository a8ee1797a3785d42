/*
 * Builds the app's bottom-tab shell: an ActivityGroup whose TabHost runs five screens as child
 * activities, each with an indicator inflated from tab_item. onCreate adds itself to the app's
 * activity list, locks portrait, and registers a connectivity receiver that onDestroy unregisters,
 * then builds the tabs. The TabHost is published in a static field so child screens can switch
 * tabs, as the more screen's back key does.
 */
package com.valrovo.yeyuzhuan;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.valrovo.yeyuzhuan.networkcheck.NetworkConnectReceiver;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main page hosting five tabs: home, task, exchange, self center and more.
 */
public class MainActivity extends ActivityGroup
{
	/**
	 * Static so child screens reach the host without a reference; it is null until addtabhost
	 * runs, then holds the last built TabHost.
	 */
	public static TabHost mTabHost = null;
	/**
	 * True for 2000 ms after a first exitBy2Click call; a second call in that window ends the
	 * process.
	 */
	private static boolean isExit = false;
	private MainActivity mContex = MainActivity.this;
	private String TAB1 = "首页", TAB2 = "任务", TAB3 = "兑换", TAB4 = "个人中心",
			TAB5 = "更多";
	/**
	 * Tab indicators in creation order, so index 0 is the home tab.
	 */
	private List<LinearLayout> menuItemList;
	/**
	 * Created with the activity so the same instance is registered in onCreate and unregistered in
	 * onDestroy.
	 */
	private BroadcastReceiver networkBroadcast = new NetworkConnectReceiver();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		registerNetworkReceiver();// register NetworkBroadcast
		getLocalActivityManager().getCurrentActivity();
		addtabhost();
	}

	/**
	 * register NetworkBroadcast
	 */
	private void registerNetworkReceiver()
	{
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkBroadcast, filter);
	}

	/**
	 * unRegister NetworkBroadcast
	 */
	private void unRegisterNetworkReceiver()
	{
		unregisterReceiver(networkBroadcast);
	}

	/**
	 * init menuitem
	 */
	public View getMenuItem(int imgID, int textColor, String text)
	{
		LinearLayout ll = (LinearLayout) LayoutInflater.from(mContex).inflate(
				R.layout.tab_item, null);
		ImageView imgView = (ImageView) ll.findViewById(R.id.icon);
		imgView.setBackgroundResource(imgID);
		TextView textView = (TextView) ll.findViewById(R.id.name);
		textView.setText(text);
		// Needs menuItemList, which addtabhost creates, so calling this earlier throws a
		// NullPointerException.
		menuItemList.add(ll);
		return ll;
	}

	/**
	 * add menu
	 */
	public void addtabhost()
	{
		menuItemList = new ArrayList<LinearLayout>();
		TabSpec ts;
		mTabHost = (TabHost) findViewById(R.id.tabhost);
		mTabHost.setup();
		// Hands over this group's LocalActivityManager; without it, adding a tab whose content is
		// an Intent throws IllegalStateException.
		mTabHost.setup(this.getLocalActivityManager());
		// 首页

		ts = mTabHost.newTabSpec("tab1");
		ts.setIndicator(getMenuItem(R.drawable.main_home_ispressed,
				R.drawable.main_hometext_ispress, TAB1));
		ts.setContent(new Intent(this, HomeActivity.class));
		mTabHost.addTab(ts);
		// 任务
		ts = mTabHost.newTabSpec("tab2");
		ts.setIndicator(getMenuItem(R.drawable.main_task_ispressed,
				R.drawable.main_hometext_ispress, TAB2));
		ts.setContent(new Intent(this, TaskActivity.class));
		mTabHost.addTab(ts);
		// 兑换
		ts = mTabHost.newTabSpec("tab3");
		ts.setIndicator(getMenuItem(R.drawable.main_exchange_ispressed,
				R.drawable.main_hometext_ispress, TAB3));
		ts.setContent(new Intent(this, ExchangeActivity.class));
		mTabHost.addTab(ts);
		// 个人中心
		ts = mTabHost.newTabSpec("tab4");
		ts.setIndicator(getMenuItem(R.drawable.main_myself_ispressed,
				R.drawable.main_hometext_ispress, TAB4));
		ts.setContent(new Intent(this, MyselfActivity.class));
		mTabHost.addTab(ts);
		// 更多

		ts = mTabHost.newTabSpec("tab5");
		ts.setIndicator(getMenuItem(R.drawable.main_more_ispressed,
				R.drawable.main_hometext_ispress, TAB5));
		ts.setContent(new Intent(this, MoreActivity.class));
		mTabHost.addTab(ts);
		// Opens on the home tab ("tab1", index 0), the tab every tab's back key returns to.
		mTabHost.setCurrentTab(0);
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabId)
			{
				// A tab first shown after the window has focus gets no focus change of its own
				// (exchange: balance, login), so pass the window's focus on to it.
				if (hasWindowFocus())
				{
					getLocalActivityManager().getCurrentActivity().onWindowFocusChanged(true);
				}
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		// Balances the registerReceiver call in onCreate.
		unRegisterNetworkReceiver();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Reports every key as unhandled by this activity.
		return false;

	}

	private void exitBy2Click()
	{
		// The first call sets isExit and schedules a TimerTask that clears it on the timer's
		// thread after 2000 ms; a second call while it is true finishes and calls System.exit(0).
		Timer tExit;
		if (!isExit)
		{
			isExit = true;
			tExit = new Timer();
			tExit.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					isExit = false;
				}
			}, 2000);
		} else
		{
			finish();
			System.exit(0);
		}
	}
}
