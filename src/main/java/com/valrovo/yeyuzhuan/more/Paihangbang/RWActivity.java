/*
 * Loads one ranking list over HTTP, turns the JSON array reply into three parallel string arrays
 * (rank, user name, gain) and shows them in the ListView through MyAdapter. onCreate reads the
 * saved user name, builds the request URL and shows a single blank row. The first time the window
 * gains focus, message 0 starts a worker thread that runs getURLResponse and then JSONAnalysis.
 * Those two post message 1 to show the list, mark the user's own rank and stop the loading image
 * in PaiHangBang_main, or message 2 to toast a network error. The arrays are replaced on the
 * worker thread and read on the main thread when message 1 is handled.
 */
package com.valrovo.yeyuzhuan.more.Paihangbang;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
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

public class RWActivity extends Activity {
	private ListView lvList;
	private static final boolean output = true;
	private String url;
	/**
	 * title, text1 and text2 are index-aligned: entry i holds the rank, user name and formatted
	 * gain of row i, and all three always have the same length.
	 */
	private String[] title;
	private String[] text1;
	private String[] text2;
	private String account;
	private String data;
	/**
	 * Set to true by JSONAnalysis when any row has an empty user name; while true, message 1 is
	 * never posted.
	 */
	private boolean had = false;
	/**
	 * Static, so it is shared by every instance; getURLResponse sets it only after a reply has
	 * been read completely, and it gates JSONAnalysis.
	 */
	private static boolean cannext = false;
	private TextView more_paihangbang_paiming2;
	private TextView more_paihangbang_lan3;
	/**
	 * Makes the load start only on the first focus gain of this instance, not each time focus
	 * returns.
	 */
	private boolean visited = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_paihangbang_detail);
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 设置竖屏
		SharedPreferences sp = getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		// Falls back to an empty name when none has been saved.
		account = sp.getString("USER_NAME", "");
		url = "http://api.ranking.example/androidAPI.php?action=main_more_ranking"
				+ "&type=" + "RW" + Constants.genal(this);
		init();
		// One-row placeholder arrays give the list an adapter before any data arrives.
		title = new String[1];
		title[0] = "";
		text1 = new String[1];
		text1[0] = "";
		text2 = new String[1];
		text2[0] = "";
		lvList.setAdapter(new MyAdapter(RWActivity.this, title, text1, text2));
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

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && !visited) {
			Message message = new Message();
			message.what = 0;
			handler.sendMessage(message);
			visited = true;
		}
	}

	// 0: start loading, 1: show the ranking list, 2: network error
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// Network work runs off the main thread; the handler handles messages on the
				// thread whose looper it was bound to when this activity was built.
				new Thread(runnable).start();
			} else if (msg.what == 1) {
				// The last row whose name equals the saved account sets the rank label; if no row
				// matches, the label keeps its earlier text.
				for (int i = 0; i < text1.length; i++) {
					if (account.equals(text1[i])) {
						more_paihangbang_paiming2.setText(title[i]);
					}
				}
				lvList.setAdapter(new MyAdapter(RWActivity.this, title, text1,
						text2));
				if (PaiHangBang_main.more_paihangbang_getloading_loadimg
						.getVisibility() == View.VISIBLE) {
					PaiHangBang_main.stopload();
				}

			} else if (msg.what == 2) {
				// The error toast and stopping the loader happen for a failed request and for an
				// unparsable reply alike.
				Toast.makeText(RWActivity.this, RWActivity.this.getResources().getString(R.string.nonettips),
						Toast.LENGTH_SHORT).show();
				PaiHangBang_main.stopload();
			}
			super.handleMessage(msg);
		}
	};
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			try {
				data = getURLResponse(url);
				Constants.export("更多——排行榜——任务高手——>接口：" + url, output);
				Constants.export("更多——排行榜——任务高手——>数据：" + data, output);

				if (data == null) {
					data = "";
				}
				// When cannext is still false, getURLResponse has already posted message 2, so
				// nothing is parsed.
				if (cannext) {
					JSONAnalysis(data);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public void init() {
		more_paihangbang_paiming2 = (TextView) this
				.findViewById(R.id.more_paihangbang_paiming2);
		more_paihangbang_lan3 = (TextView) this
				.findViewById(R.id.more_paihangbang_lan3);
		more_paihangbang_lan3.setText("金币总数");
		lvList = (ListView) findViewById(R.id.more_paihangbang_lvList);
		lvList.setDividerHeight(0);// 设置分割线高度

	}

	/**
	 * Reads the whole body line by line, adding "\n" after each line. Any exception, including the
	 * IOException that getInputStream throws for an HTTP error status, posts message 2 and returns
	 * "", so null is never returned.
	 */
	private String getURLResponse(String urlString) {
		HttpURLConnection conn = null;
		InputStream is = null;
		String resultData = "";
		try {
			URL url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(true);
			conn.setRequestMethod("GET");
			// Both the connect and the read wait up to 30 seconds.
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);
			int code = conn.getResponseCode();
			Constants.export(code + "", output);
			is = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader bufferReader = new BufferedReader(isr);
			String inputLine = "";
			while ((inputLine = bufferReader.readLine()) != null) {
				resultData += inputLine + "\n";
			}
			cannext = true;
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(2);
			resultData = "";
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

	/**
	 * Rebuilds all three arrays from the array reply. Gain is divided by 10000 and printed with
	 * two decimals plus "万"; for example, 123456 gives 12.3456 and then "12.35万".
	 */
	protected void JSONAnalysis(String jsonString) {
		try {
			JSONArray arr = new JSONArray(jsonString);
			title = new String[arr.length()];
			text1 = new String[arr.length()];
			text2 = new String[arr.length()];
			DecimalFormat df = new DecimalFormat("0.00");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject row = (JSONObject) arr.get(i);
				title[i] = row.getString("rank");
				text1[i] = row.getString("username");
				double gain = row.getDouble("gain") / 10000;
				text2[i] = df.format(gain) + "万";
				// A single empty name anywhere in the reply stops the list from being shown.
				if (row.getString("username").equals("")) {
					had = true;
				}
			}
			if (!had) {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		} catch (Exception e) {
			// Malformed JSON or a row without rank, username or gain ends up here and reports a
			// network error.
			e.printStackTrace();
			handler.sendEmptyMessage(2);
		}

	}

}
