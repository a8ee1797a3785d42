/*
 * Shows the signed-in user's task records as a paged list. A background thread requests one page
 * of JSON over HTTP and parses each record into four parallel string lists. It then posts a
 * message to a static handler that updates the ListView: 0 starts the fetch thread, 1 shows the
 * first page, 4 refreshes after a later page, 2 handles an empty result and 3 reports a network or
 * parse failure. The activity, handler and runnable share all state through static fields, so
 * onDestroy resets them and the handler ignores messages once the lists are null.
 */
package com.valrovo.yeyuzhuan.myself;

import android.app.Activity;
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
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Myself_tasknote extends Activity implements OnScrollListener{

	/**
	 * Set in onCreate so the static handler and runnable have a Context for adapters, resources
	 * and toasts.
	 */
	private static Myself_tasknote tasknoteActivity;
	private static final boolean output = true;// 测试，true->数据过程日志输出
	/**
	 * Zero-based page number sent to the server; the handler treats 20 records as a full page.
	 */
	private static int page = 0;
	private static ListView list;
	private static View loadMoreView;
	private static ImageView loadmoreimage;
	private static TextView loadmoretext;
	private static LinearLayout loadmorelayout;
	/**
	 * Updated by onScroll; the footer view counts as an item in this index.
	 */
	private static int visibleLastIndex = 0;   //最后的可视项索引  
	private static int visibleItemCount;       // 当前窗口可见项总数 
	/**
	 * Parallel lists: index i of title, text1, text2 and text3 together form row i, so datainit
	 * and JSONAnalysis always change all four together.
	 */
	private static ArrayList<String> title;
	private static ArrayList<String> text1;
	private static ArrayList<String> text2;
	private static ArrayList<String> text3;
	private static Myself_fourrow_adapter adapter;
	private static String account, url, data;
	private static AnimationDrawable loadmoreanimation;
	/**
	 * Blocks repeated footer taps while a page loads; cleared only when message 4 finds another
	 * full page.
	 */
	private static boolean clicked = false;
	/**
	 * Set when parsing leaves the first row blank, and stays true until onDestroy.
	 */
	private static boolean had = false;
	
	/**
	 * Set true by getURLResponse only after the whole body was read, so run() parses only a
	 * completed response.
	 */
	private static boolean cannext = false;
	
	static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (title == null) {// 页面已销毁，不再显示
				return;
			}
			if (msg.what == 0) {
				new Thread(runnable).start();
			} else if (msg.what == 1) {
				// The footer is added only when the first page came back full; a shorter page
				// means there is nothing more to load.
				if(title.size() == 20){
					list.addFooterView(loadMoreView);
				}
				adapter = new Myself_fourrow_adapter(tasknoteActivity, title, text1, text2, text3);
				list.setAdapter(adapter);
				if(Myself_main.myself_getloading_loadimg.getVisibility() == View.VISIBLE){
					Myself_main.stopload();
				}
			} else if (msg.what == 2) {
				list.removeFooterView(loadMoreView);
				if(Myself_main.myself_getloading_loadimg.getVisibility() == View.VISIBLE){
					Myself_main.stopload();
				}
			} else if (msg.what == 3) {
				Toast.makeText(tasknoteActivity, tasknoteActivity.getResources().getString(R.string.nonettips), Toast.LENGTH_SHORT).show();
				list.removeFooterView(loadMoreView);
				if(Myself_main.myself_getloading_loadimg.getVisibility() == View.VISIBLE){
					Myself_main.stopload();
				}
			} else if (msg.what == 4) {//加载更多
				// For example, after loading page 1, maxnum is 40; with 35 rows the server ran
				// out, so the footer is removed.
				int maxnum = ((page+1)*20);
				if(title.size() < maxnum){
					list.removeFooterView(loadMoreView);
				} else{
					// A full page arrived, so the footer is re-armed: tap allowed again, animation
					// reset to its first frame, label restored.
					clicked = false;
					loadmoreanimation.stop();
					loadmoreanimation.selectDrawable(0);
					loadmoretext.setText("点击加载更多");
				}
				// Runs in both branches so the appended rows appear.
				adapter.refresh(tasknoteActivity, title, text1, text2, text3);
			} 
			super.handleMessage(msg);
		}
	};
	static Runnable runnable = new Runnable() {

		@Override
		public void run() {
			try {
				cannext = false;// 本次请求成功后才解析
				// The account and page go into the query string, followed by whatever
				// Constants.genal returns.
				url = "http://api.taskapp.example/androidAPI.php?action=Main_myself_ALLtasknote&type=all&username=" + account + "&page=" + page + Constants.genal(tasknoteActivity);
				data = getURLResponse(url);
				Constants.export("个人中心——任务记录——>接口：" + url, output);
				Constants.export("个人中心——任务记录——>数据：" + data, output);
				if (data == null)
					data = "";
				
				// When the request failed, getURLResponse has already sent message 3, so parsing
				// is skipped.
				if(cannext)
					JSONAnalysis(data); 
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myself_tasknote);
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		SharedPreferences settings = this.getSharedPreferences("userInfo", MODE_PRIVATE);
		account = settings.getString("USER_NAME", "");
		tasknoteActivity = this;
		
		list = (ListView) findViewById(R.id.myself_detaillist_renwujilu);
		list.setDividerHeight(0);//去除item之间的黑线
		list.setOnScrollListener(this);//为集合添加过程监听器监听
		// 底部“加载更多”视图
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_loadmore, null);
		loadmoreimage = (ImageView) loadMoreView.findViewById(R.id.list_loadmore_image);
		loadmoretext = (TextView) loadMoreView.findViewById(R.id.list_loadmore_text);
		loadmorelayout = (LinearLayout) loadMoreView.findViewById(R.id.list_loadmore_layout);
		// loadMore runs at most once per tap cycle; clicked is reset by message 4.
		loadmorelayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!clicked){
					loadMore(loadMoreView);
					clicked = true;
				}
			}
		});
		// The footer image's background must be an AnimationDrawable, or this cast throws
		// ClassCastException.
		loadmoreanimation = (AnimationDrawable) loadmoreimage.getBackground();
		
		// Seeds one blank row so the adapter has a row to draw before any data arrives.
		datainit();
		adapter = new Myself_fourrow_adapter(tasknoteActivity, title, text1, text2, text3);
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

	/**
	 * Replaces the four lists with new ones holding a single empty placeholder row, which page 0's
	 * first record overwrites.
	 */
	private static void datainit() {
		title = new ArrayList<String>();
		text1 = new ArrayList<String>();
		text2 = new ArrayList<String>();
		text3 = new ArrayList<String>();
		title.add("");
		text1.add("");
		text2.add("");
		text3.add("");
	}

	/**
	 * Returns the body with each line followed by a newline. Any exception, including the
	 * IOException getInputStream throws for an HTTP error status, sends message 3 and returns ""
	 * with cannext still false.
	 */
	private static String getURLResponse(String url) {
		HttpURLConnection conn = null;
		String resultData = "";
		InputStream is = null;
		try {
			URL getUrl = new URL(url);
			conn = (HttpURLConnection) getUrl.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(true);
			conn.setRequestMethod("GET");// 传送的方法
			conn.setConnectTimeout(30000);// 连接主机的超时时间（单位：毫秒）
			conn.setReadTimeout(30000);// 从主机读取数据的超时时间（单位：毫秒）
			int code = conn.getResponseCode();
			Constants.export(code + "", output);
			is = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader bufferReader = new BufferedReader(isr);

			String inputLine = "";
			while ((inputLine = bufferReader.readLine()) != null) {
				resultData += (inputLine + "\n");
			}
			cannext = true;
		} catch (Exception e) {
			e.printStackTrace();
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
	 * Appends one row per array element, then picks the message for the handler; a malformed array
	 * or a missing key sends message 3 instead.
	 */
	protected static void JSONAnalysis(String jsondata) {
		try {
			JSONArray arr = new JSONArray(jsondata); // 将传进来的json串转换成json数组
			double coin = 0;
			String coinText;
			DecimalFormat df = new DecimalFormat("0.00");// 定义格式，保留两位小数
			for (int i = 0; i < arr.length(); i++) { // for循环将json数组里的
				JSONObject row = (JSONObject) arr.get(i); // json对象一个一个取出来
				// Coin is shown in units of ten thousand with two decimals, e.g. 123456 becomes
				// 12.3456, formatted "12.35", shown as "12.35万".
				coin = row.getDouble("coin") / 10000;
				coinText = df.format(coin);
				// The first record of page 0 overwrites the placeholder row from datainit instead
				// of adding a second row.
				if (i == 0 && page == 0) {
					title.set(0, row.getString("name"));
					text1.set(0, row.getString("content"));
					text2.set(0, row.getString("time"));
					text3.set(0, coinText + "万");
					System.err.println("00000");
				} else {
					title.add(row.getString("name"));
					text1.add(row.getString("content"));
					text2.add(row.getString("time"));
					text3.add(coinText+"万");
				}
			}
			// A blank name, or a JSON null that getString turns into the text "null", means there
			// are no records, so the lists go back to the single placeholder.
			if(title.get(0).equals("null") || title.get(0).equals("")){
				had = true;
				datainit();
			}
			if(!had){
				if(page == 0)
					handler.sendEmptyMessage(1);
				else 
					handler.sendEmptyMessage(4);
			} else{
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
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;    
        // For example, with row 5 first visible and 8 rows on screen, the last visible index is
        // 12.
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1; 
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(adapter != null){
			int itemsLastIndex = adapter.getCount() - 1;    //数据集最后一项的索引
	        // Adds one because the footer is an extra item after the adapter's rows.
	        int lastIndex = itemsLastIndex + 1;             //加上底部的loadMoreView项  
	        // Reaching the bottom only logs; the next page loads only from a footer tap.
	        if(scrollState == OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex){
	        	Log.i("到达底部", "loading...");
	      }
		}
	}
	/**
	 * Shows the loading label and animation, then requests the next page.
	 */
	public void loadMore(View view) {  
        loadmoretext.setText("loading...");
        loadmoreanimation.start();
        // 开始加载下一页
        loadData();  
    } 
	/**
	 * The page number is incremented before message 0 starts the fetch, so the request asks for
	 * the next page.
	 */
	private void loadData() {
		// 页码加一并请求服务器数据
		page++;
		
		handler.sendEmptyMessage(0);
	}
	@Override
	protected void onDestroy (){
		super.onDestroy();
		// Static fields outlive the activity, so they are reset here; the nulled title list makes
		// the handler drop late messages.
		page = 0;
		list = null;
		adapter = null;
		title = null;
		text1 = null;
		text2 = null;
		text3 = null;
		loadmoreimage = null;
		loadmoretext = null;
		loadmorelayout = null;
		loadmoreanimation = null;
		clicked = false;
		had = false;
	}
}
