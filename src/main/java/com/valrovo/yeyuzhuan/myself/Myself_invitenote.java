/*
 * Shows the signed-in user's invite records: three summary numbers above a paged list of rows,
 * each with an ID, a time and a gain amount. The work runs in three steps. The host screen posts
 * message 0 to the static handler. The handler starts a worker thread that fetches one page and
 * parses it. The parser then posts message 1, 2 or 3 back so the views change on the UI thread.
 * All state is static and shared between the thread, the handler and the activity instance, so
 * onDestroy resets it.
 */
package com.valrovo.yeyuzhuan.myself;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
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
import org.json.JSONTokener;

public class Myself_invitenote extends Activity implements OnScrollListener{
	private static LinearLayout loadmorelayout;
	private static View loadMoreView;
	private static ImageView loadmoreimage;
	private static TextView loadmoretext;	
	/**
	 * Set in onScroll to the index of the last visible row, and compared with the adapter count in
	 * onScrollStateChanged.
	 */
	private static int visibleLastIndex = 0;   //最后的可视项索引
	private static int visibleItemCount;       // 当前窗口可见项总数
	private static Myself_threerow_adapter adapter;
	private static AnimationDrawable loadmoreanimation;
	/**
	 * Blocks repeat load-more taps while a request is running; handler message 3 clears it when
	 * more pages may remain.
	 */
	private static boolean clicked = false;
	private static final boolean output = true;
	private static Myself_invitenote invitenoteActivity;
	/**
	 * times and notes carry the raw "invite" and "detail" JSON strings from the first parse step
	 * to the next two.
	 */
	private static String times, notes, account, url, data;
	private static String[] result;
	private static ArrayList<String> title = null, text1, text2;
	/**
	 * Set when the parsed list has no real first row; it stays set until onDestroy, so later
	 * replies also go to message 1.
	 */
	private static boolean had = false;
	/**
	 * Zero-based page number sent to the server; loadData increments it and onDestroy resets it.
	 */
	private static int page = 0;
	private static TextView myself_invitenote_text1, myself_invitenote_text2, myself_invitenote_text3;
	private static ListView list;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myself_invitenote);
		
		SysApplication.getInstance().addActivity(this); 
		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		account = getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("USER_NAME", "");
		
		invitenoteActivity = this;
		// datainit must run before init, because init copies the values in result into the summary
		// text views.
		datainit();		
		init();
		
		adapter = new Myself_threerow_adapter(this,title,text1,text2);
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
	 * Builds one placeholder row of empty strings. For page 0, JSONAnalysis2 overwrites slot 0
	 * instead of appending, so the first real row replaces the placeholder.
	 */
	private static void datainit(){
		title = new ArrayList<String>();
		text1 = new ArrayList<String>();
		text2 = new ArrayList<String>();
		
		result = new String[3];
		result[0] = "";
		result[1] = "";
		result[2] = "";
		
		title.add("");
		text1.add("");
		text2.add("");
	}
	private void init(){		
		list = (ListView)findViewById(R.id.myself_detaillist_yaoqingjilu);
		list.setDividerHeight(0);
		list.setOnScrollListener(this);
				
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_loadmore, null);
		loadmoreimage = (ImageView)loadMoreView.findViewById(R.id.list_loadmore_image);
		loadmoretext = (TextView)loadMoreView.findViewById(R.id.list_loadmore_text);
		loadmorelayout=(LinearLayout)loadMoreView.findViewById(R.id.list_loadmore_layout);
		loadmorelayout.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// The flag is set after loadMore, so one tap sends one request.
				if(!clicked){					
					loadMore(loadMoreView);
					clicked = true;
				}
			}
		});
		// The footer image's background must be an AnimationDrawable for this cast; message 3
		// later stops it and shows frame 0 again.
		loadmoreanimation = (AnimationDrawable) loadmoreimage.getBackground();
		
		myself_invitenote_text1 = (TextView)findViewById(R.id.myself_invitenote_text1);
		myself_invitenote_text1.setText(result[0]);
		myself_invitenote_text2 = (TextView)findViewById(R.id.myself_invitenote_text2);
		myself_invitenote_text2.setText(result[1]);
		myself_invitenote_text3 = (TextView)findViewById(R.id.myself_invitenote_text3);
		myself_invitenote_text3.setText(result[2]);
		
	}
	
	/**
	 * Returns the whole response body with a newline after each line, or "" on any failure. On
	 * failure it also posts message 2 so the user sees the network toast.
	 */
	private static String getURLResponse(String url){

		HttpURLConnection conn = null;
		InputStream is = null;
		String resultData = ""; 
		try{
			URL MyURL = new URL(url);
			conn = (HttpURLConnection)MyURL.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(true);
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			int code = conn.getResponseCode();
			Constants.export((code+""), output);
			is = conn.getInputStream();
			String readLine;
			BufferedReader bufferReader = new BufferedReader(new InputStreamReader(is));
			while( ( readLine = bufferReader.readLine() ) != null){
				resultData += readLine + "\n";
			}
			// Reached only when the whole body was read, so the runnable parses only successful
			// responses.
			cannext1 = true;
		}catch(Exception exception){
			exception.printStackTrace();
			handler.sendEmptyMessage(2);
			resultData = "";
		}finally{
			if(is != null){
				try {
					is.close();
				} 
				catch (IOException ioe) {
					ioe.printStackTrace();
				}       
			}
			if(conn != null){
				conn.disconnect();
			}
		}

		return resultData;
	}
	
	/**
	 * Message codes: 0 starts the fetch thread, 1 shows a first page or an empty result, 2 shows
	 * the network error, 3 adds a later page. Each message runs on the main thread.
	 */
	static Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			// onDestroy sets title to null, so messages that arrive after the screen is gone are
			// dropped.
			if(title == null){// 页面已销毁，不再显示
				return;
			}
			if(msg.what == 0){ 
				new Thread(runnable).start();
			}else if(msg.what == 1){
				// The footer appears only when the first page brings exactly 20 rows, the page
				// size this class assumes here and in message 3.
				if(title.size() == 20){
					list.addFooterView(loadMoreView);
				}
				
				myself_invitenote_text1.setText(result[0]);
				myself_invitenote_text2.setText(result[1]);
				myself_invitenote_text3.setText(result[2]);
				
				// A new adapter is built because datainit may have replaced the lists after the
				// old adapter was set.
				adapter = new Myself_threerow_adapter(invitenoteActivity,title,text1,text2);
				list.setAdapter(adapter);
				
				if(Myself_main.myself_getloading_loadimg.getVisibility() == View.VISIBLE){
					Myself_main.stopload();
				}	
			}else if(msg.what == 2){
				list.removeFooterView(loadMoreView);
				Toast.makeText(invitenoteActivity, invitenoteActivity.getResources().getString(R.string.nonettips), Toast.LENGTH_SHORT).show();
				if(Myself_main.myself_getloading_loadimg.getVisibility() == View.VISIBLE){
					Myself_main.stopload();
				}
			}else if(msg.what == 3){
				// Example: on page 1 with 35 rows, maxnum is 40 and 35 < 40, so there are no more
				// pages and the footer is removed.
				int maxnum = (page+1)*20;
				if(title.size() < maxnum){
					list.removeFooterView(loadMoreView);
				}else{
					clicked = false;
					loadmoreanimation.stop();
					loadmoreanimation.selectDrawable(0);
					loadmoretext.setText("点击加载更多");
				}
				adapter.refresh(invitenoteActivity, title, text1, text2);
			}
			
			super.handleMessage(msg);
		}
	};
	
	static Runnable runnable= new Runnable(){
		public void run() {
			try{
				// Cleared first so a failed fetch or a missing field skips the later parse steps.
				cannext1 = cannext2 = cannext3 = false;// 只解析本次请求的数据
				url = "http://api.app.example/androidAPI.php?action=Main_myself_InviteNote&username="+account+"&page="+page+Constants.genal(invitenoteActivity);				
				data = getURLResponse(url);	
				Constants.export("个人中心——邀请记录——>接口："+url,output);
				Constants.export("个人中心——邀请记录——>数据："+data,output);
				
				if(data == null){
					data = "";
				}
				
				// The steps must run in this order: step 0 sets times, notes and the flags that
				// decide whether steps 1 and 2 run.
				if(cannext1)
					JSONAnalysis0(data);
				if(cannext2)
					JSONAnalysis1(times);
				if(cannext3)
					JSONAnalysis2(notes);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	
	private static boolean cannext1 = false,cannext2 = false,cannext3 = false;
	protected static void JSONAnalysis0(String jsonString){
		try{
			JSONTokener jsonParser = new JSONTokener(jsonString);
			JSONObject json = (JSONObject) jsonParser.nextValue();
			
			times = json.getString("invite");
			notes = json.getString("detail");
			
			// An empty or "null" invite field replaces result with a fresh three-slot array
			// holding no values.
			if(times.equals("") || times.equals("null")){
				result = new String[3];
			}else{
				cannext2 = true;
			}
			
			if(notes.equals("") || notes.equals("null")){
				
			}else{
				cannext3 = true;
			}			
		}catch(Exception e){
			e.printStackTrace();
			handler.sendEmptyMessage(2);
		}
	}
	/**
	 * Fills result from invite1 to invite3. If a key is missing, the slots after the failed read
	 * keep no value.
	 */
	protected static void JSONAnalysis1(String jsonString){
		result = new String[3];
		try{
			JSONTokener jsonParser = new JSONTokener(jsonString);
			JSONObject json = (JSONObject) jsonParser.nextValue();
			
			result[0] = json.getString("invite1");
			result[1] = json.getString("invite2");
			result[2] = json.getString("invite3");
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	protected static void JSONAnalysis2(String jsonString){
		try{
			JSONArray detail = new JSONArray(jsonString);
			DecimalFormat df=new DecimalFormat("0.00");
			for(int i=0;i<detail.length();i++){
				JSONObject row = (JSONObject) detail.get(i);
				
				// Example: a gain of 123456 becomes 12.3456 and formats as "12.35", shown as
				// "12.35万".
				double gain = row.getDouble("gain")/10000.00;
				String gainText = df.format(gain);
				if(i==0 && page == 0){
					title.set(0, row.getString("ID"));
					text1.set(0, row.getString("time"));
					text2.set(0, gainText + "万");
				}else{
					title.add(row.getString("ID"));
					text1.add(row.getString("time"));
					text2.add(gainText + "万");
				}	
			}			
			// A first ID of "" or "null" means there are no records, so the lists go back to a
			// single blank row.
			if(title.get(0).equals("null") || title.get(0).equals("")){
				had = true;
				datainit();
			}
			if(!had){
				if(page == 0){
					handler.sendEmptyMessage(1);
				}else{
					handler.sendEmptyMessage(3);
				}
			}else{
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		}catch(Exception e){
			e.printStackTrace();
			
			Message message = new Message();
			message.what = 2;
			handler.sendMessage(message);
		}
		

	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// lastIndex equals the adapter count, which is the position of the footer row when the
		// footer is attached; reaching it only logs.
		int itemsLastIndex = adapter.getCount() - 1;    //数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1;
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE  && visibleLastIndex == lastIndex) {
			Log.i("到达底部", "loading...");
		}
	}
	public void loadMore(View view){
		loadmoretext.setText("loading...");
		loadmoreanimation.start();
		loadData();
	}
	private void loadData(){
		// The page number grows before the request is posted, so the worker thread asks for the
		// next page.
		page++;
		handler.sendEmptyMessage(0);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Resets the shared static state so the next instance starts at page 0 with taps allowed
		// again.
		page = 0;
		title = null;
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
