/*
 * Shows a paged, pull-to-refresh list of entries fetched as a JSON array from a URL passed in the
 * launching intent. A background thread requests that URL with the current page number and parses
 * the result into six parallel lists. It then posts to a main-thread handler: message 1 updates
 * the adapter and the end-of-list state, and message 2 shows a network error toast. Refresh resets
 * the page and the lists, while load-more advances the page, and both start the same runnable. A
 * spinning image is shown during each load, and the share button stays hidden until message 1 or 2
 * arrives.
 */
package com.valrovo.yeyuzhuan.home.youxihuodong;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.Constants;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.home.qiandao.Qiandao_share;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;
import com.valrovo.yeyuzhuan.task.tuijian.XListView;
import com.valrovo.yeyuzhuan.task.tuijian.XListView.IXListViewListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the back controls through onClick and the list's refresh and load-more callbacks through
 * IXListViewListener.
 */
public class GameItemListActivity extends Activity implements OnClickListener, IXListViewListener {

	/**
	 * Both are read from the intent extras "title" and "visiturl", and getdataurl must already
	 * contain a query string because "&page=" is appended to it.
	 */
	private String title, getdataurl;
	private XListView home_youxihuodong_home_youxihuodong_gameitemlist;
	private Adapter adapter;

	/**
	 * These six lists are parallel, so one index describes one entry, and datainit seeds each with
	 * a single "" placeholder at index 0.
	 */
	private ArrayList<String> share_id;
	private ArrayList<String> text_title;
	private ArrayList<String> sharetext_title;
	private ArrayList<String> sharetext_body;
	private ArrayList<String> shareimg_url;
	private ArrayList<String> share_url;
	private ImageView share;

	private Handler mHandler;
	/**
	 * Zero-based page index sent to the server; setupViews assumes 20 entries per page.
	 */
	private int page = 0;
	private final boolean output = true;

	/**
	 * cannext becomes true after the first complete read and is not cleared anywhere shown, so
	 * later runs parse whatever is returned. finished marks that the last page has been reached.
	 */
	private boolean cannext = false, finished = false;

	private ImageView back, home_youxihuodong_getloading_loadimg;
	private TextView home_youxihuodong_toptext;

	/**
	 * Holds the live instance from onCreate until onDestroy sets it back to null.
	 */
	public static GameItemListActivity gameItemListActivity;

	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private String data;

	private Animation animation;

