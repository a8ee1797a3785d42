/*
 * Shows three amounts in a header and a ten-row list of labels and values for the stored account.
 * All of this state lives in static fields shared by the activity, a static Handler and a worker
 * Runnable. A fetch starts when loadData raises page and posts message 0. The handler then runs
 * the Runnable on a new thread, which downloads the account's JSON data. JSONAnalysis fills result
 * and text and posts 1, 2 or 3 back to the handler. onCreate must run first, because init and the
 * handler use the static activity reference.
 */
package com.valrovo.yeyuzhuan.myself;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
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

public class Myself_userinfo extends Activity implements OnScrollListener{
	/**
	 * Gates the logging of the response code, the URL and the body through Constants.export.
	 */
	private static final boolean output = true;
	private static String account,data,url;
	private static Myself_userinfo userinfoActivity;
	private static TextView myself_userinfo_gongzhuan1,myself_userinfo_gongzhuan2,myself_userinfo_yidui,myself_userinfo_kedui;
	private static ListView list;
	private static Myself_tworow_adapter adapter;
	/**
	 * Three header amounts: index 0 feeds both gongzhuan views, 1 the yidui view and 2 the kedui
	 * view; JSONAnalysis fills them and init copies them into the views.
	 */
	private static String[] result;
	private static int visibleLastIndex = 0; //最后的可视项索引   
    private static int visibleItemCount;// 当前窗口可见项总数  
    private static View loadMoreView; //页脚View 
    private static Button loadMoreButton;
	private static String finaltitle[] = {"已完成流程","已完成任务","兑换记录","邀请记录","已获分成","已获积分","用户帐号","QQ","手机","邮箱"};
	/**
	 * title and text are parallel lists with one entry per finaltitle label, so text index n is
	 * the value for label n; onDestroy nulls title, and the handler reads that as the page being
	 * gone.
	 */
	private static ArrayList<String> title = null;
	private static ArrayList<String> text = null;
	/**
	 * Set when a record has an empty or "null" allcoins; only onDestroy clears it, so once set,
	 * later loads in the same activity post message 2 and leave the views unchanged.
	 */
	private static boolean had = false;
	/**
	 * Sent with each request; loadData increments it before queueing a fetch, so the first fetch
	 * it triggers asks for page 1.
	 */
	private static int page = 0;
	/**
	 * Set by getURLResponse only after the whole body was read; the worker parses only when it is
	 * true.
	 */
	private static boolean cannext = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myself_userinfo);
		SysApplication.getInstance().addActivity(this);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 锁定竖屏 
		
		// A missing user name gives an empty string, which still goes into the request URL and
		// into list row 6.
		SharedPreferences mSp =getSharedPreferences("userInfo", MODE_PRIVATE);
		account = mSp.getString("USER_NAME", "");
		
		userinfoActivity = this;
		title = new ArrayList<String>();
		text = new ArrayList<String>();
		for(int i=0;i<finaltitle.length;i++){
			title.add(finaltitle[i]);
			text.add("");
		}
		result = new String[3];
		for(int i=0;i<result.length;i++){
			result[i] = "";
		}

		init();
		adapter = new Myself_tworow_adapter(this, title, text);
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
	 * Rebinds the header views and copies result into them; message 1 calls it again so freshly
	 * parsed amounts reach the screen, which needs userinfoActivity set and its layout inflated.
	 */
	private static void init(){
		list = (ListView)userinfoActivity.findViewById(R.id.myself_detaillist_wodeziliao);
		list.setDividerHeight(0);
		
		myself_userinfo_gongzhuan1 = (TextView)userinfoActivity.findViewById(R.id.myself_userinfo_gongzhuan1);
		myself_userinfo_gongzhuan1.setText(result[0]);
		myself_userinfo_gongzhuan2 = (TextView)userinfoActivity.findViewById(R.id.myself_userinfo_gongzhuan2);
		myself_userinfo_gongzhuan2.setText(result[0]);
		myself_userinfo_yidui = (TextView)userinfoActivity.findViewById(R.id.myself_userinfo_yidui);
		myself_userinfo_yidui.setText(result[1]);
		myself_userinfo_kedui = (TextView)userinfoActivity.findViewById(R.id.myself_userinfo_kedui);
		myself_userinfo_kedui.setText(result[2]);
	}
	
	/**
	 * Reads the whole body line by line, adding a newline after each line; on any failure it posts
	 * message 3 and returns an empty string with cannext still false, so the caller skips parsing.
	 */
	private static String getURLResponse(String url) {
		String resultData = "";
		InputStream is = null;
		HttpURLConnection conn = null;
		try {
			URL urls = new URL(url);
			conn = (HttpURLConnection) urls.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true); // 使用 URL 连接进行输出
			conn.setUseCaches(true);
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			int code = conn.getResponseCode();
			if (output)
				Constants.export(code + "", output);
			is = conn.getInputStream();
			BufferedReader bufferReader = new BufferedReader(
					new InputStreamReader(is));
			String inputLine = "";
			while (((inputLine = bufferReader.readLine()) != null)) {
				resultData += inputLine + "\n";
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
	 * Expects a JSON array; a record whose allcoins is empty or "null" only sets had, otherwise
	 * its fields overwrite the locals and text rows 0 to 3, so the last valid record wins and an
	 * empty array leaves every amount at zero.
	 */
	protected static void JSONAnalysis(String data) {
		try {
			JSONArray arr = new JSONArray(data);
			JSONObject info;
			double allcoins,yidui,kedui,fencheng;
			String jifen,QQ,phone,email;
			result = new String[3];
			allcoins = yidui = kedui = fencheng = 0;
			jifen=QQ=phone=email="";
			for (int i = 0; i < arr.length(); i++) {
				info = (JSONObject) arr.get(i);
				if (info.getString("allcoins").equals("null")||info.getString("allcoins").equals("")) {
					had = true;
				}else{
					allcoins = info.getDouble("allcoins");
					yidui = info.getDouble("yidui");
					kedui = info.getDouble("kedui");
					text.set(0, info.getString("tasknote"));
					text.set(1, info.getString("processnum"));
					text.set(2, info.getString("exchangenote"));
					text.set(3, info.getString("invitenote"));
					fencheng = info.getDouble("gain");
					jifen = info.getString("jifen");
					QQ = info.getString("QQ");
					phone = info.getString("phone");
					email = info.getString("email");
				}
			}
			
			// Amounts are shown in units of ten thousand with two decimals, e.g. allcoins 123456
			// gives 12.3456, formatted as "12.35万"; fencheng goes into text row 4.
			DecimalFormat df = new DecimalFormat("0.00");
			String allcoinsText=df.format(allcoins/10000);
			String yiduiText=df.format(yidui/10000);
			String keduiText=df.format(kedui/10000);
			String fenchengText=df.format(fencheng/10000);
			
			result[0] = allcoinsText+"万";
			result[1] = yiduiText+"万";
			result[2] = keduiText+"万";
			text.set(4, fenchengText+"万");
			text.set(5, jifen+"");
			text.set(6, account);
			text.set(7, QQ);
			text.set(8, phone);
			text.set(9, email);

			// Message 1 redraws the header and list; message 2 only stops the loading indicator.
			if(!had){
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}else{
				Message message = new Message();
				message.what = 2;
				handler.sendMessage(message);
			}
			
		} catch (Exception e) {
			// A parse error or a missing key also ends in the network-error toast through message
			// 3.
			e.printStackTrace();
			handler.sendEmptyMessage(3);
		}
	}
	
	
	/**
	 * Dispatches on what: 0 starts a fetch on a new thread, 1 rebuilds the header and adapter, 1,
	 * 2 and 3 stop Myself_main's loading indicator when it is visible, and 3 also shows a toast.
	 */
	static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (title == null) {// 页面已销毁，不再显示
				return;
			}
			if (msg.what == 0) {
				new Thread(runnable).start();
			} else if (msg.what == 1) {
				init();
				adapter = new Myself_tworow_adapter(userinfoActivity, title, text);
				list.setAdapter(adapter);
				if (Myself_main.myself_getloading_loadimg.getVisibility() == View.VISIBLE) {
					Myself_main.stopload();
				}
			}else if (msg.what == 2) {
				if (Myself_main.myself_getloading_loadimg.getVisibility() == View.VISIBLE) {
					Myself_main.stopload();
				}
			} else if (msg.what == 3) {
				Toast.makeText(userinfoActivity, userinfoActivity.getResources().getString(R.string.nonettips), Toast.LENGTH_SHORT).show();
				if (Myself_main.myself_getloading_loadimg.getVisibility() == View.VISIBLE) {
					Myself_main.stopload();
				}
			} 
			super.handleMessage(msg);
		}
	};
	/**
	 * Runs off the UI thread: builds the request from account, page and Constants.genal, fetches
	 * and logs the result, then parses only if the fetch completed.
	 */
	static Runnable runnable = new Runnable() {
		public void run() {
			try {
				cannext = false;// 本次请求成功后才解析
				url = "http://api.rewardapp.example/androidAPI.php?action=Main_myself_PersonInfo&username="+account
						+ "&page=" + page + Constants.genal(userinfoActivity);
				data = getURLResponse(url);
				Constants.export("个人中心——个人资料——>接口：" + url, output);
				Constants.export("个人中心——个人资料——>数据：" + data, output);

				if (data == null) {
					data = "";
				}
				if (cannext){
					JSONAnalysis(data);
				}
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
        this.visibleItemCount = visibleItemCount;
		
		// For example, firstVisibleItem 3 with 5 visible rows gives 7.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = adapter.getCount() - 1;  //数据集最后一项的索引  
		
        // One past the last adapter item is where a footer row would sit, e.g. 10 items give 10;
        // reaching it while idle only writes a log line.
        int lastIndex = itemsLastIndex + 1;             //加上底部的loadMoreView项  
        
        if(scrollState == OnScrollListener.SCROLL_STATE_IDLE        
                && visibleLastIndex == lastIndex ){ 
        	Log.i("到达底部", "loading...");
        } 
	}
	
	/** 
     * 加载更多
     * @param view 
     */  
    public static void loadMore(View view){  
    	loadMoreButton.setText("loading...");
    	// loadData only queues the fetch, so the notify and reselect below run before any new data
    	// arrives.
    	loadData();
        adapter.notifyDataSetChanged();   //通知底层被改变  
        
        // visibleLastIndex - visibleItemCount + 1 is the first visible row from the last onScroll,
        // e.g. 7 - 5 + 1 = 3, so the list keeps its position.
        list.setSelection(visibleLastIndex - visibleItemCount + 1);
        loadMoreButton.setText("点击加载更多");
    } 
    
 // 执行 获取更多
 	private static void loadData() {
 		// 发出更新请求
 		page++;
 		// Message 0 makes the handler start the worker thread.
 		handler.sendEmptyMessage(0);
 	}
    
    
	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// The statics outlive the activity, so resetting them lets a new instance start again from
    	// page 0 with had cleared.
    	page = 0;
    	
    	list = null;
    	title = null;
    	text = null;
    	had = false;
    }
	
}
