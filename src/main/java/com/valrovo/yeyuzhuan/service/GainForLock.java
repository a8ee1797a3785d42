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
 * 锁屏奖励：每天首次解锁满8小时后领取一次，领取后置GAIN为true（LockView读取）
 */
public class GainForLock extends Service {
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
			String url = "http://api.lockscreen.example/androidAPI.php?action=AddCoin&type=lock&username=" + account
					+ Constants.genal(GainForLock.this);
			String data = getURLResponse(url);
			Constants.export("锁屏——领取奖励——>接口：" + url, output);
			Constants.export("锁屏——领取奖励——>数据：" + data, output);
			String submit = "";
			try {
				JSONObject object = (JSONObject) new JSONTokener(data).nextValue();
				submit = object.getString("submit");
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendMessage(handler.obtainMessage(0, submit));
		}
	};

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// 服务器已应答（领取成功或今天已领过）：今天不再领取；联网失败则下次解锁再试
			if (msg.obj.equals("true") || msg.obj.equals("false")) {
				getSharedPreferences("LockScreen_setting", Context.MODE_WORLD_READABLE).edit()
						.putBoolean("GAIN", true).commit();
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
