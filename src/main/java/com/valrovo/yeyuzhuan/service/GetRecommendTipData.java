/*
 * Fetches the recommend-tip list and stores it under json in the recommendtip preferences. parse()
 * re-serialises the reply through JSONArray, so only a valid array, possibly empty, reaches
 * storage. Any other reply yields null, and the list stored earlier stays.
 */
package com.valrovo.yeyuzhuan.service;

import android.content.Context;

import com.valrovo.yeyuzhuan.Constants;

import org.json.JSONArray;

/**
 * 获取推荐提示数据：把服务器推荐的软件列表存到recommendtip的json中（RecommendTip读取后一键安装）
 */
public class GetRecommendTipData extends FetchService<String> {

	@Override
	protected String url() {
		return "http://api.taskreward.example/androidAPI.php?action=First_recommendtip&username=" + account
				+ Constants.genal(GetRecommendTipData.this);
	}

	/** 返回推荐软件数组的文本，不是数组时返回null */
	@Override
	protected String parse(String url, String data) {
		Constants.export("推荐提示——获取数据——>接口：" + url, output);
		Constants.export("推荐提示——获取数据——>数据：" + data, output);
		try {
			return new JSONArray(data).toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void apply(String result) {
		// 获取失败时保留原来的推荐数据
		if (result != null) {
			getSharedPreferences("recommendtip", Context.MODE_PRIVATE).edit()
					.putString("json", result).commit();
		}
	}
}
