/*
 * Retries reward requests that were queued earlier. On each start, a worker thread takes the
 * SaveToGainlate class lock, reads every non-empty line of the queue file and then deletes the
 * file. Only after that, outside the lock, is each URL requested; any URL that fails is appended
 * again through SaveToGainlate.
 */
package com.valrovo.yeyuzhuan.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valrovo.yeyuzhuan.Constants;
import com.valrovo.yeyuzhuan.task.tuijian.myappinfo.SaveToGainlate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * 断点查询挂起未领取的：发送SaveToGainlate保存的奖励地址，发送成功的删除
 */
public class GainAfterOnback extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendAll();
				// stopSelf(startId) stops the service only if no newer start has arrived, so a
				// later start keeps it alive for that start's own pass.
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}

	// 取出文件中的地址后删除文件，再逐个发送；发送失败的重新存入（网络请求时不占用文件锁）
	private void sendAll() {
		ArrayList<String> urls = new ArrayList<String>();
		synchronized (SaveToGainlate.class) {
			File file = new File(getFilesDir(), SaveToGainlate.FILENAME);
			if (!file.exists()) {
				return;
			}
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						new FileInputStream(file), "UTF-8"));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						if (line.length() > 0) {
							urls.add(line);
						}
					}
				} finally {
					reader.close();
				}
				// URLs that fail below are written into a fresh file, so they wait for a later
				// start instead of being retried in this same pass.
				file.delete();
			} catch (Exception e) {
				e.printStackTrace();
				// A read error leaves the file in place, and nothing is sent this time.
				return;
			}
		}
		SaveToGainlate savedata = new SaveToGainlate();
		for (String url : urls) {
			if (!send(url)) {
				try {
					savedata.CreateText(this, url);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 服务器正常应答即为已发送
	private boolean send(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			int code = conn.getResponseCode();
			Constants.export("领取奖励——>接口：" + url + " " + code, true);
			// Any answer other than HTTP 200, including a 30 s timeout or an exception, causes the
			// caller to queue the URL again.
			return code == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
