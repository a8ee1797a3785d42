/*
 * Screen shown when automatic login fails, locked to portrait and not closed by outside touches.
 * Retry sets WelcomeActivity.refresh and closes only this screen. Cancel and the back key set a
 * result whose checknet extra is empty, then call SysApplication exit. over() instead returns
 * checknet "checknet" and just finishes.
 */
package com.valrovo.yeyuzhuan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;

public class AutologinError extends Activity {

	private Button autologinerror_retrybtn, autologinerror_cancelbtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_autologin_error);
		// Registration lets SysApplication exit() reach this activity along with the others it
		// holds.
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setFinishOnTouchOutside(false);
		autologinerror_retrybtn = (Button) findViewById(R.id.autologinerror_retrybtn);
		autologinerror_retrybtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WelcomeActivity.refresh = true;
				AutologinError.this.finish();
			}
		});
		autologinerror_cancelbtn = (Button) findViewById(R.id.autologinerror_cancelbtn);
		autologinerror_cancelbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel sets the result only while WelcomeActivity.wActivity is non-null, whereas
				// the back key sets it unconditionally.
				if (WelcomeActivity.wActivity != null) {
					Intent intent = new Intent();
					intent.setClass(AutologinError.this, WelcomeActivity.class);
					intent.putExtra("checknet", "");
					AutologinError.this.setResult(Activity.RESULT_OK, intent);
				}
				SysApplication.getInstance().exit();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking; each onResume call is paired with onPause below.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Intent intent = new Intent();
			intent.setClass(this, WelcomeActivity.class);
			intent.putExtra("checknet", "");
			this.setResult(Activity.RESULT_OK, intent);

			SysApplication.getInstance().exit();
		}
		return false;
	}

	public void over() {

		Intent intent = new Intent();
		intent.setClass(this, WelcomeActivity.class);
		intent.putExtra("checknet", "checknet");
		this.setResult(Activity.RESULT_OK, intent);
		this.finish();

	}
}
