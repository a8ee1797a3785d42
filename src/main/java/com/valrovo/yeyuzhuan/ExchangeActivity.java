/*
 * Shows the user's exchangeable coin total and a paged list of exchange records, and opens the
 * exchange-choice and record screens. Lifecycle callbacks post numbered messages to the handler.
 * Codes 0 and 3 start background threads that fetch JSON over HTTP GET and parse it. Those threads
 * post codes 1, 2, 4 or 5 back, so every view change happens on the main thread. The threads and
 * the handler share the flags needload, connected and nomoredata, the page counter and four
 * parallel record lists. onResume resets page and lists before asking for records, and scrolling
 * near the end asks for the next page.
 */
package com.valrovo.yeyuzhuan;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.exchange.CurrentnoteAdapter;
import com.valrovo.yeyuzhuan.exchange.ItemChooseActivity;
import com.valrovo.yeyuzhuan.myself.Myself_main;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements OnScrollListener so the list's scroll position can trigger loading of further record
 * pages.
 */
public class ExchangeActivity extends Activity implements OnScrollListener {

	private TextView jinbi, duihuanjilu;
	private LinearLayout exchange_caifutong, exchange_zhifubao;
	private ListView exchange_currentnote;
	private TextView exchange_nodatatip;
	private SharedPreferences sp;

	/**
	 * Set after the first focus gain, so code 6 is posted at most once per activity instance.
	 */
	private boolean visited = false;// 避免多次弹出登录框
	private String from = "";// 用于判断是否是从欢迎页跳转过来的
	private CurrentnoteAdapter adapter_currentnote;// listview的adapter对象
	private int visibleLastIndex = 0;// 可见item的最后索引
	/**
	 * Set true in onScroll when a further page is requested. It is cleared when that page is shown
	 * or when its parse fails.
	 */
	private boolean connected = false;// 是否正在联网，如果正在联网，不重复请求
	/**
	 * Set true in NOTE_JSONAnalysis on an end-of-data record, and it stops onScroll from
	 * requesting more pages.
	 */
	private boolean nomoredata = false;
	// 数据集
	private ArrayList<String> username = null;
	/**
	 * These four lists run in parallel: index i of each belongs to the same record. datainit
	 * replaces all four together.
	 */
	private ArrayList<String> type = null;
	private ArrayList<String> amount = null;
	private ArrayList<String> time = null;

	/**
	 * One-based page number sent with the records request.
	 */
	private int page = 1;

	// 数据
	private String NOTEresult = "";// 全部兑换记录
	
	private String coin;// 金币

	private String COINresult = "";// 汇总数据

	/**
	 * Gates the summary request. It is cleared after success (code 2) or failure (code 1), and set
	 * again by onPause and by a successful login.
	 */
	private boolean needload = true;

