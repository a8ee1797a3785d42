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
 * 刷新推荐页：获取到推荐任务后置Reflash_tuijian，HomeActivity据此重新加载推荐
 */
public class GetNewTask extends Service {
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
			String url = "http://api.service.example/androidAPI.php?action=Main_task_GetSoftwarelist&type=0&os=android&num=&username=" + account
					+ Constants.genal(GetNewTask.this);
			String data = getURLResponse(url);
			Constants.export("首页——刷新推荐任务——>接口：" + url, output);
			Constants.export("首页——刷新推荐任务——>数据：" + data, output);
			handler.sendMessage(handler.obtainMessage(0, JSONAnalysis(data)));
		}
	};

	/** 是否取到了推荐任务列表 */
	protected Boolean JSONAnalysis(String data) {
		try {
			new JSONArray(data);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if ((Boolean) msg.obj) {
				getSharedPreferences("userInfo", Context.MODE_WORLD_READABLE).edit()
						.putBoolean("Reflash_tuijian", true).commit();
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
