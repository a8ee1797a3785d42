/*
 * Keeps a list of the activities registered through addActivity, so that exit can finish them all
 * and then kill the process. getInstance returns the instance stored by the constructor.
 */
package com.valrovo.yeyuzhuan.networkcheck;

import java.util.LinkedList;
import java.util.List;

import android.app.Activity;
import android.app.Application;

/**
 * 记录打开的Activity，退出时全部关闭并结束应用
 */
public class SysApplication extends Application {
	/**
	 * Activities stay in this list until exit runs; nothing removes one when it finishes on its
	 * own.
	 */
	private List<Activity> mList = new LinkedList<Activity>();
	private static SysApplication instance;

	public SysApplication() {
		instance = this;
	}

	public synchronized static SysApplication getInstance() {
		if (null == instance) {
			instance = new SysApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		mList.add(activity);
	}

	public void exit() {
		for (Activity activity : mList) {
			if (activity != null) {
				activity.finish();
			}
		}
		mList.clear();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
