/*
 * Shows a paged list of recommended software that is fetched as a JSON array from a server and
 * rendered in a pull-to-refresh XListView. onCreate builds the base request URL from the stored
 * username, tells loading_handler to start the spinner and runs runnable on a worker thread.
 * result() adds the page number, reads the body with readParse, and jsonanalysis appends each
 * entry to seven parallel lists before posting to handler, which calls setupViews on the main
 * thread to build or refresh the adapter. Pull-to-refresh resets the page and the lists, and
 * load-more moves to the next page. Failures are reported through loading_handler, which also
 * drives the spinner and the tip text.
 */
package com.valrovo.yeyuzhuan.task.tuijian;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.Constants;
import com.valrovo.yeyuzhuan.MainActivity;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;
import com.valrovo.yeyuzhuan.task.cache.ImageLoader;
import com.valrovo.yeyuzhuan.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The worker threads write the list fields and the page fields. The main-thread handlers read
 * them.
 */
public class TJTaskActivity_App extends Activity implements XListView.IXListViewListener {
	private XListView mListView;
	private Handler mHandler;
	/**
	 * Created in setupViews on the first page that has rows, then refreshed in place for later
	 * pages. It stays null until then, which onDestroy checks for.
	 */
	private LoaderAdapter adapter;// 声明adapter适配器

	/**
	 * These seven lists are parallel: index i in each list belongs to the same entry. jsonanalysis
	 * appends to all of them together, so they keep the same length.
	 */
	private ArrayList<String> ICON_URLS = null;// 图标地址
	private ArrayList<String> allDetails_name = null;// 软件名称
	private ArrayList<String> allDetails_size = null;// 软件大小
	private ArrayList<String> allDetails_canget = null;// 奖励信息
	private ArrayList<String> allDetails_minidetail = null;// 简单介绍

	private ArrayList<String> dturl = null;//跳转地址
	private ArrayList<String> isvisited = null;// 是否点击过

	private LinearLayout task_tuijian_get;
	private LinearLayout task_tuijian_getloading;
	private TextView task_tuijian_loadedtips;
	private ImageView task_tuijian_getloading_loadimg;
	private Animation animation;


	private String list = null;// 网络请求到的数据
	/**
	 * Sized to the raw entry count of the latest page, skipped entries included. setupViews
	 * compares its length with 15 to detect the last page.
	 */
	private String[] urls;// 本页图标地址的数组
	/**
	 * List_urls is built once in onCreate. Each request appends "&num=" and the page number to it.
	 */
	protected String account = "", List_urls;

	/**
	 * While false, a parsed page goes to setupViews through handler; otherwise loading_handler
	 * gets the failure code 2.
	 */
	private boolean had = false;// 是否无数据

