/*
 * Shows a confirmation dialog that turns on the app's lock screen, with an extra permission step
 * on MIUI devices. onCreate sizes the dialog, reads the MIUI version through getSystemProperty and
 * lets init choose the flow. The flags suretosure and tofloat carry the current step between
 * onClick and onResume. On MIUI the first confirm opens the permission page and starts
 * GuideService, and the confirm after returning saves the OPEN flag, starts StartLockService or
 * disables the keyguard, and finishes; elsewhere a single confirm does all of this.
 */
package com.valrovo.yeyuzhuan.screenlock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;
import com.valrovo.yeyuzhuan.service.GuideService;
import com.valrovo.yeyuzhuan.service.StartLockService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class StartLockChoose extends Activity implements View.OnClickListener {

	public Button home_noticetlock_surestart;
	public Button home_noticetlock_canclestart;
	public LinearLayout tip, opentip;
	public String miuiversion;
	public boolean tofloat = false;// 是否已经打开了弹窗悬浮窗的设置窗口
	public boolean suretosure = false;// 是否需要点击两次按钮，用于小米弹窗设置
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_startlockset);
		// 加入SysApplication管理类
		SysApplication.getInstance().addActivity(this);
		// 设置为竖屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setFinishOnTouchOutside( false);// 点击dialog外部不消失
		
		// 获取当前屏幕宽度高度
		@SuppressWarnings("deprecation")
		int DisplayWidth = getWindowManager().getDefaultDisplay().getWidth();
		@SuppressWarnings("deprecation")
		int DisplayHeight = getWindowManager().getDefaultDisplay().getHeight();
		
		// 将dialog的尺寸按比例进行适配，参考值为 1280  720 分辨率
		int skinwidth = (int) (DisplayWidth * 1300f / 1280);
		int skinheight = (int) (DisplayHeight * 270f / 720);
		// 根据调整后的宽度高度值设置尺寸
		RelativeLayout landLayout = (RelativeLayout) findViewById(R.id.landLayout);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(skinwidth, skinheight);
		landLayout.setLayoutParams(layoutParams);

		// 获取MIUI版本号
		miuiversion = getSystemProperty("ro.miui.ui.version.name");
		// init must run after miuiversion is set, because it compares against that value.
		init();

	}

	/**
	 * 主页布局初始化
	 */
	private void init() {
		// 判断版本号，如果是其它系统则可以直接跳至下一步
		tip = (LinearLayout) findViewById(R.id.tip);
		opentip = (LinearLayout) findViewById(R.id.opentip);
		// Any value other than "" and the literal string "null" counts as MIUI, so suretosure
		// stays false and the first confirm starts the permission step instead of enabling the
		// lock.
		if (!miuiversion.equals("") && !miuiversion.equals("null")) {
			tip.setVisibility(View.GONE);
			opentip.setVisibility(View.VISIBLE);
			suretosure = false;
			tofloat = false;
		} else {
			// 提示用户打开定时图片锁屏的权限
			tip.setVisibility(View.VISIBLE);
			opentip.setVisibility(View.GONE);
			// No permission step is needed here, so the first confirm enables the lock directly.
			suretosure = true;
		}

		// 设置确定按钮监听器
		home_noticetlock_surestart = (Button) findViewById(R.id.home_noticetlock_surestart);
		home_noticetlock_surestart.setOnClickListener(this);
		home_noticetlock_canclestart = (Button) findViewById(R.id.home_noticetlock_canclestart);
		home_noticetlock_canclestart.setOnClickListener(this);

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		// 如果是miui版本，那么这里再判断下，时候已经跳转到授权的位置，如果已经返回来则进行提示
		if (suretosure) {
			tip.setVisibility(View.VISIBLE);
			opentip.setVisibility(View.GONE);
			home_noticetlock_surestart.setText(getResources().getString(
					R.string.confirm));
		} else {
			if (tofloat) {
				home_noticetlock_surestart.setText(getResources().getString(
						R.string.confirm));

			} else {
				home_noticetlock_surestart.setText(getResources().getString(
						R.string.gotostart));
			}
		}
	}

	/**
	 * Runs the getprop command and returns the first line of its output, or null from readLine if
	 * it prints nothing; an IOException while starting or reading gives "" instead.
	 */
	public String getSystemProperty(String propName) {
		String line;
		BufferedReader input = null;
		try {
			Process p = Runtime.getRuntime().exec("getprop " + propName);
			input = new BufferedReader(new InputStreamReader(p.getInputStream()),
					1024);
			line = input.readLine();
			input.close();
		} catch (IOException ex) {
			Log.e("yeyuzhuan", "Unable to read sysprop " + propName, ex);
			return "";
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					Log.e("yeyuzhuan", "Exception while closing InputStream", e);
				}
			}
		}
		return line;
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home_noticetlock_surestart:

			// True either on a non-MIUI device or on MIUI after the user has already been sent to
			// the permission page.
			if (suretosure) {

				// 如果需要进行两次点击确定按钮的，在第二次点击确定按钮时才打开滑动锁屏开关

				// 设置锁屏权限
				// 保存到SharedPreferences
				SharedPreferences.Editor editor = getSharedPreferences(
						"LockScreen_setting", Context.MODE_PRIVATE)
						.edit();
				// Writes OPEN=true into the private LockScreen_setting preferences; commit writes
				// synchronously, before the toast and finish.
				editor.putBoolean("OPEN", true);
				editor.commit();

				// 提示锁屏设置已经打开
				Toast toast = Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.home_startlock_confirm),
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				// 解除系统锁屏
				if (StartLockService.mKeyguardLock == null) {
					// 锁屏服务尚未运行：启动它，由它解除系统锁屏
					startService(new Intent(this, StartLockService.class));
				} else {
					StartLockService.mKeyguardLock.disableKeyguard();
				}
				// 关闭当前页面
				finish();

			} else {

				// This branch sets suretosure to true, so the next tap on the same button takes
				// the enabling branch above.
				if (!tofloat) {
					//引导主页悬浮窗
					openMiuiPermissionActivity(miuiversion, this);
					// 点击确认启动之后，标志需要多点击一次确定
					suretosure = true;
					// 在启动miui样式的弹窗设置时，需要悬浮窗提示用户去点击“定时弹窗设置”，这样才能在启动弹框后弹出小米样式的开关窗
					Intent intent = new Intent(StartLockChoose.this, GuideService.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startService(intent);
					// 标记已经弹出了浮动窗了
					tofloat = true;
					// 将需要点击两次确定的标志位改为true，这样用户进入页面后就能直接跳转过去了
					suretosure = true;
				}
			}
			break;
		// Cancel closes the dialog without touching preferences or services.
		case R.id.home_noticetlock_canclestart:
			finish();
			break;
		default:
			break;
		}

	}

	/**
	 * V5 or v5 opens the system app-details screen for the fixed package name. V6 or v6 opens the
	 * MIUI security center permission editor for this package, but only when an activity resolves
	 * the intent and the context is an Activity. Any other version opens nothing.
	 */
	public void openMiuiPermissionActivity(String miuiversion, Context context) {
		if (miuiversion.equals("V5") || miuiversion.equals("v5")) {
			// 调用原生授权页面
			Uri packageURI = Uri.parse("package:com.valrovo.yeyuzhuan");
			Intent intent = new Intent(
					"android.settings.APPLICATION_DETAILS_SETTINGS", packageURI);
			startActivity(intent);
		} else if (miuiversion.equals("V6") || miuiversion.equals("v6")) {
			Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
			localIntent.setClassName("com.miui.securitycenter",
					"com.miui.permcenter.permissions.AppPermissionsEditorActivity");
			localIntent.putExtra("extra_pkgname", context.getPackageName());
			if (isIntentAvailable(context, localIntent)) {
				if (context instanceof Activity) {
					Activity activity = (Activity) context;
					activity.startActivity(localIntent);
				}

			}
		}
	}

	/**
	 * Returns false for a null intent; otherwise true when the package manager finds at least one
	 * activity that can handle it.
	 */
	public boolean isIntentAvailable(Context context, Intent intent) {
		if (intent == null) {
			return false;
		}
		return context.getPackageManager()
				.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES).size() > 0;
	}

}
