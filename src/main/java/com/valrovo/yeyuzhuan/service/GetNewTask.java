/*
 * Works like the my-task refresh, but for the recommend list. Any reply that parses as a JSON
 * array, an empty one included, sets Reflash_tuijian in userInfo; the parsed list is not kept, and
 * a reply that fails to parse changes nothing.
 */
package com.valrovo.yeyuzhuan.service;

import android.content.Context;

import com.valrovo.yeyuzhuan.Constants;

import org.json.JSONArray;

/**
 * 刷新推荐页：获取到推荐任务后置Reflash_tuijian，HomeActivity据此重新加载推荐
 */
public class GetNewTask extends FetchService<Boolean> {

	@Override
	protected String url() {
		return "http://api.service.example/androidAPI.php?action=Main_task_GetSoftwarelist&type=0&os=android&num=&username=" + account
				+ Constants.genal(GetNewTask.this);
	}

	/** 是否取到了推荐任务列表 */
	@Override
	protected Boolean parse(String url, String data) {
		Constants.export("首页——刷新推荐任务——>接口：" + url, output);
		Constants.export("首页——刷新推荐任务——>数据：" + data, output);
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
					.putBoolean("Reflash_tuijian", true).commit();
		}
	}
}
