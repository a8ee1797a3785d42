/*
 * Starts GuideDialog and stops at once. FLAG_ACTIVITY_NEW_TASK is required because a service has
 * no task of its own to launch an activity into.
 */
package com.valrovo.yeyuzhuan.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valrovo.yeyuzhuan.screenlock.GuideDialog;

/**
 * MIUI开启锁屏时，在权限设置页之上弹出引导图，提示用户打开“定时弹窗/悬浮窗”权限
 */
public class GuideService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Intent guide = new Intent(this, GuideDialog.class);
		guide.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(guide);
		stopSelf();
		return START_NOT_STICKY;
	}
}
