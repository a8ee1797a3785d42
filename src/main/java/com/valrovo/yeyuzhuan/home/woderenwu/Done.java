/*
 * Shows the user's finished tasks as one list page inside MyTask_main's pager. MyTask_main posts
 * message 0 to the static handler, which starts runnable on a new thread. The runnable fetches the
 * data with getURLResponse and hands it to JSONAnalysis, which fills the static row arrays and
 * posts 1 (bind the list) or 2 (nothing to show). Every outcome ends by calling
 * MyTask_main.stopload. All state is static and shared by the handler, the worker thread and the
 * activity, so onCreate must have run before message 0 arrives, and onDestroy clears it all.
 */
package com.valrovo.yeyuzhuan.home.woderenwu;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.Constants;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class Done extends Activity {
	private static final boolean output = true;// 是否输出提示信息
	private static ListView home_mytask_detaillist_yiwancheng;
	private static String title[];// 详细列表里标题
	private static String text1[];// 详细列表里文本1
	private static String text2[];// 详细列表里文本2
	private static String activity[], taskid[], softid[];
	private static String data;
	private static String iconurl[];// 下载图标链接
	private static String size[];// 下载大小
	private static String detailurl[];// 详细链接
	private static ThreeRow_adapter adapter;
	private static Done doneActivity;
	/**
	 * Set to true when a row's name is the literal text "null", which the server uses in place of
	 * real rows; it makes JSONAnalysis post message 2 instead of 1.
	 */
	private static boolean had = false;// 是否没有已完成任务
	/**
	 * Becomes true only after getURLResponse reads a whole body without an exception, and only
	 * onDestroy resets it, so runnable parses nothing until one fetch has succeeded.
	 */
	private static boolean cannext = false;
	private static String url;
	private static String account;
	
	/**
	 * Message codes: 0 starts a fetch thread, 1 binds the parsed rows, 2 only stops the spinner, 3
	 * shows the no-network toast and then falls through to 2.
	 */
	static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				new Thread(runnable).start();
			}
			// 显示列表
			else if (msg.what == 1) {
				// Mode 2 is passed to ThreeRow_adapter; iconurl, size and detailurl are never
				// filled in this class, so they go in as null.
				adapter = new ThreeRow_adapter(doneActivity, title, text1,
						text2, iconurl, size, detailurl, activity, taskid,
						softid, 2);
				// The list reference is null after onDestroy, so a late message 1 rebuilds the
				// adapter but binds nothing.
				if (adapter != null && home_mytask_detaillist_yiwancheng != null) {
					home_mytask_detaillist_yiwancheng.setAdapter(adapter);
					// The spinner is stopped only while it is still showing, so the share button
					// stays hidden unless a load was running.
					if (MyTask_main.home_woderenwu_getloading_loadimg
							.getVisibility() == View.VISIBLE) {
						MyTask_main.stopload();
					}

				}
			}
			// 没有已完成任务
			else if (msg.what == 2) {
				if (MyTask_main.home_woderenwu_getloading_loadimg
						.getVisibility() == View.VISIBLE) {
					MyTask_main.stopload();
				}
			} else if (msg.what == 3) {
				Toast.makeText(doneActivity, doneActivity.getResources().getString(R.string.nonettips), Toast.LENGTH_LONG).show();
				handler.sendEmptyMessage(2);
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_mytask_done);
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		home_mytask_detaillist_yiwancheng = (ListView) findViewById(R.id.home_mytask_detaillist_yiwancheng);
		home_mytask_detaillist_yiwancheng.setDividerHeight(0);
		account = getSharedPreferences("userInfo", MODE_PRIVATE)
				.getString("USER_NAME", "");
		doneActivity = this;
		// One blank row per array gives the first adapter (mode 3) a single empty item to draw
		// until real data arrives.
		title = new String[1];
		title[0] = "";
		text1 = new String[1];
		text1[0] = "";
		text2 = new String[1];
		text2[0] = "";
		activity = new String[1];
		activity[0] = "";
		taskid = new String[1];
		taskid[0] = "";
		softid = new String[1];
		softid[0] = "";
		adapter = new ThreeRow_adapter(this, title, text1, text2, iconurl, size,
				detailurl, activity, taskid, softid, 3);
		home_mytask_detaillist_yiwancheng.setAdapter(adapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	static Runnable runnable = new Runnable() {
		public void run() {
			try {
				// account is the stored USER_NAME, or "" when none is saved, so the query then
				// carries an empty username.
				url = "http://api.yeyuzhuan.com/androidAPI.php?action=Main_home_myTaskNote&type=finished"
						+ "&username=" + account + Constants.genal(doneActivity);
				data = getURLResponse(url);
				Constants.export("首页——我的任务——已完成任务——>接口：" + url, output);
				Constants.export("首页——我的任务——已完成任务——>数据：" + data, output);
				// A null body is turned into "" so that JSONAnalysis fails into message 3 instead
				// of a null pointer.
				if (data == null)
					data = "";
				if (cannext)
					JSONAnalysis(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 向网络请求数据，并将请求到的数据返回给调用者。 注意，本函数执行了网络操作，因此不能放在主线程里面执行。 <br>
	 * 例如，在Activity里面不能这么做，因为那会阻塞主线程从而导致用户体验下降。<br>
	 * 这个函数通常被放在另外的线程里面执行，或在 {@link android.os.AsyncTask#doInBackground}
	 * 函数里执行。
	 * 
	 * @param urlString
	 *            请求数据的来源，json或者xml格式的数据所在的网络
	 * @return 返回所请求到的数据
	 * */
	private static String getURLResponse(String urlString) {
		HttpURLConnection conn = null;
		InputStream is = null;
		// Starts empty, so any failure returns "" after message 3 has already been posted.
		String resultData = "";
		try {
			URL url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(true);
			conn.setRequestMethod("GET");
			// Both the connect and the read give up after 30 seconds and end in the catch block.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			// This sends the request; an HTTP error status makes getInputStream throw, which is
			// also reported as message 3.
			int code = conn.getResponseCode();
			Constants.export(code + "", output);
			is = conn.getInputStream();

			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader bufferReader = new BufferedReader(isr);
			String inputLine = "";

			// Each line is put back with a trailing "\n", which the JSON parser skips as
			// whitespace.
			while ((inputLine = bufferReader.readLine()) != null) {
				resultData += inputLine + "\n";
			}
			cannext = true;
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(3);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return resultData;
	}

	protected static void JSONAnalysis(String string) {
		try {
			// Reset before every parse so that an earlier empty result doesn't hide new rows.
			had = false;
			// The top level must be a JSON array; an object, "" or a truncated body throws and
			// posts message 3.
			JSONArray arr = new JSONArray(string);
			// The arrays are sized to the full JSON length, so if the loop breaks on the sentinel,
			// the entries after it stay null.
			title = new String[arr.length()];
			text1 = new String[arr.length()];
			text2 = new String[arr.length()];
			activity = new String[arr.length()];
			taskid = new String[arr.length()];
			softid = new String[arr.length()];
			JSONObject task;
			double gain;
			DecimalFormat df = new DecimalFormat("0.00");
			for (int i = 0; i < arr.length(); i++) {
				task = (JSONObject) arr.get(i);
				title[i] = task.getString("name");
				text1[i] = task.getString("finishtime");
				// gain is shown in units of ten thousand with two decimals, e.g. 15000 / 10000 =
				// 1.5, displayed as "1.50万".
				gain = task.getDouble("gain") / 10000.00;
				text2[i] = df.format(gain) + "万";
				activity[i] = null;
				taskid[i] = null;
				softid[i] = null;

				// Checked after the row is filled, so the sentinel row itself is stored before the
				// loop stops.
				if (task.getString("name").equals("null")) {
					had = true;
					break;
				}

			}
			if (had == false) {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			} else {
				Message message = new Message();
				message.what = 2;
				handler.sendMessage(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(3);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Every static field is cleared so that a later instance starts without the old rows,
		// account or cannext.
		had = false;
		home_mytask_detaillist_yiwancheng = null;
		title = null;// 详细列表里标题
		text1 = null;// 详细列表里文本1
		text2 = null;// 详细列表里文本2
		data = null;
		iconurl = null;// 下载图标链接
		size = null;// 下载大小
		detailurl = null;// 详细链接
		activity = null;
		taskid = null;
		softid = null;
		url = null;
		account = null;
		cannext = false;
	}
}
