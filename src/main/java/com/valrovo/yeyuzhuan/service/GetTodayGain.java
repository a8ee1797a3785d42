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

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 获取今日已赚：存到LockScreen_setting的TodayGain，锁屏在8、12、17、22点显示
 */
public class GetTodayGain extends Service {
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
			String url = "http://api.appserver.example/androidAPI.php?action=Main_myself_ALLtasknote&type=todaygain&username=" + account
					+ Constants.genal(GetTodayGain.this);
			String data = getURLResponse(url);
			Constants.export("锁屏——今日已赚——>接口：" + url, output);
			Constants.export("锁屏——今日已赚——>数据：" + data, output);
			handler.sendMessage(handler.obtainMessage(0, JSONAnalysis(data)));
		}
	};

	/** 今日已赚，解析失败返回null */
	protected String JSONAnalysis(String data) {
		try {
			JSONObject object = (JSONObject) new JSONTokener(data).nextValue();
			return object.getString("todayGain");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.obj != null) {
				getSharedPreferences("LockScreen_setting", Context.MODE_WORLD_READABLE).edit()
						.putString("TodayGain", (String) msg.obj).commit();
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