	protected final String TAG = "ListViewPerformaceActivity";
	private final boolean output = true;// 是否向控制台发送log信息

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_tuijian_applist);
		SysApplication.getInstance().addActivity(this);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mListView = (XListView) findViewById(R.id.xListView);
		mListView.setPullLoadEnable(true);
		// Created on the main thread, so runnables posted here, such as onLoad, run on the UI
		// thread.
		mHandler = new Handler();

		ICON_URLS = new ArrayList<String>();
		allDetails_name = new ArrayList<String>();
		allDetails_size = new ArrayList<String>();
		allDetails_canget = new ArrayList<String>();
		allDetails_minidetail = new ArrayList<String>();

		dturl = new ArrayList<String>();
		isvisited = new ArrayList<String>();

		SharedPreferences shared = this.getSharedPreferences("userInfo", MODE_PRIVATE);
		// Falls back to an empty username when nothing is stored under USER_NAME.
		account = shared.getString("USER_NAME", "");

		List_urls = "http://api.taskapp.example/androidAPI.php?action="
				+ "Main_task_GetSoftwarelist&type=0&os=android&username="
				+ account+Constants.genal(this);

		task_tuijian_get = (LinearLayout) findViewById(R.id.task_tuijian_get);
		task_tuijian_getloading = (LinearLayout) findViewById(R.id.task_tuijian_getloading);
		task_tuijian_loadedtips = (TextView) findViewById(R.id.task_tuijian_loadedtips);
		task_tuijian_getloading_loadimg = (ImageView) findViewById(R.id.task_tuijian_getloading_loadimg);

		Bitmap bm = Utils
				.readBitMap(this, R.drawable.task_tuijian_loadimg);
		BitmapDrawable bd = new BitmapDrawable(bm);
		task_tuijian_getloading_loadimg.setBackground(bd);
		// Stays hidden until loading_handler code 1 makes it visible and starts the rotation.
		task_tuijian_getloading_loadimg.setVisibility(View.INVISIBLE);
		animation = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
		animation.setInterpolator(new LinearInterpolator());

		// The spinner message is queued before the worker starts, so it is handled before any
		// result message from that worker.
		Message message = new Message();
		message.what = 1;
		loading_handler.sendMessage(message);
		new Thread(runnable).start();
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
	protected void onDestroy() {
		/*** 释放图片缓存 ***/
		ImageLoader imageLoader = adapter != null ? adapter.getImageLoader() : null;
		if (imageLoader != null) {
			imageLoader.clearCache();
			adapter.clear();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread, so setupViews can touch views that the worker thread must not.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				setupViews();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Issues a plain GET and copies the stream in 1024-byte chunks; a 2500-byte body is read as
	 * 1024, 1024 and 452 bytes. The bytes are decoded with the platform default charset, and any
	 * I/O error propagates to result().
	 */
	public String readParse(String urlPath) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int len = 0;
		URL url = new URL(urlPath);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		InputStream inStream = conn.getInputStream();
		while ((len = inStream.read(data)) != -1) {
			outStream.write(data, 0, len);
		}
		inStream.close();
		return new String(outStream.toByteArray());
	}

	/**
	 * Sends params as a UTF-8 form body, or no body when params is null. It returns the response
	 * text only for status 200 and null for any other status.
	 */
	public String doPost(List<NameValuePair> params, String url)
			throws Exception {
		String result = null;

		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);

		if (params != null) {
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			httpPost.setEntity(entity);
		}
		HttpResponse httpResp = httpClient.execute(httpPost);
		if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			result = EntityUtils.toString(httpResp.getEntity(), "UTF-8");
		}
		return result;
	}

	/**
	 * One shared task started by onCreate, onRefresh, onLoadMore and the retry click. Each start
	 * is a new thread over the same fields.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			try {
				result();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private void result() {
		try {
			// number is a zero-based page index: onRefresh sets it to 0 and each onLoadMore adds
			// 1, so after two load-mores the request ends with "&num=2".
			String newlisturl = List_urls + "&num=" + number;
			list = readParse(newlisturl);
			Constants.export("任务——推荐——软件——>接口：" + newlisturl, output);
			Constants.export("任务——推荐——软件——>数据：" + list, output);
			if (list == null) {
				list = "";
			}
			jsonanalysis(list);
		} catch (Exception e) {
			e.printStackTrace();
			// Any network or read failure ends the attempt with failure code 2.
			Message message = new Message();
			message.what = 2;
			loading_handler.sendMessage(message);
		}
	}

	private void jsonanalysis(String string) {
		try {
			if (string != null || !string.equals("")) {
				// The body must be a JSON array of objects; anything else throws into the catch
				// below and reports failure code 2.
				JSONArray arr = new JSONArray(string);
				urls = new String[arr.length()];
				for (int i = 0; i < arr.length(); i++) {
					JSONObject entry = (JSONObject) arr.get(i);
					// An entry whose icon is empty or the text "null" adds no row and marks the
					// list finished. A page of 15 with one such entry yields 14 rows.
					if (!entry.getString("task_tuijian_icon").equals("null")&&!entry.getString("task_tuijian_icon").equals("")) {
						urls[i] = entry.getString("task_tuijian_icon");
						ICON_URLS.add(entry.getString("task_tuijian_icon"));
						allDetails_name
								.add(entry.getString("task_tuijian_name"));
						allDetails_size
								.add(entry.getString("task_tuijian_size"));
						allDetails_canget
								.add(entry.getString("task_tuijian_gold"));
						allDetails_minidetail
								.add(entry.getString("task_tuijian_intro"));
						dturl.add(entry.getString("task_tuijian_json"));
						// Each field is read with getString, so a missing key throws and fails the
						// whole page.
						isvisited.add(entry.getString("is_visited"));
					}
					else {
						finished = true;
					}
				}
			}
			if (!had) {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			} else {
				Message message = new Message();
				message.what = 2;
				loading_handler.sendMessage(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message message = new Message();
			message.what = 2;
			loading_handler.sendMessage(message);
		}

	}

	private void setupViews() {
		// No rows at all means code 3 shows the finished tip. The current adapter is attached as
		// is, and it is null if no earlier page created one.
		if (ICON_URLS.size()<=0) {
			Message message = new Message();
			message.what = 3;
			loading_handler.sendMessage(message);
			
			mListView.setAdapter(adapter);
			mListView.setXListViewListener(this);
		} else {
			// A page with fewer than 15 raw entries is taken as the last; for example, 9 entries
			// sets finished and shows no-more.
			if (urls.length<15) {
				finished =true;
				mListView.setNoMore();
			}
			if (adapter == null) {
				// The current list objects are passed on each call because cleararray replaces the
				// lists instead of emptying them.
				adapter = new LoaderAdapter(ICON_URLS.size(), this, ICON_URLS,
						allDetails_name, allDetails_size, allDetails_canget,
						allDetails_minidetail, dturl, isvisited);
				mListView.setAdapter(adapter);
				mListView.setXListViewListener(this);
			} else {
				this.adapter.refresh(ICON_URLS.size(), this, ICON_URLS,
						allDetails_name, allDetails_size, allDetails_canget,
						allDetails_minidetail, dturl, isvisited);
				// Reset so the list view can trigger another load-more.
				mListView.loadingMore = false;
			}
			// process view
			if (task_tuijian_getloading_loadimg.getVisibility() == View.VISIBLE) {
				loading_handler.sendMessageDelayed(
						loading_handler.obtainMessage(0), 1000);
			}

			// Posting onLoad with no delay runs it after the current message has finished.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onLoad();
				}
			}, 0);
		}
	}

	/**
	 * New lists are assigned rather than the old ones being cleared, so a refresh starts from
	 * empty lists.
	 */
	private void cleararray() {
		ICON_URLS = new ArrayList<String>();
		allDetails_name = new ArrayList<String>();
		allDetails_size = new ArrayList<String>();
		allDetails_canget = new ArrayList<String>();
		allDetails_minidetail = new ArrayList<String>();
		dturl = new ArrayList<String>();
		isvisited = new ArrayList<String>();
	}

	/**
	 * Formats the last refresh time as month-day hour:minute.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(dateFormat.format(new Date(System
				.currentTimeMillis())));
	}

	private int number = 0;
	/**
	 * Set once a short page or a skipped entry shows there are no more pages; onRefresh clears it.
	 */
	private Boolean finished = false;

	@Override
	public void onRefresh() {
		if (finished) {
			// clearNoMore is only needed when an earlier load had set no-more.
			mListView.clearNoMore();
		}
		finished = false;
		number = 0;
		// Clearing before the thread starts keeps page 0 from being appended after the old rows.
		cleararray();
		new Thread(runnable).start();
	}

	@Override
	public void onLoadMore() {
		// Incremented before the worker reads it. Failure code 2 steps it back.
		number++;
		new Thread(runnable).start();
		if (finished) {
			// Shows no-more if an earlier page had already set finished.
			mListView.setNoMore();
		}
	}

	/**
	 * Codes: 0 removes the initial loading view, 1 starts the spinner, 2 reports a failed load,
	 * and 3 reports an empty list.
	 */
	Handler loading_handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// Removes the first child of task_tuijian_get. Code 2 treats a detached
				// task_tuijian_getloading as a sign that this removal has happened.
				task_tuijian_get.removeViewAt(0);
				task_tuijian_getloading_loadimg.clearAnimation();
				task_tuijian_getloading_loadimg.setVisibility(View.GONE);
			} else if (msg.what == 1) {
				task_tuijian_getloading_loadimg.setVisibility(View.VISIBLE);
				task_tuijian_getloading_loadimg.startAnimation(animation);
			} else if (msg.what == 2) {
				task_tuijian_getloading_loadimg.clearAnimation();
				task_tuijian_loadedtips.setText(getResources().getString(
						R.string.task_tuijianrenwu_getloaded));
				task_tuijian_loadedtips.setTextSize(17);
				// A failed refresh or load-more stops its indicator. Once the list shows, the tip's
				// view is gone, so the tip shows as a toast; a failed load-more asks for the same
				// page again next time.
				if (task_tuijian_getloading.getParent() == null) {
					Toast.makeText(TJTaskActivity_App.this, R.string.task_tuijianrenwu_getloaded,
							Toast.LENGTH_SHORT).show();
				}
				if (mListView.loadingMore) {
					number--;
				}
				mListView.loadingMore = false;
				mListView.stopRefresh();
				mListView.stopLoadMore();
				// Tapping the tip retries with the current page number and restarts the spinner.
				task_tuijian_getloading.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						task_tuijian_getloading_loadimg
								.startAnimation(animation);
						new Thread(runnable).start();
					}
				});
			} else if (msg.what == 3) {
				// Hides the spinner for good and replaces the tip with the finished text.
				task_tuijian_getloading_loadimg.clearAnimation();
				task_tuijian_getloading_loadimg.setVisibility(View.GONE);
				task_tuijian_loadedtips.setText(getResources().getString(
						R.string.task_tuijianrenwu_finished));
				task_tuijian_loadedtips.setTextSize(17);
			}
			super.handleMessage(msg);
		}
	};

	/*** 按键监听 ***/
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Back switches the host's tabs to the first one. Returning false reports the key as not
		// handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MainActivity.mTabHost.setCurrentTab(0);// 跳转回首页
		}
		return false;
	}
}