	/**
	 * Codes: 0 starts the summary thread, 1 shows the network error, 2 shows the coin text and
	 * caches it under COIN, 3 starts the records thread, 4 binds or refreshes the adapter, 5 shows
	 * the empty tip, 6 opens login.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				new Thread(runnable).start();
			} else if (msg.what == 1) {
				// 联网或解析失败
				Toast.makeText(ExchangeActivity.this, getResources().getString(R.string.nonettips), Toast.LENGTH_SHORT).show();
				needload = false;
			} else if (msg.what == 2) {
				// 可兑金币
				jinbi.setText(coin);
				needload = false;// 不再访问汇总接口
				SharedPreferences.Editor sp_edt = sp.edit();
				sp_edt.putString("COIN", coin);
				sp_edt.commit();
			} else if (msg.what == 3) {
				new Thread(getnotedata_runnable).start();
			} else if (msg.what == 4) {
				// The first batch creates the adapter. Later batches hand the grown lists to
				// refresh and clear connected, so scrolling can request the next page.
				if (adapter_currentnote == null) {
					adapter_currentnote = new CurrentnoteAdapter(
							ExchangeActivity.this, username, type, amount, time);
					exchange_currentnote.setAdapter(adapter_currentnote);
				} else {
					adapter_currentnote.refresh(ExchangeActivity.this,
							username, type, amount, time);
					connected = false;
				}

			} else if (msg.what == 5) {
				// 暂无数据
				exchange_currentnote.setVisibility(View.GONE);
				exchange_nodatatip.setVisibility(View.VISIBLE);
			} else if (msg.what == 6) {
				// 弹登录框
				if (!from.equals("fromwelcome")) {

					Intent intent = new Intent(ExchangeActivity.this,
							UserloginActivity.class);
					intent.putExtra("landerror", "landerror");
					startActivityForResult(intent, 0);// 请求码为0，登录成功后需更新数据
				}
			}
			super.handleMessage(msg);
		}
	};
	// 汇总数据
	Runnable runnable = new Runnable() {
		String url = "";

		@Override
		public void run() {
			try {
				// When needload is false the thread does nothing, so repeated focus gains don't
				// refetch the summary.
				if (needload) {
					url = "http://api.appserver.example/androidAPI.php?action=User_Login&username="
							+ account
							+ "&password="
							+ password
							+ Constants.genal(ExchangeActivity.this);

					COINresult = getURLResponse(url);// 汇总数据

					// 日志中不输出密码
					Constants.export("兑换——可兑金币——>接口："
							+ url.replace("&password=" + password, "&password=***"), true);
					Constants.export("欢迎——可兑金币——>数据：" + COINresult,
							true);
					if (COINresult == null) {
						COINresult = "";
					}
					// cannext is set by getURLResponse only after a complete read. Otherwise code
					// 1 reports the failure.
					if (cannext) {
						JSONAnalysis(COINresult);
					} else {
						handler.sendEmptyMessage(1);
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	// 获取兑换记录
	Runnable getnotedata_runnable = new Runnable() {

		@Override
		public void run() {
			try {
				// page is read when the thread runs, so the value incremented in onScroll before
				// posting code 3 is the page fetched.
				String NOTEurl = "http://api.appserver.example/androidAPI.php?action=exchange_success&page="
						+ page + Constants.genal(ExchangeActivity.this);

				NOTEresult = getURLResponse(NOTEurl);// 兑换记录

				Constants.export("兑换——获取兑换记录——>接口：" + NOTEurl, true);
				Constants.export("欢迎——获取兑换记录——>数据：" + NOTEresult,
						true);
				if (NOTEresult == null) {
					NOTEresult = "";
				}

				NOTE_JSONAnalysis(NOTEresult);
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {// 判断跳转前所进入的窗口
		case 0:
			// UserloginActivity
			if (data != null) {
				// The login screen reports success with the extra "checkland". Credentials are
				// reloaded and needload is set, so the next focus gain fetches coins for the newly
				// logged-in user.
				if (data.getStringExtra("checkland").equals("checkland")) {
					// 登录成功
					SharedPreferences sp = getSharedPreferences(
							"userInfo", Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean("needrefresh", true);// 用标记告知主窗体有更新
					editor.commit();
					account = sp.getString("USER_NAME", "");// 用登录的用户查询可兑金币
					password = sp.getString("PASSWORD", "");
					needload = true;
				}
			}

			break;
		default:
			break;
		}

	}

	private boolean cannext=false;
	/**
	 * Returns the body with "\n" after each line. On any exception it returns whatever was read so
	 * far, possibly empty, without setting cannext. The stream and connection are closed in
	 * finally.
	 */
	private String getURLResponse(String url) {

		HttpURLConnection urlConnection = null;
		InputStream in = null;
		String resultData = "";
		try {
			URL httpUrl = new URL(url);
			urlConnection = (HttpURLConnection) httpUrl.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false); // 设置不使用缓存
			urlConnection.setRequestMethod("GET");
			// Connect and read each time out after 30000 ms, that is 30 s.
			urlConnection.setConnectTimeout(30000);
			urlConnection.setReadTimeout(30000);
			in = urlConnection.getInputStream();
			InputStreamReader entityData = new InputStreamReader(in);
			BufferedReader bufferReader = new BufferedReader(entityData);
			String inputLine = null;
			while ((inputLine = bufferReader.readLine()) != null) {
				resultData += inputLine + "\n";
			}
			cannext=true;
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}

		}
		return resultData;

	}

	protected void JSONAnalysis(String result) {
		try {
			JSONTokener jsonParser = new JSONTokener(result);
			JSONObject retJson = (JSONObject) jsonParser.nextValue();
			// Example: coins 123456 becomes 12.3456 after dividing by 10000, and is formatted as
			// "12.35万".
			double double_coin = retJson.getDouble("coins");
			float float_coin = (float) double_coin / 10000;
			DecimalFormat df = new DecimalFormat("0.00");// 格式化小数
			coin = df.format(float_coin) + "万";// 以万为单位显示
			// 发消息更新
			Message COIN_Message = new Message();
			COIN_Message.what = 2;
			handler.sendMessage(COIN_Message);
			// 解析成功可兑金币

		} catch (Exception e) {
			e.printStackTrace();
			// Any parse failure, such as a missing "coins" key or a body that isn't an object,
			// posts code 1.
			handler.sendEmptyMessage(1);
		}
	}

	protected void NOTE_JSONAnalysis(String result) {
		try {
			// Expects a top-level array of objects with string fields username, type, amount and
			// time.
			JSONArray retJson = new JSONArray(result);
			for (int i = 0; i < retJson.length(); i++) {
				JSONObject temp = (JSONObject) retJson.get(i);
				username.add(temp.getString("username"));
				// Keeps the first three characters of type. A shorter value throws and lands in
				// the catch.
				type.add(temp.getString("type").subSequence(0, 3) + "");
				amount.add(temp.getString("amount") + "元");
				// Drops the first five characters of time. For "YYYY-MM-DD hh:mm" this leaves
				// "MM-DD hh:mm".
				time.add(temp.getString("time").subSequence(
						5,
						temp.getString("time").length()) + "");
				// 没有username的记录表示没有更多数据
				if (temp.getString("username").equals("")
						|| temp.getString("username").equals("null")) {
					nomoredata = true;
				}
			}
			// When an end-of-data record was seen, code 4 is not posted for this batch.
			if(!nomoredata){
				Message note_message = new Message();
				note_message.what = 4;// 兑换记录解析成功
				handler.sendMessage(note_message);
			}
			

		} catch (Exception e) {
			e.printStackTrace();
			// 第一次没有数据
			if (page == 1) {
				handler.sendEmptyMessage(5);
			} else {
				page--;
				connected = false;
			}

		}
	}

	private String account;
	private String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange);
		SysApplication.getInstance().addActivity(this);
		// 设置屏幕锁定
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Shows the coin text cached from the last successful summary until the network answers.
		coin = getSharedPreferences("userInfo",
				Activity.MODE_PRIVATE).getString("COIN", "");// 初始读取金币数量
		sp = getSharedPreferences("userInfo",
				Activity.MODE_PRIVATE);
		from = sp.getString("checkland", "");// 获取来源

		// init runs after coin is read because it writes coin into the top text view.
		init();
		// 获取用户名和密码
		account = getSharedPreferences("userInfo",
				Activity.MODE_PRIVATE).getString("USER_NAME", "");
		password = getSharedPreferences("userInfo",
				Activity.MODE_PRIVATE).getString("PASSWORD", "");
		// 初始化数据集
		datainit();
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);// 用于统计在线时长
		// Resetting page and lists means records reload from the first page instead of being
		// appended again.
		page = 1;// 重新从第一页加载，不重复追加
		datainit();
		Message notemessage = new Message();
		notemessage.what = 3;// 请求兑换记录
		handler.sendMessage(notemessage);
	}

	// 获得焦点时加载汇总数据
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Code 0 is posted on every focus gain; the runnable's needload check decides whether a
		// request is made.
		if (hasFocus) {
			Message message = new Message();
			message.what = 0;
			handler.sendMessage(message);
			if (visited == false) {

				handler.sendEmptyMessage(6);
				visited = true;
			}

		}
	}

	/**
	 * 初始化控件
	 */
	private void init() {
		jinbi = (TextView) findViewById(R.id.exchange_top2);
		jinbi.setText(coin);
		duihuanjilu = (TextView) findViewById(R.id.exchange_top3);
		duihuanjilu.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(ExchangeActivity.this,
						Myself_main.class);
				Bundle bundle = new Bundle();
				// Opens Myself_main with "number" set to 2.
				bundle.putInt("number", 2);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		exchange_caifutong = (LinearLayout) findViewById(R.id.exchange_caifutong);
		exchange_caifutong.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(ExchangeActivity.this,
						ItemChooseActivity.class);
				Bundle bundle = new Bundle();
				// The "choose" extra, 4 here and 5 below, tells ItemChooseActivity which entry was
				// tapped.
				bundle.putInt("choose", 4);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		exchange_zhifubao = (LinearLayout) findViewById(R.id.exchange_zhifubao);
		exchange_zhifubao.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(ExchangeActivity.this,
						ItemChooseActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("choose", 5);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		exchange_currentnote = (ListView) findViewById(R.id.exchange_currentnote);
		exchange_currentnote.setOnScrollListener(this);// 设置加载更多
		exchange_nodatatip = (TextView) findViewById(R.id.exchange_nodatatip);
		// Tapping the empty tip brings back the list and requests the current page again.
		exchange_nodatatip.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				exchange_nodatatip.setVisibility(View.GONE);
				exchange_currentnote.setVisibility(View.VISIBLE);
				handler.sendEmptyMessage(3);
			}
		});
	}

	/**
	 * 初始化数据集
	 */
	private void datainit() {
		// Fresh lists. An existing adapter keeps the old ones until the next code 4 refresh passes
		// these.
		username = new ArrayList<String>();
		type = new ArrayList<String>();
		amount = new ArrayList<String>();
		time = new ArrayList<String>();
	}

	// 重写退出按钮
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back switches MainActivity's tab host to tab 0. The method returns false for every key
		// and does not call super.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			MainActivity.mTabHost.setCurrentTab(0);
		}
		return false;
	}

	protected void onPause() {
		// Setting needload here makes the next focus gain fetch the summary again.
		needload = true;
		super.onPause();
		MobclickAgent.onPause(this);// 用于统计在线时长

	}

	private final boolean output = true;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: firstVisibleItem 10 and visibleItemCount 6 give visibleLastIndex 15.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;// 获取可见item的最后索引

		// 判断是否需要加载数据
		if (adapter_currentnote != null) {
			// Loading triggers only when the last visible index equals totalItemCount − 5. With 20
			// items that happens at index 15.
			int itemsLastIndex = totalItemCount - 5;
			if (visibleLastIndex == itemsLastIndex && !nomoredata
					&& connected == false) {
				// connected blocks further triggers until this page is shown or fails.
				page++;
				handler.sendEmptyMessage(3);// 获取记录
				connected = true;
			}
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

}
