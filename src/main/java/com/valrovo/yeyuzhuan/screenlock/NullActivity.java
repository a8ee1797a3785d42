/*
 * A blank portrait activity that publishes itself in a static field while alive, so the lock view
 * can finish it on unlock.
 */
package com.valrovo.yeyuzhuan.screenlock;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;

import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;

public class NullActivity extends Activity{
	static NullActivity nullActivity;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_null);
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		nullActivity = this;
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
    }
	@Override
	protected void onDestroy() {
		super.onDestroy();
		nullActivity = null;
	}
	/**
	 * Returns false without calling the superclass, so no key is consumed here and Activity's own
	 * onKeyDown handling is skipped.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
	
}
