/*
 * Shows a confirmation dialog, sized relative to the screen, for turning the screen lock off.
 * Confirming stores OPEN=false in the LockScreen_setting preferences and shows a centred toast. It
 * then re-enables the system keyguard when StartLockService holds a keyguard lock, stops that
 * service and closes. Cancelling only closes the dialog.
 */
package com.valrovo.yeyuzhuan.screenlock;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;
import com.valrovo.yeyuzhuan.service.StartLockService;

public class CloseLockChoose extends Activity implements View.OnClickListener{

	public Button closelock__surebtn, closelock__canclebtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_closelockset);
		SysApplication.getInstance().addActivity(this);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 锁定竖屏 
		// Touching outside does not dismiss it, so only the two buttons end the dialog.
		this.setFinishOnTouchOutside(false);
		
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		// The box scales from a 1280×720 reference: on a 720×1280 portrait screen, width is
		// 720*1300/1280 = 731 and height is 1280*270/720 = 480.
		int rateWidth = (int) (1300f * screenWidth / 1280f);
		int rateHeight = (int) (270f * screenHeight / 720f);

		RelativeLayout landLayout = (RelativeLayout) this.findViewById(R.id.landLayout);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(rateWidth,rateHeight);
		landLayout.setLayoutParams(layoutParams);
		
		init();
	}
	
	private void init(){
		closelock__surebtn = (Button) findViewById(R.id.closelock__surebtn);
		closelock__surebtn.setOnClickListener(this);
		closelock__canclebtn = (Button) findViewById(R.id.closelock__canclebtn);
		closelock__canclebtn.setOnClickListener(this);
	}
	
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.closelock__surebtn:
			// commit writes the flag synchronously, before the keyguard and service steps below
			// run.
			getSharedPreferences("LockScreen_setting", MODE_PRIVATE).edit().putBoolean("OPEN", false).commit();
			Toast toast=Toast.makeText(getApplicationContext(),getResources().getString(R.string.home_closelock_confirm), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			if (StartLockService.mKeyguardLock != null) {// 锁屏服务在本进程运行过才解除过系统锁屏
				StartLockService.mKeyguardLock.reenableKeyguard();
			}
			
			Intent intent = new Intent(CloseLockChoose.this,StartLockService.class);
			CloseLockChoose.this.stopService(intent);
			
			CloseLockChoose.this.finish();
			break;
		case R.id.closelock__canclebtn:
			CloseLockChoose.this.finish();
			break;
		default:
			break;
		}
	}

}
