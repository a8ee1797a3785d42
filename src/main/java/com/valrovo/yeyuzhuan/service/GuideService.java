package com.valrovo.yeyuzhuan.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// PLACEHOLDER: to be replaced by the real class
public class GuideService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
