/*
 * About page that shows the app version and closes when its button or back layout is tapped. The
 * version label comes from getVersion(). The share icon has its own listener, which opens
 * Qiandao_share with the source tag "qiandao".
 */
package com.valrovo.yeyuzhuan.more;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.home.qiandao.Qiandao_share;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;

/**
 * @Description 更多——关于页面
 */
public class More_about extends Activity implements OnClickListener {

	private Button more_about_btn;
	private LinearLayout backlayout;
	private TextView more_about_version;// 当前版本号
	private ImageView share;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_about);
		SysApplication.getInstance().addActivity(this);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		more_about_btn = (Button) findViewById(R.id.more_about_btn);
		// Both the button and the back layout use this activity's onClick, which only finishes the
		// page.
		more_about_btn.setOnClickListener(this);
		backlayout = (LinearLayout) findViewById(R.id.backlayout);
		backlayout.setOnClickListener(this);
		more_about_version = (TextView) findViewById(R.id.more_about_version);
		// Set once at creation from the package info.
		more_about_version.setText(getVersion());
		share = (ImageView) findViewById(R.id.share);
		share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(More_about.this,
						Qiandao_share.class);
				intent.putExtra("which", "qiandao");// 跳转时传入来源标识
				startActivity(intent);
				// The same slide_left animation is used for both entering and exiting.
				overridePendingTransition(R.anim.slide_left, R.anim.slide_left);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 获取版本号
	 */
	public String getVersion() {
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			// Label resource text plus versionName; for example, versionName "2.1" gives label +
			// "2.1".
			return this.getString(R.string.more_top_about_version) + info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			// If the package lookup throws, the label falls back to "1.0.0".
			return this.getString(R.string.more_top_about_version) + "1.0.0";
		}
	}

	@Override
	public void onClick(View v) {
		// Any view registered with this listener closes the page, whichever it is.
		finish();
	}

}
