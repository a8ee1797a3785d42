/*
 * Shows the points ranking page inside the ranking screen and loads its rows from the network on
 * demand. onCreate reads the stored account, builds the request address and binds one blank row.
 * Nothing is fetched until the static handler gets message 0, which PaiHangBang_main sends the
 * first time this tab is selected. The handler then starts a thread that runs runnable. Runnable
 * downloads through getURLResponse, and JSONAnalysis fills three static arrays and posts message 1
 * to rebind the list, or message 2 to show a network tip. All state is static and shared between
 * the worker thread and the handler.
 */
package com.valrovo.yeyuzhuan.more.Paihangbang;

import android.app.Activity;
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

public class JFActivity extends Activity {
	/**
	 * Lets the static handler use this activity as the Context for the adapter and the Toast. It
	 * is set in onCreate, so handler messages rely on onCreate having run first.
	 */
	private static JFActivity jfActivity;
	private static String url;
	private static String data;
	/**
	 * title, text1 and text2 are parallel arrays holding the rank, username and gain of each row.
	 * They always have the same length, and JSONAnalysis replaces them as a whole.
	 */
	private static String[] title;
	private static String[] text1;
	private static String[] text2;
	private static ListView lvList;
	private static TextView more_paihangbang_paiming2;
	private static String account;
	private static boolean had=false;//用于标记列表中是否有用户名为空的项
	/**
	 * Becomes true once a response body has been read completely, and runnable parses data only
	 * when it is set.
	 */
	private static boolean cannext=false;//用于标记网络是否取得到

	private static final boolean output=true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_paihangbang_detail);
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//强制为竖屏
		//取账号
		SharedPreferences userInfo = getSharedPreferences("userInfo", MODE_PRIVATE);
    	account=userInfo.getString("USER_NAME", "");
		// The result of Constants.genal(this) is appended to the query string.
		url="http://api.rank.example/androidAPI.php?action=main_more_ranking&type=JF"+Constants.genal(this);//生成地址
		jfActivity=this;
		init();
		//显示空页面
		title = new String[1];
		title[0]="";
		text1 = new String[1];
		text1[0]="";
		text2 = new String[1];
		text2[0]="";
		lvList.setAdapter(new MyAdapter(this, title,text1,text2));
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
	
	public void init(){
		more_paihangbang_paiming2 =(TextView)findViewById(R.id.more_paihangbang_paiming2);
		lvList = (ListView) findViewById(R.id.more_paihangbang_lvList);
		lvList.setDividerHeight(0);
	}
	
	/**
	 * 根据URL获取传回来的数据
	 * 
	 * @param urlString
	 *            请求的URL路径。
	 */
	private static String getURLResponse(String urlString) {
		// Returns the body with "\n" after every line, so lines "a" and "b" give "a\nb\n". On any
		// exception it posts message 2 and returns "".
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
			// getResponseCode sends the request, and the status code is only logged; the body is
			// read whatever the code is.
			int code=conn.getResponseCode();
			Constants.export(code+"",output);
			is = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader bufferReader = new BufferedReader(isr);
			String inputLine = "";
			while ((inputLine = bufferReader.readLine()) != null) {
				resultData += inputLine + "\n";
			}
			cannext=true;
		} catch (Exception e) {
			e.printStackTrace();
			// 发送网络连接错误消息
			handler.sendEmptyMessage(2);
			return "";
		} finally {
			// The finally block closes the stream and disconnects on both the success path and the
			// failure path.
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
	 * Runs on the background thread that the handler starts for message 0, so network work stays
	 * off the handler's thread.
	 */
	static Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				data =getURLResponse(url);// 链接网络处理数据
				Constants.export("更多——排行榜——积分高手——>接口："+url,output);
				Constants.export("更多——排行榜——积分高手——>数据："+data,output);
				
				if (data == null) {
					data = "";// 数据是空的话显示空
				}
				// When the download failed, message 2 has already been posted, so skipping parsing
				// here avoids a second error message.
				if (cannext) {
					//只有联网成功时才能取到 cannext
					JSONAnalysis(data);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			//处理取数据、刷新列表和网络错误的handler
			if (msg.what == 0) {
				new Thread(runnable).start();// 新线程来根据URL取数据
				
			} else if (msg.what == 1) {
				// Each row whose username equals the stored account sets the rank label to that
				// row's rank, and later matches overwrite earlier ones. With no match the label
				// keeps its old text.
				for(int i=0;i<text1.length;i++){
					if(account.equals(text1[i]))
						more_paihangbang_paiming2.setText(title[i]);
				}
				//List ini
				//绑定List
				lvList.setAdapter(new MyAdapter(jfActivity, title,text1,text2));
				// The spinner is stopped only if it is still showing.
				if(PaiHangBang_main.more_paihangbang_getloading_loadimg.getVisibility()==View.VISIBLE)
					PaiHangBang_main.stopload();
			} else if (msg.what == 2) {
				Toast.makeText(jfActivity, jfActivity.getResources().getString(R.string.nonettips),Toast.LENGTH_SHORT).show();
				PaiHangBang_main.stopload();
			}
			super.handleMessage(msg);
		}
	};
	 
	/**
	 * 根据接口的数据  生成List中的数据
	 * @param string
	 *              接口的数据
	 */
	protected static void JSONAnalysis(String string) {
		// Expects a JSON array of objects, each with string keys "rank", "username" and "gain". A
		// non-array or a missing key throws and leads to message 2. For example,
		// [{"rank":"1","username":"a","gain":"50"}] gives title {"1"}, text1 {"a"} and text2
		// {"50"}. An empty array posts message 1 and binds zero rows.
		try {
			JSONArray arr = null;
			arr = new JSONArray(string);
			had=false;//每次解析重新检查空用户名
			title = new String[arr.length()];
			text1 = new String[arr.length()];
			text2 = new String[arr.length()];
			for (int i = 0; i < arr.length(); i++) {
				JSONObject row = (JSONObject) arr.get(i);
				title[i]=row.getString("rank");
				text1[i]=row.getString("username");
				text2[i]=row.getString("gain");
				if(row.getString("username").equals(""))//如果有一项为空  则不显示
					had=true;
			}
			// If any username was empty, no rebind is posted. The adapter keeps the arrays it was
			// built with, even though the static arrays now hold the new rows.
			if(!had)//如果没有为空的数据
			{
				//往主线程发送信息
				Message message=new Message();
				message.what=1;
				handler.sendMessage(message);
			}
			else{//显示空页面
				if(PaiHangBang_main.more_paihangbang_getloading_loadimg.getVisibility()==View.VISIBLE)
					PaiHangBang_main.stopload();
			}
		} catch (Exception e) {
			e.printStackTrace();
			//往主线程发送信息
			handler.sendEmptyMessage(2);
		}
	}
}
