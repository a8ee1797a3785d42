/*
 * Shows a guide dialog for starting the lock screen that a touch outside it closes. When it opens,
 * it reads the ro.miui.ui.version.name system property through getprop. A value of "v5" or "V5"
 * swaps in a different guide image, and any other value keeps the image from the layout.
 */
package com.valrovo.yeyuzhuan.screenlock;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class GuideDialog extends Activity {

	private ImageView screenlock_guide_img;
	private String miuiversion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_guidetostartlock);
		SysApplication.getInstance().addActivity(this);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 锁定竖屏
		this.setFinishOnTouchOutside(true);

		miuiversion = getSystemProperty("ro.miui.ui.version.name");

		init();
	}

	private void init() {
		screenlock_guide_img = (ImageView) findViewById(R.id.screenlock_guide_img);

		if (miuiversion.equals("v6") || miuiversion.equals("V6")) {
			// MIUI V6 使用默认图片
		} else if (miuiversion.equals("v5") || miuiversion.equals("V5")) {
			screenlock_guide_img.setBackgroundResource(R.drawable.screenlock_guidetofloat_miui5);
		}
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Runs the getprop command and returns the first line of its output, or an empty string when
	 * the command cannot be run or read.
	 */
	public String getSystemProperty(String propName) {
		String line;
		BufferedReader input = null;

		try {
			Process p = Runtime.getRuntime().exec("getprop " + propName);
			input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
			line = input.readLine();
			input.close();
		} catch (IOException ex) {
			ex.printStackTrace();
			return "";
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return line;
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
