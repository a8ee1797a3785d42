/*
 * Shows the user's unfinished tasks in a list, filled from a JSON array fetched over HTTP.
 * onCreate reads the account from the "userInfo" preferences, stores itself and the list in static
 * fields and binds a one-row placeholder adapter. A what=0 message on the static handler starts
 * the static runnable on a new thread. The runnable downloads with getURLResponse and, only if the
 * body was fully read, parses it with JSONAnalysis, which fills the static arrays and posts what=1
 * (show the list), 2 (only end loading) or 3 (error toast). All of this state is static, shared by
 * every instance, and reset in onDestroy.
 */
package com.valrovo.yeyuzhuan.home.woderenwu;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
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
import org.json.JSONException;
import org.json.JSONObject;

public class NoFinish extends Activity {
	private static final boolean output=true;
	
	private static ListView home_mytask_detaillist_weiwancheng;
	private static FourRow_adapter adapter;
	/**
	 * Parallel per-row arrays: index i in each describes the same task. JSONAnalysis replaces all
	 * of them except text3, which is set only by its initializer and by onDestroy.
	 */
	private static String[] title,text1,text2,text3 = {""},size,iconurl,detailurl;
	
	/**
	 * Static reference to the live activity, which the static handler uses as the Context for
	 * adapters and toasts.
	 */
	private static NoFinish nofinishActivity;
	
