/*
 * Dialog-style screen reporting that there is no network. It shows the optional "tips" extra and
 * cannot be dismissed by touching outside. Its button and the back key set RESULT_OK with an empty
 * "checknet" extra and then call SysApplication.exit(). over(), reached through the static
 * noNetActivity reference, instead returns "checknet" set to "checknet" and only finishes this
 * screen.
 */
package com.valrovo.yeyuzhuan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;

public class NoNetActivity extends Activity { 

	/**
	 * Holds the most recently created instance so other code can call over() on it.
	 */
	public static NoNetActivity noNetActivity;
	TextView nonet_text;
	Button nonet_btn;
	String gettips = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_no_net);
		
		SysApplication.getInstance().addActivity(this);    
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 强制竖屏
		noNetActivity = this;
		this.setFinishOnTouchOutside(false);
		gettips = super.getIntent().getStringExtra("tips");

		nonet_text = (TextView) findViewById(R.id.nonet_text);
		// The layout's own text stays unless the extra is non-null, non-empty and not the literal
		// "null".
		if (gettips != null && !gettips.equals("") && !gettips.equals("null")) {
			nonet_text.setText(gettips);
		}
		nonet_btn = (Button) findViewById(R.id.nonet_btn);
		nonet_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The result is set only when WelcomeActivity.wActivity exists, but exit runs
				// either way.
				if(WelcomeActivity.wActivity!=null){
					Intent intent = new Intent();
					intent.setClass(NoNetActivity.this, WelcomeActivity.class);
					intent.putExtra("checknet", "");
					NoNetActivity.this.setResult(Activity.RESULT_OK, intent);
				}
				
				SysApplication.getInstance().exit();
			}
		});
		
	}

	@Override
	public void onResume() {
		super.onResume();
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

	/**
	 * The non-empty "checknet" value sets this path apart from the button and back-key paths,
	 * which send an empty one.
	 */
	public void over() {
		Intent intent = new Intent();
		intent.setClass(this, WelcomeActivity.class);
		intent.putExtra("checknet", "checknet");
		this.setResult(Activity.RESULT_OK, intent);
		noNetActivity.finish();
	}
}
