/*
 * Base for services that fetch once per start. onStartCommand reads USER_NAME into account and
 * runs runnable on a new thread. runnable fetches url(), hands the text to parse and posts the
 * result to handler. handler calls apply on the main thread and then stops the service. Subclasses
 * supply url, parse and apply, and account is set before url() is called.
 */
package com.valrovo.yeyuzhuan.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 刷新服务的公共部分：取账号，在子线程访问接口并解析，再回到主线程应用结果后停止服务
 */
abstract class FetchService<T> extends Service {
	protected final boolean output = true;
	protected String account;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		account = getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("USER_NAME", "");
		new Thread(runnable).start();
		// The system does not restart the service if it is killed before it finishes.
		return START_NOT_STICKY;
	}

	/** 接口地址（含账号） */
	protected abstract String url();

	/** 子线程中：记录并解析接口返回的数据 */
	protected abstract T parse(String url, String data);

	/** 主线程中：应用解析结果 */
	protected abstract void apply(T result);

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			String url = url();
			String data = getURLResponse(url);
			// parse runs on the worker thread, and its result travels to the main thread as the
			// message's obj.
			handler.sendMessage(handler.obtainMessage(0, parse(url, data)));
		}
	};

	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			apply((T) msg.obj);
			stopSelf();
		}
	};

	/**
	 * Unlike UserloginActivity.getURLResponse, this keeps a "\n" after each line and catches
	 * errors instead of throwing. It returns whatever was read, so parse receives an empty string
	 * when the request fails before any line arrives.
	 */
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
