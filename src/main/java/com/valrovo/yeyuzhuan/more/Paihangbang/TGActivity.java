/*
 * Loads a ranking list over HTTP, parses the JSON array into parallel rank, user name and gain
 * arrays, and shows them in the ListView. All state, the handler and the runnable are static, so
 * the activity instance created most recently supplies the views and the context (tgActivity) that
 * the static code uses. A what=0 message sent to the package-visible handler starts a worker
 * thread that runs getURLResponse and then JSONAnalysis. Those post message 1 to show the list and
 * the user's rank, or message 2 to toast an error; both also stop the loading image in
 * PaiHangBang_main.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class TGActivity extends Activity {
	/**
	 * Static fields are shared by every instance, and each onCreate overwrites them with its own
	 * views and data.
	 */
	private static ListView lvList;
	private static final boolean output = true;
	private static String url;
	private static String[] title;
	private static String[] text1;
	private static String[] text2;
	private static String account;
	private static String data;
	private static boolean had = false;
	/**
	 * Set to true once any request has read a full reply, and never set back to false within this
	 * class.
	 */
	private static boolean cannext = false;
	/**
	 * Context for the adapter and the toast in the static handler; message 1 or 2 arriving before
	 * onCreate has run would use null here.
	 */
	private static TGActivity tgActivity;
	private static TextView more_paihangbang_paiming2;
	private static TextView more_paihangbang_lan3;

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
				+ "&type=" + "TG" + Constants.genal(this);
		tgActivity = this;
		init();
		// One-row placeholder arrays give the list an adapter before the first reply arrives.
		title = new String[1];
		title[0] = "";
		text1 = new String[1];
		text1[0] = "";
		text2 = new String[1];
		text2[0] = "";
		lvList.setAdapter(new MyAdapter(TGActivity.this, title, text1, text2));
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

	// 0: start loading, 1: show the ranking list, 2: network error
	static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// Starts the fetch on a new thread so that the HTTP call stays off the thread that
				// handles messages.
				new Thread(runnable).start();
			} else if (msg.what == 1) {
				// The last row whose name equals the saved account sets the rank label; with no
				// match, the label is left unchanged.
				for (int i = 0; i < text1.length; i++) {
					if (account.equals(text1[i])) {
						more_paihangbang_paiming2.setText(title[i]);
					}
				}
				lvList.setAdapter(new MyAdapter(tgActivity, title, text1,
						text2));
				if (PaiHangBang_main.more_paihangbang_getloading_loadimg
						.getVisibility() == View.VISIBLE) {
					PaiHangBang_main.stopload();
				}
			} else if (msg.what == 2) {
				Toast.makeText(tgActivity, tgActivity.getResources().getString(R.string.nonettips),
						Toast.LENGTH_SHORT).show();
				PaiHangBang_main.stopload();
			}
			super.handleMessage(msg);
		}
	};
	static Runnable runnable = new Runnable() {

		@Override
		public void run() {
			try {
				data = getURLResponse(url);
				Constants.export("更多——排行榜——推广高手——>接口：" + url, output);
				Constants.export("更多——排行榜——推广高手——>数据：" + data, output);

				if (data == null) {
					data = "";
				}
				// A failed request has already posted message 2 from getURLResponse, but cannext
				// stays true from an earlier success, so an empty reply can still reach
				// JSONAnalysis and fail there.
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
		more_paihangbang_lan3.setText("推广人数");
		lvList = (ListView) findViewById(R.id.more_paihangbang_lvList);
		lvList.setDividerHeight(0);// 设置分割线高度

	}

	/**
	 * Reads the whole body, adding "\n" after each line. Any exception, including an HTTP error
	 * status raised by getInputStream, posts message 2 and returns "".
	 */
	private static String getURLResponse(String urlString) {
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
	 * Replaces the three arrays with the reply's rows, keeping gain as the server's text without
	 * reformatting.
	 */
	protected static void JSONAnalysis(String jsonString) {
		try {
			JSONArray arr = new JSONArray(jsonString);
			had = false;// 每次解析重新检查空用户名
			title = new String[arr.length()];
			text1 = new String[arr.length()];
			text2 = new String[arr.length()];
			for (int i = 0; i < arr.length(); i++) {
				JSONObject row = (JSONObject) arr.get(i);
				title[i] = row.getString("rank");
				text1[i] = row.getString("username");
				text2[i] = row.getString("gain");
				if (row.getString("username").equals("")) {
					had = true;
				}
			}
			if (!had) {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			} else {
				if (PaiHangBang_main.more_paihangbang_getloading_loadimg
						.getVisibility() == View.VISIBLE) {
					PaiHangBang_main.stopload();
				}

			}
		} catch (Exception e) {
			// Malformed JSON, including an empty reply, or a row missing a key, is reported as a
			// network error.
			e.printStackTrace();
			handler.sendEmptyMessage(2);
		}
	}

}
