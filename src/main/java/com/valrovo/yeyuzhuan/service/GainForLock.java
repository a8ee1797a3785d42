/*
 * Claims the lock-screen reward through FetchService: url() builds the request from the account,
 * parse() pulls the submit field out of the JSON reply, and apply() sets GAIN in
 * LockScreen_setting once the server has answered.
 */
package com.valrovo.yeyuzhuan.service;

import android.content.Context;

import com.valrovo.yeyuzhuan.Constants;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 锁屏奖励：每天首次解锁满8小时后领取一次，领取后置GAIN为true（LockView读取）
 */
public class GainForLock extends FetchService<String> {

	@Override
	protected String url() {
		return "http://api.lockscreen.example/androidAPI.php?action=AddCoin&type=lock&username=" + account
				+ Constants.genal(GainForLock.this);
	}

	@Override
	protected String parse(String url, String data) {
		Constants.export("锁屏——领取奖励——>接口：" + url, output);
		Constants.export("锁屏——领取奖励——>数据：" + data, output);
		// The empty string is kept when the reply is not a JSON object or has no submit field, so
		// apply() leaves GAIN unset and the claim is tried again.
		String submit = "";
		try {
			JSONObject object = (JSONObject) new JSONTokener(data).nextValue();
			submit = object.getString("submit");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return submit;
	}

	@Override
	protected void apply(String result) {
		// 服务器已应答（领取成功或今天已领过）：今天不再领取；联网失败则下次解锁再试
		if (result.equals("true") || result.equals("false")) {
			getSharedPreferences("LockScreen_setting", Context.MODE_PRIVATE).edit()
					.putBoolean("GAIN", true).commit();
		}
	}
}
