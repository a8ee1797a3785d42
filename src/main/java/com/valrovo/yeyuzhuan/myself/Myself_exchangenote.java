/*
 * Shows a user's exchange records in a ListView, fetched 20 rows per page from an HTTP API on a
 * background thread and drawn through Myself_fourrow_adapter. All state is static and shared by
 * the activity, the static handler and the runnable. Message 0 to the handler starts the fetch
 * thread, getURLResponse and JSONAnalysis fill the four parallel lists, and JSONAnalysis posts
 * message 1, 2, 3 or 4 back so the handler updates the list and the load-more footer. The page
 * counter advances in loadData, which the footer click reaches, and onDestroy resets the static
 * state so the next instance starts at page 0.
 */
package com.valrovo.yeyuzhuan.myself;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Myself_exchangenote extends Activity implements OnScrollListener {
	private static final boolean output = true;
	private static String account;
	private static ListView list;
	private static Myself_fourrow_adapter adapter;
	private static int visibleLastIndex = 0; // 最后的可视项索引
	private static int visibleItemCount; // 当前窗口可见项总数
	private static View loadMoreView; // 加载更多时的layout
	private static ImageView loadmoreimage;
	private static TextView loadmoretext;
	private static LinearLayout loadmorelayout;
	private static AnimationDrawable loadmoreanimation;
	/**
	 * Blocks repeat footer clicks while a page is loading; only message 4 clears it, and only when
	 * more pages may follow.
	 */
	private static boolean clicked = false;
	private static String data;
	/**
	 * Four parallel lists, one entry per row: index i of each list describes the same record, so
	 * every add or set must touch all four.
	 */
	private static ArrayList<String> title = null;
	private static ArrayList<String> text0 = null;
	private static ArrayList<String> text1 = null;
	private static ArrayList<String> text2 = null;
	/**
	 * Set once any row comes back with an empty or "null" name, and it stays true until onDestroy,
	 * so every later response in this instance is answered with message 2.
	 */
	private static boolean had = false;
	/**
	 * Zero-based page sent to the API: page 0 overwrites the placeholder row, and later pages
	 * append.
	 */
	private static int page = 0;
	private static Myself_exchangenote exchangenoteActivity;
	private static String url;
	/**
	 * Set true by getURLResponse only after the whole body was read, and cleared by the runnable
	 * before each request, so a failed fetch is never parsed.
	 */
	private static boolean cannext = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myself_exchangenote);
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		SharedPreferences sp = getSharedPreferences("userInfo",Context.MODE_PRIVATE);
		account = sp.getString("USER_NAME", "");
		// Held statically so the static handler and runnable can reach this activity's context and
		// resources.
		exchangenoteActivity = this;
		list = (ListView)findViewById(R.id.myself_detaillist_duihuanjilu);
		list.setDividerHeight(0);
		list.setOnScrollListener(this);
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_loadmore, null);
		loadmoreimage = (ImageView)loadMoreView.findViewById(R.id.list_loadmore_image);
		loadmoretext = (TextView)loadMoreView.findViewById(R.id.list_loadmore_text);
		loadmorelayout = (LinearLayout)loadMoreView.findViewById(R.id.list_loadmore_layout);
		loadmorelayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (clicked == false) {
							loadMore(loadMoreView);
							clicked = true;
						}
					}
				});
		loadmoreanimation = (AnimationDrawable) loadmoreimage.getBackground();
		// The single blank row keeps the list non-empty until the first page arrives, and
		// JSONAnalysis overwrites index 0 rather than appending on page 0.
		datainit();
		adapter= new Myself_fourrow_adapter(this,title,text0,text1,text2);
		list.setAdapter(adapter);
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
	
	private void datainit(){
		title = new ArrayList<String>();
		text0 = new ArrayList<String>();
		text1 = new ArrayList<String>();
		text2 = new ArrayList<String>();
		title.add("");
		text0.add("");
		text1.add("");
		text2.add("");
	}
	
	static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if(title == null){// 页面已销毁，不再显示
				return;
			}
			// Network work is moved off the handler's thread by starting a new thread for each
			// request.
			if(msg.what == 0){
				new Thread(runnable).start();
			}else if(msg.what ==1){
				// The footer is added only when the first page came back exactly full: 20 rows
				// adds it, while 7 rows means there is nothing more to load.
				if(title.size() == 20){
					list.addFooterView(loadMoreView);
				}
				adapter = new Myself_fourrow_adapter(exchangenoteActivity,title,text0,text1,text2);
				list.setAdapter(adapter);
				if(Myself_main.myself_getloading_loadimg.getVisibility()==View.VISIBLE){
					Myself_main.stopload();
				}
			}else if(msg.what == 2){
				// No-data result: the footer is dropped so no further page can be requested, and
				// Myself_main.stopload is called when its loading image is showing.
				list.removeFooterView(loadMoreView);
				if(Myself_main.myself_getloading_loadimg.getVisibility()==View.VISIBLE){
					Myself_main.stopload();
				}
			}else if(msg.what ==3){
				// Network or parse failure: a toast is shown, and the footer is removed, so paging
				// stops for this instance.
				Toast.makeText(exchangenoteActivity, exchangenoteActivity.getResources().getString(R.string.nonettips), Toast.LENGTH_SHORT).show();
				list.removeFooterView(loadMoreView);
				if(Myself_main.myself_getloading_loadimg.getVisibility()==View.VISIBLE){
					Myself_main.stopload();
				}
			}else if(msg.what == 4){
				// A full page leaves exactly (page+1)*20 rows. On page 1 the threshold is 40, so
				// 33 rows means the last page was short and the footer goes, while 40 rows re-arms
				// the footer for another click.
				int maxnum = (page+1)*20;
				if((title.size() < maxnum)){
					list.removeFooterView(loadMoreView);
				}else{
					clicked =false;
					loadmoreanimation.stop();
					loadmoreanimation.selectDrawable(0);
					loadmoretext.setText("点击加载更多");
				}
				// refresh copies the lists, so rows appended on the worker thread become visible
				// only at this point.
				adapter.refresh(exchangenoteActivity, title, text0, text1, text2);
			}
			super.handleMessage(msg);
		}
	};
	static Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				cannext = false;// 本次请求成功后才解析
				// The query carries the stored username and the current page, followed by whatever
				// Constants.genal appends.
				url = "http://api.rewards.example/androidAPI.php?action=Main_myself_exchangenote&username="+account+"&page="+page+Constants.genal(exchangenoteActivity);
				data = getURLResponse(url);
				Constants.export("个人中心——兑换记录——>接口："+url, output);
				Constants.export("个人中心——兑换记录——>数据："+data, output);
				if (data == null) data = "";
				if(cannext){
					JSONAnalysis(data);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};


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
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			// The status code is only logged. An HTTP error status makes getInputStream throw,
			// which leads into the catch path below.
			int code = conn.getResponseCode();
			Constants.export(""+code, output);
			is = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader bufferReader = new BufferedReader(isr);
			String inputLine = "";
			while ((inputLine = bufferReader.readLine()) != null) {
				// Each line is rejoined with a trailing newline, which the JSON parser treats as
				// whitespace.
				resultData += inputLine + "\n";
			}
			cannext = true;
		} catch (Exception e) {
			e.printStackTrace();
			// A failure posts message 3 and returns an empty string with cannext still false, so
			// the runnable skips parsing.
			handler.sendEmptyMessage(3);
			return "";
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
	 * Parses a JSON array whose rows carry name, amount, finishtime and status, writes them into
	 * the shared lists, then posts one result message. A malformed body or a missing field throws
	 * and ends in message 3.
	 */
	protected static void JSONAnalysis(String string) {
		try {
			JSONArray arr = new JSONArray(string);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject row = (JSONObject) arr.get(i);
				// Only the first row of page 0 replaces the placeholder; every other row is
				// appended.
				if(i == 0 && page == 0){
					title.set(0, row.getString("name"));
					text0.set(0, row.getString("amount"));
					text1.set(0, row.getString("finishtime"));
					text2.set(0, row.getString("status"));
				}else{
					title.add(row.getString("name"));
					text0.add(row.getString("amount"));
					text1.add(row.getString("finishtime"));
					text2.add(row.getString("status"));
				}
				// A row whose name is empty or the text "null" marks no data, so slot 0 is blanked
				// and had is set.
				if(row.getString("name").equals("null") || row.getString("name").equals("")){
					had = true;
					title.set(0, "");
					text0.set(0, "");
					text1.set(0, "");
					text2.set(0, "");
				}
			}
			if(had == false){
				if(page == 0){
					handler.sendEmptyMessage(1);
				}else{
					handler.sendEmptyMessage(4);
				}
			}else{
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
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// lastIndex counts the footer as one extra row. Reaching it only logs, because loading is
		// driven by the footer click.
		int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex) {
			Log.i("到达底部", "loading...");
		}
	}

	public void loadMore(View view) {
		loadmoretext.setText("loading...");
		loadmoreanimation.start();
		loadData();
	}

	private void loadData() {
		// The page advances before the request so the runnable asks for the next page, and message
		// 0 then starts the fetch.
		page++;
		handler.sendEmptyMessage(0);
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// These fields are static and outlive this instance, so they are reset here. Nulling title
		// also makes the handler ignore any messages that arrive late.
		page = 0;
		list = null;
		title = null;
		text0 = null;
		text1 = null;
		text2 = null;
		loadmoreimage = null;
		loadmoretext = null;
		loadmorelayout = null;
		loadmoreanimation = null;
		clicked = false;
		had = false;
	}
}