    private static String data,url,account;
    /**
     * had marks that at least one entry had an empty or "null" name. cannext becomes true once
     * getURLResponse has read a whole body and stays true until onDestroy.
     */
    private static boolean had=false,cannext=false;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_mytask_nofinish);
		SysApplication.getInstance().addActivity(this);
		//禁止横屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		//读取SP
		SharedPreferences sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// The account is an empty string when nothing is stored. It is appended to the request URL
		// as it is.
		account = sp.getString("USER_NAME", "");
		
        nofinishActivity=this;
        
        //未完成任务列表
        home_mytask_detaillist_weiwancheng = (ListView)findViewById(R.id.home_mytask_detaillist_weiwancheng);
        home_mytask_detaillist_weiwancheng.setDividerHeight(0);
        
        // One empty row gives the list something to bind before data arrives. A what=1 message
        // later replaces it.
        title = new String[1];
        title[0] = "";
        text1 = new String[1];
        text1[0] = "";
        text2 = new String[1];
        text2[0] = "";
        
        adapter = new FourRow_adapter(nofinishActivity, title, text1, text2, text3, size, iconurl, detailurl, 0);
		home_mytask_detaillist_weiwancheng.setAdapter(adapter);
	}
	
	/****************************************************
	 * 							友盟统计
	 ****************************************************/
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**网络接口请求**/
	//获取数据
	private static String getURLResponse(String urlString){
	    String resultData = "";
	    URL url = null;
	    HttpURLConnection conn = null;
	    InputStream is = null;
	    try {
	        url = new URL(urlString);
	        conn = (HttpURLConnection) url.openConnection();

	        conn.setDoInput(true);
	        conn.setDoOutput(true);
	        conn.setUseCaches(true);
	        conn.setRequestMethod("GET");
	        conn.setConnectTimeout(30000);//30000毫秒
            conn.setReadTimeout(30000);
            
            // getResponseCode sends the request, and the code is only logged. For statuses of 400
            // and above, getInputStream throws, and the catch below handles it.
            int code = conn.getResponseCode();
            Constants.export(""+code,output);
            
	        is = conn.getInputStream();

	        InputStreamReader inputStreamReader = new InputStreamReader(is);
	        BufferedReader bufferReader = new BufferedReader(inputStreamReader);

	        String inputLine  = "";

	        while ((inputLine = bufferReader.readLine()) != null){
	            resultData += inputLine + "\n";
	        }
	        
	        // This is reached only after the last line was read, so the runnable parses only
	        // complete bodies.
	        cannext=true;
	    } catch (Exception e) {
	        e.printStackTrace();
	        // what=3 makes the handler show the no-network toast and then end loading through
	        // what=2. resultData is still returned, empty or partial.
	        handler.sendEmptyMessage(3);
		}finally{

	        // This cleanup runs on success and on failure. Both steps check for null because the
	        // failure can come before the stream or the connection exists.
	        if(is != null) {
	            try {
	                is.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        if(conn!=null){
	            conn.disconnect();
	        }
	    }
	    return resultData;
	}
	
	/** JSON解析 **/ 
	 protected static void JSONAnalysis(String json){        
                   
        try{ 
        	// had is reset on each parse so that an empty name in an earlier response does not
        	// carry over.
        	had=false;
        	JSONArray arr = new JSONArray(json);
        	// Every array takes the response length, so an entry skipped below leaves null at its
        	// index in all of them.
        	title=new String[arr.length()];
        	text1=new String[arr.length()];
        	text2=new String[arr.length()];
        	iconurl=new String[arr.length()];
        	size=new String[arr.length()];
        	detailurl=new String[arr.length()];
        	
        	for(int i=0; i<arr.length(); i++){ 
        		JSONObject task=(JSONObject) arr.get(i); 
        		// An entry whose name is empty or the text "null" is not copied and sets had. For
        		// names ["A", ""], index 1 stays null in every array and had ends true.
        		if(!task.getString("name").equals("null")&&!task.getString("name").equals("")){
        			title[i]=task.getString("name");
        			text1[i]=task.getString("finished");
        			text2[i]=task.getString("steps");
        			iconurl[i]=task.getString("icon");
        			size[i]=task.getString("size");
        			detailurl[i]=task.getString("detail");
        		}else{
        			had=true;
        		}
        	}
        	// had=false shows the parsed rows with what=1. This covers all names present and an
        	// empty array, which gives zero rows. Otherwise what=2 only ends loading, and the
        	// current list stays.
        	if(!had){
        		Message message = new Message();
        		message.what=1;
        		handler.sendMessage(message);
        	}else{
        		Message message = new Message();
        		message.what=2;
        		handler.sendMessage(message);
        	}
        }catch(JSONException ex){ 
        	// getString throws when a key is absent, so a malformed entry or a body that is not an
        	// array ends here. It is reported like a network failure.
        	ex.printStackTrace();
        	handler.sendEmptyMessage(3);
        }        
          
    }
	 
	 /****************************************************
		 * 							联网
	 ****************************************************/
	 static Handler handler = new Handler(){   
	        // The runnable posts from its worker thread, and the work happens here on the
	        // handler's looper. That looper belongs to the thread that initialised this class.
	        public void handleMessage(Message msg) { 
	        	if(msg.what==0){
	        		new Thread(runnable).start();//子线程去联网
	        	}else if(msg.what==1){
	        		// Builds a fresh adapter over the arrays JSONAnalysis just replaced, then
	        		// calls MyTask_main.stopload if its loading image is still visible.
	        		adapter = new FourRow_adapter(nofinishActivity, title, text1, text2, text3, size, iconurl, detailurl, 1);
	        		if(adapter!=null&&home_mytask_detaillist_weiwancheng!=null){
	        			home_mytask_detaillist_weiwancheng.setAdapter(adapter);
	        			if(MyTask_main.home_woderenwu_getloading_loadimg.getVisibility()==View.VISIBLE){
	        				MyTask_main.stopload();
	        			}
	        		}
	        	}else if(msg.what==2){
	        		if(MyTask_main.home_woderenwu_getloading_loadimg.getVisibility()==View.VISIBLE){
        				MyTask_main.stopload();
        			}
	        	}else if(msg.what==3){
	        		Toast.makeText(nofinishActivity, nofinishActivity.getResources().getString(R.string.nonettips), Toast.LENGTH_LONG).show();
	        		// The error path reuses what=2, so loading ends the same way as when the
	        		// result has an empty name.
	        		handler.sendEmptyMessage(2);
	        	}
	        	super.handleMessage(msg);    
	        }    
	 }; 
	 
	 //子线程请求接口并解析
	 static Runnable runnable = new Runnable(){
	     public void run(){    
	         //获取要解析的JSON数据
	         try{
	        	 // The URL is rebuilt on each run from the stored account plus the string returned
	        	 // by Constants.genal for the activity.
	        	 url="http://api.tasks.example/androidAPI.php?action=Main_home_myTaskNote&type=notfinish&username="+account
	        	 		+Constants.genal(nofinishActivity);
	        	 data = getURLResponse(url);
	 	        Constants.export("首页——我的任务——未完成任务——>接口："+url,output);
	 	        Constants.export("首页——我的任务——未完成任务——>数据："+data,output);
	 	        if(data==null){
	        		data="";
	        	}
	        	
	        	// Parsing is skipped when no complete body has been read. In that case
	        	// getURLResponse has already posted what=3.
	        	if(cannext){
	        		NoFinish.JSONAnalysis(data);
	        	}
	         }catch(Exception e){       
	             e.printStackTrace();    
	         }    
	  
	     }     
	}; 
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resets the shared static fields so a later instance starts from the initial flags and
		// holds no references into the destroyed view tree.
		had=false;
		home_mytask_detaillist_weiwancheng=null;
		title=null;
		text1=null;
		text2=null;
		text3=null;
		data=null;
		iconurl=null;
		size=null;
		detailurl=null;
		url=null;
		account=null;
		cannext=false;
	}
}
