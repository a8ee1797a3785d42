/*
 * Refreshes the flag for the my-task page. A reply counts as usable when it parses as a JSON
 * array, even an empty one, and only then is updatemytask set to true in userInfo; the array
 * itself is thrown away.
 */
package com.valrovo.yeyuzhuan.service;

import android.content.Context;

import com.valrovo.yeyuzhuan.Constants;

import org.json.JSONArray;

/**
 * 刷新我的任务页：获取到我的任务后置updatemytask，MyTask_main据此重新加载
 */
public class GetMyTask extends FetchService<Boolean> {

	@Override
	protected String url() {
		return "http://api.tasks.example/androidAPI.php?action=Main_home_myTaskNote&type=notfinish&username=" + account
				+ Constants.genal(GetMyTask.this);
	}

	/** 是否取到了我的任务列表 */
	@Override
	protected Boolean parse(String url, String data) {
		Constants.export("首页——刷新我的任务——>接口：" + url, output);
		Constants.export("首页——刷新我的任务——>数据：" + data, output);
		try {
			new JSONArray(data);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void apply(Boolean result) {
		if (result) {
			getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
					.putBoolean("updatemytask", true).commit();
		}
	}
}
