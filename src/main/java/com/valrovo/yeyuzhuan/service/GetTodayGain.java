/*
 * Fetches today's earnings and keeps them as text under TodayGain in LockScreen_setting. parse()
 * reads todayGain from a JSON object reply, and a numeric value comes back as its text, e.g. 1.5
 * becomes "1.5". A reply that is not an object, lacks the key or is bad JSON gives null, and the
 * last stored value is then kept.
 */
package com.valrovo.yeyuzhuan.service;

import android.content.Context;

import com.valrovo.yeyuzhuan.Constants;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 获取今日已赚：存到LockScreen_setting的TodayGain，锁屏在8、12、17、22点显示
 */
public class GetTodayGain extends FetchService<String> {

	@Override
	protected String url() {
		return "http://api.appserver.example/androidAPI.php?action=Main_myself_ALLtasknote&type=todaygain&username=" + account
				+ Constants.genal(GetTodayGain.this);
	}

	/** 今日已赚，解析失败返回null */
	@Override
	protected String parse(String url, String data) {
		Constants.export("锁屏——今日已赚——>接口：" + url, output);
		Constants.export("锁屏——今日已赚——>数据：" + data, output);
		try {
			JSONObject object = (JSONObject) new JSONTokener(data).nextValue();
			return object.getString("todayGain");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void apply(String result) {
		if (result != null) {
			getSharedPreferences("LockScreen_setting", Context.MODE_PRIVATE).edit()
					.putString("TodayGain", result).commit();
		}
	}
}
