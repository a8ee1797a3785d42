/*
 * Shows a ranking list of type DZ, with each row's rank, player name and gain, and writes the
 * current user's rank into a header text. All state is static so the static handler and runnable
 * can reach it. Message 0 starts a worker thread that downloads JSON over HttpURLConnection;
 * JSONAnalysis then fills three arrays and posts message 1, and the handler binds a MyAdapter and
 * stops the loading image held by PaiHangBang_main. Failures post message 2, which shows a network
 * tip and also stops that image. onCreate must run before any message, since it sets the views,
 * account and url these use.
 */
package com.valrovo.yeyuzhuan.more.Paihangbang;

import android.annotation.SuppressLint;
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

public class DZActivity extends Activity{
	private static final boolean output=true;//log大开关
	/**
	 * Set in JSONAnalysis when any row's username is empty; in that case message 1 is not sent and
	 * only the loading image is stopped.
	 */
	private static boolean had=false;
	private static String[] title;//排序
	private static String[] text1;//玩家名
	private static String[] text2;//金币数
	private  static ListView lvList;//ListView

	/**
	 * Name from the userInfo preferences, compared with each row's username to find the header
	 * rank.
	 */
	private static String account;

	private static DZActivity dzActivity;

	private static TextView more_paihangbang_paiming2;
	private static TextView more_paihangbang_lan3;

	private static String url;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	 super.onCreate(savedInstanceState);	
	 setContentView(R.layout.more_paihangbang_detail);
	 SysApplication.getInstance().addActivity(this);
	 this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	 //玩家名
	 SharedPreferences sp = this.getSharedPreferences("userInfo",Context.MODE_PRIVATE);
		account = sp.getString("USER_NAME", "");
		
	 url ="http://api.service-host.example/androidAPI.php?action=main_more_ranking&type=DZ"+Constants.genal(this);
	 // Kept so the static handler has a Context for the adapter and the toast.
	 dzActivity=this;
	 // Must run first, because lvList is null until init looks it up.
	 init();
	 //先用空数据填充列表
	 title=new String[1];
	 title[0]="";
	 text1=new String[1];
	 text1[0]="";
	 text2=new String[1];
	 text2[0]="";
	 lvList.setAdapter(new MyAdapter(DZActivity.this,title,text1,text2));

	}

	/**
	 * 初始化
	 */
	public void init(){
		
		more_paihangbang_paiming2=(TextView)findViewById(R.id.more_paihangbang_paiming2);
		more_paihangbang_lan3=(TextView)findViewById(R.id.more_paihangbang_lan3);
		more_paihangbang_lan3.setText("赚取金币");
		lvList=(ListView)findViewById(R.id.more_paihangbang_lvList);
		//去掉ListView的分割线
		lvList.setDividerHeight(0);

	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@SuppressWarnings("deprecation")
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}
	@SuppressLint("HandlerLeak")
	static Handler handler=new Handler(){
        public void handleMessage(Message msg){
         if(msg.what==0){
        	    new Thread(runnable).start();//启动线程一起来加载数据，不然会卡
		}else if(msg.what==1){//往适配器
 	    	 // If several rows match account, the last one's rank is shown; no match leaves the
 	    	 // header text unchanged.
 	    	 for(int i=0;i<text1.length;i++){
	    		  if(account.equals(text1[i])){
	    			  more_paihangbang_paiming2.setText(title[i]);
	    			      
	    		  }
	    	    }
			  lvList.setAdapter(new MyAdapter(dzActivity,title,text1,text2));
		    	//取消初始页面的loading
				if(PaiHangBang_main.more_paihangbang_getloading_loadimg.getVisibility()==View.VISIBLE){
					PaiHangBang_main.stopload();
				   }
		}else if(msg.what==2){
			/*可用服务器 检测 */
			Toast.makeText(dzActivity, dzActivity.getResources().getString(R.string.nonettips),Toast.LENGTH_SHORT).show();
			PaiHangBang_main.stopload();
		}
		 super.handleMessage(msg);
		}
		};
		//---------------------------加载数据
		//让数据加载在一起不然卡
		static Runnable runnable=new Runnable() {
			@Override
			public void run() {
				try {
					// cannext is set inside getURLResponse, and only after the whole body was
					// read.
					data = getURLResponse(url);
					if(output)Constants.export("更多——排行榜——单周高手——>接口：" + url,true);
					if(output)Constants.export("更多——排行榜——单周高手——>数据：" + data,true);
					if (data == null){
						data ="";
					}
					if(cannext){
		    		    JSONAnalysis(data);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	private static boolean cannext=false;
	private static String  data;
	//---------------结束
	/**
	 * 获取向服务器请求的URLResource
	 * 
	 * @param url
	 *            请求加载网络数据的URL
	 * @return 经过字符串拼接的内容
	 */
	private static String getURLResponse(String url) {
		HttpURLConnection conn = null;
		InputStream is = null;
		// Starts empty, and each line is appended with a trailing newline, which the JSON parser
		// skips as whitespace.
		String data = "";
		try {
			URL url1 = new URL(url);
			conn = (HttpURLConnection) url1.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(true);
			conn.setRequestMethod("GET");
			// Connecting and reading each wait at most 30 seconds; a timeout throws and takes the
			// catch path.
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);
			int response = conn.getResponseCode();
			if(output)Constants.export(response+"", output);
			is = conn.getInputStream();
			String line = "";
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader bufferReader = new BufferedReader(isr);
			line = null;
			while ((line = bufferReader.readLine()) != null) {
				data += (line + "\n");
				
			}
			cannext=true;
		} catch (Exception e) {
			e.printStackTrace();
			 // Posts the network tip and returns an empty body.
			 handler.sendEmptyMessage(2);
			 data = "";
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return data;	
	}
	/**
	 * 解析服务器发来的JSON包
	 */

	protected static void JSONAnalysis(String data) {
		JSONArray arr;
		JSONObject row;
		try {
			arr = new JSONArray(data);
			had=false;//每次解析重新检查空用户名
			title = new String[arr.length()];// 排名
			text1 = new String[arr.length()];// 玩家名
			text2 = new String[arr.length()];// 金币数

			// The pattern 0.00 rounds to two decimals: a gain of 123456 becomes 12.3456 and then
			// "12.35万".
			DecimalFormat df = new DecimalFormat("0.00");
			double gain;
			String gainText;
			for (int i = 0; i < arr.length(); i++) {
				row = (JSONObject) arr.get(i);
				title[i] = row.getString("rank");
				text1[i] = row.getString("username");
				gain=row.getDouble("gain");
				gain/=10000;
				gainText =df.format(gain);//四舍五入，保存两位小数
				text2[i] = gainText+"万";
				// 检测一下是否有自己的名字在里面
				if (row.getString("username").equals("")) {
					had = true;
				}
			}
			// Message 1 is sent only when no row had an empty username.
			if(!had){//当得到最后一位显示的都没有自己，从本地得到数值到头部
				 Message message = new Message();
				 message.what=1;
				 DZActivity.handler.sendMessage(message);

	    	   }else{
	    	        //取消初始页面的loading
	    		 if(PaiHangBang_main.more_paihangbang_getloading_loadimg.getVisibility()==View.VISIBLE){
	    			 PaiHangBang_main.stopload();
					}
	    	   }
		} catch (Exception e) {
			e.printStackTrace();
			// Malformed or empty JSON, including the "" returned after a failed request, lands
			// here and shows the network tip.
			DZActivity.handler.sendEmptyMessage(2);
		}

	}


}