	private String account;
	private LinearLayout backlayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_youxihuodong_gameitemlist);
		SysApplication.getInstance().addActivity(this);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Intent intent = super.getIntent();
		title = intent.getStringExtra("title");
		getdataurl = intent.getStringExtra("visiturl");

		gameItemListActivity = this;

		// If no user name is stored, account is "", and share links then end with "&username=".
		SharedPreferences preferences = getSharedPreferences("userInfo", MODE_PRIVATE);
		account = preferences.getString("USER_NAME", "");

		mHandler = new Handler();

		init();
		home_youxihuodong_getloading_loadimg = (ImageView) findViewById(R.id.home_youxihuodong_getloading_loadimg);
		animation = AnimationUtils.loadAnimation(GameItemListActivity.this, R.anim.loading_rotate);
		animation.setInterpolator(new LinearInterpolator());

		// Message 0 only starts the fetch thread, so the first request runs off the main thread.
		handler.sendEmptyMessage(0);

		share.setVisibility(View.GONE);

		home_youxihuodong_getloading_loadimg.setVisibility(View.VISIBLE);
		home_youxihuodong_getloading_loadimg.startAnimation(animation);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void init() {
		backlayout = (LinearLayout) findViewById(R.id.backlayout);
		backlayout.setOnClickListener(this);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);

		share = (ImageView) findViewById(R.id.share);
		share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GameItemListActivity.this, Qiandao_share.class);
				intent.putExtra("which", "qiandao");
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left, R.anim.slide_left);
			}
		});

		home_youxihuodong_toptext = (TextView) findViewById(R.id.home_youxihuodong_toptext);
		home_youxihuodong_toptext.setText(title);

		// datainit must run before the adapter is built, because the adapter is sized from
		// text_title, which holds 1 placeholder at this point.
		datainit();
		home_youxihuodong_home_youxihuodong_gameitemlist = (XListView) findViewById(R.id.home_youxihuodong_home_youxihuodong_gameitemlist);
		home_youxihuodong_home_youxihuodong_gameitemlist.setDividerHeight(0);
		home_youxihuodong_home_youxihuodong_gameitemlist.setPullLoadEnable(true);
		adapter = new Adapter(text_title.size(), GameItemListActivity.this, share_id, text_title, sharetext_title, sharetext_body,
				shareimg_url, share_url);
		home_youxihuodong_home_youxihuodong_gameitemlist.setAdapter(adapter);
		home_youxihuodong_home_youxihuodong_gameitemlist.setNoMore();
		home_youxihuodong_home_youxihuodong_gameitemlist.setXListViewListener(this);
	}

	/**
	 * Creates new list objects instead of clearing the old ones, so the adapter only sees the new
	 * lists when setupViews passes them to refresh.
	 */
	private void datainit() {
		share_id = new ArrayList<String>();
		text_title = new ArrayList<String>();
		sharetext_title = new ArrayList<String>();
		sharetext_body = new ArrayList<String>();
		shareimg_url = new ArrayList<String>();
		share_url = new ArrayList<String>();

		share_id.add("");
		text_title.add("");
		sharetext_title.add("");
		sharetext_body.add("");
		shareimg_url.add("");
		share_url.add("");
	}

	@Override
	public void onClick(View v) {// 返回
		finish();
	}

	/**
	 * Worked example: on page 1 a response of 15 items gives 20 + 15 = 35 titles, which is below
	 * (1+1)*20 = 40, so finished is set and no more pages are offered. On page 0, a full 20 gives
	 * 20, which is not below 20, so loading may continue.
	 */
	private void setupViews() {
		int total = (page + 1) * 20;
		System.out.println("text_title" + text_title.size());
		System.out.println("total" + total);
		if (text_title.size() < total) {
			finished = true;
			home_youxihuodong_home_youxihuodong_gameitemlist.setNoMore();
		}

		adapter.refresh(text_title.size(), GameItemListActivity.this, share_id, text_title, sharetext_title, sharetext_body, shareimg_url, share_url);

		home_youxihuodong_home_youxihuodong_gameitemlist.loadingMore = false;
		// mHandler was created on the main thread, so with a delay of 0 onLoad still runs after
		// this message has been handled rather than inside it.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onLoad();
			}
		}, 0);

	}

	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == 0) {// 第一次刷新
				new Thread(runnable).start();
			} else if (msg.what == 1) {
				// The visibility check limits the spinner teardown and the share reveal to the
				// first message after a load starts.
				if (home_youxihuodong_getloading_loadimg.getVisibility() == View.VISIBLE) {
					home_youxihuodong_getloading_loadimg.clearAnimation();//停止旋转
					home_youxihuodong_getloading_loadimg.setVisibility(View.INVISIBLE);//隐藏
					share.setVisibility(View.VISIBLE);
				}

				// Only the first page gets clearNoMore(); later pages keep whatever state setupViews
				// last set.
				if (page == 0) {
					home_youxihuodong_home_youxihuodong_gameitemlist.clearNoMore();
				}
				setupViews();
			} else if (msg.what == 2) {
				Toast.makeText(GameItemListActivity.this, getResources().getString(R.string.nonettips), Toast.LENGTH_LONG).show();
				home_youxihuodong_getloading_loadimg.clearAnimation();
				home_youxihuodong_getloading_loadimg.setVisibility(View.INVISIBLE);
				share.setVisibility(View.VISIBLE);
				onLoad();
			} 
			super.handleMessage(msg);
		}
	};

	Runnable runnable = new Runnable() {
		public void run() {

			try {
				// The thread reads page when it runs, so onLoadMore must increment it before
				// starting the thread.
				String urlPath = getdataurl + "&page=" + page;
				data = getURLResponse(urlPath);
				Constants.export("首页——游戏活动——游戏项目——>接口：" + urlPath, output);
				Constants.export("首页——游戏活动——游戏项目——>数据：" + data, output);
				if (data == null) {
					data = "";
				}
				if (cannext == true) {
					JSONAnalysis(data);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Returns the body with a "\n" after each line. On any exception it posts message 2 and
	 * returns the text read so far, which may be "". The response code is only logged, so an error
	 * status that throws on getInputStream is handled through the catch block.
	 */
	private String getURLResponse(String urlPath) {
		HttpURLConnection conn = null;
		InputStream is = null;
		String resultData = "";
		try {
			URL url = new URL(urlPath);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(true);
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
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

	protected void JSONAnalysis(String data) {
		try {
			JSONArray jsonObjs = new JSONArray(data);
			for (int i = 0; i < jsonObjs.length(); i++) {
				JSONObject jsonObj = (JSONObject) jsonObjs.get(i);

				// Only the first item of page 0 overwrites the placeholder slot, so 20 items on
				// page 0 leave 20 entries rather than 21. Items on later pages are all appended.
				if (i == 0 && page == 0) {

					share_id.set(0, jsonObj.getString("id"));
					text_title.set(0, jsonObj.getString("title"));
					sharetext_title.set(0, jsonObj.getString("shareTitle"));
					sharetext_body.set(0, jsonObj.getString("content"));
					shareimg_url.set(0, jsonObj.getString("icon"));
					// Every share link gets the stored user name appended as a query parameter.
					share_url.set(0, jsonObj.getString("link") + "&username=" + account);
				} else {
					share_id.add(jsonObj.getString("id"));
					text_title.add(jsonObj.getString("title"));
					sharetext_title.add(jsonObj.getString("shareTitle"));
					sharetext_body.add(jsonObj.getString("content"));
					shareimg_url.add(jsonObj.getString("icon"));
					share_url.add(jsonObj.getString("link") + "&username=" + account);
				}

			}
			// An empty first page leaves the placeholder "" in slot 0, and a JSON null read as a
			// string gives "null". Either way this returns without posting a message, so the
			// spinner keeps turning.
			if (text_title.get(0).equals("null") || text_title.get(0).equals("")) {
				finished = true;
				return;
			} 

			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);

		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(2);
		}
	}

	/**
	 * Resets both list indicators and stamps the time in the "MM-dd HH:mm" format.
	 */
	private void onLoad() {
		home_youxihuodong_home_youxihuodong_gameitemlist.stopRefresh();
		home_youxihuodong_home_youxihuodong_gameitemlist.stopLoadMore();
		home_youxihuodong_home_youxihuodong_gameitemlist.setRefreshTime(dateFormat.format(new Date(System.currentTimeMillis())));
	}

	@Override
	public void onRefresh() {

		// This runs before finished is cleared, so clearNoMore() is called only when the previous
		// load had reached the end.
		if (finished) {
			home_youxihuodong_home_youxihuodong_gameitemlist.clearNoMore();
		}

		// page must be 0 before the thread starts so that JSONAnalysis overwrites slot 0 of the
		// newly seeded lists.
		finished = false;
		page = 0;
		datainit();

		share.setVisibility(View.GONE);

		home_youxihuodong_getloading_loadimg.setVisibility(View.VISIBLE);
		home_youxihuodong_getloading_loadimg.startAnimation(animation);

		new Thread(runnable).start();

	}

	@Override
	public void onLoadMore() {

		page++;

		share.setVisibility(View.GONE);

		home_youxihuodong_getloading_loadimg.setVisibility(View.VISIBLE);
		home_youxihuodong_getloading_loadimg.startAnimation(animation);

		new Thread(runnable).start();
		
		// finished still reflects earlier loads here, because the new request runs asynchronously.
		if (finished) {
			home_youxihuodong_home_youxihuodong_gameitemlist.setNoMore();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		gameItemListActivity = null;
	}
}
