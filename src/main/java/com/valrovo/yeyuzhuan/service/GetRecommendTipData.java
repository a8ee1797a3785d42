package com.valrovo.yeyuzhuan.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.valrovo.yeyuzhuan.Constants;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

/**
 * 获取推荐提示数据：把服务器推荐的软件列表存到recommendtip的json中（RecommendTip读取后一键安装）
 */
public class GetRecommendTipData extends Service {
	private final boolean output = true;
	private String account;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		account = getSharedPreferences("userInfo", Context.MODE_WORLD_READABLE).getString("USER_NAME", "");
		new Thread(runnable).start();
		return START_NOT_STICKY;
	}

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			String url = "http://api.taskreward.example/androidAPI.php?action=First_recommendtip&username=" + account
					+ Constants.genal(GetRecommendTipData.this);
			String data = getURLResponse(url);
			Constants.export("推荐提示——获取数据——>接口：" + url, output);
			Constants.export("推荐提示——获取数据——>数据：" + data, output);
			handler.sendMessage(handler.obtainMessage(0, JSONAnalysis(data)));
		}
	};

	/** 返回推荐软件数组的文本，不是数组时返回null */
	protected String JSONAnalysis(String data) {
		try {
			return new JSONArray(data).toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// 获取失败时保留原来的推荐数据
			if (msg.obj != null) {
				getSharedPreferences("recommendtip", Context.MODE_WORLD_READABLE).edit()
						.putString("json", (String) msg.obj).commit();
			}
			stopSelf();
		}
	};

	private String getURLResponse(String urlString) {
		HttpURLConnection conn = null;
		String resultData = "";
		try {
			conn = (HttpURLConnection) new URL(urlString).openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			InputStream is = conn.getInputStream();
			BufferedReader bufferReader = new BufferedReader(new InputStreamReader(is));
			String inputLine;
			while ((inputLine = bufferReader.readLine()) != null) {
				resultData += inputLine + "\n";
			}
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return resultData;
	}
}
