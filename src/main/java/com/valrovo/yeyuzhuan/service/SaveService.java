/*
 * Keeps itself running. START_STICKY asks the system to recreate the service after its process is
 * killed, and onDestroy starts StartLockService and then this service again, so even a plain stop
 * is undone.
 */
package com.valrovo.yeyuzhuan.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 守护锁屏服务：常驻后台，被系统结束时重新启动StartLockService和自己
 */
public class SaveService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		startService(new Intent(this, StartLockService.class));
		startService(new Intent(this, SaveService.class));
	}
}
