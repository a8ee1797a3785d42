/*
 * Shows the tasks due today in a list, fetched as a JSON array over HTTP. onCreate reads the
 * account from the "userInfo" preferences and binds a ThreeRow_adapter in mode 3 over one-element
 * placeholder arrays. The first time the window gains focus, a what=0 message starts the static
 * runnable on a new thread. The runnable downloads with getURLResponse and, if the body was fully
 * read, JSONAnalysis fills nine static arrays. It then posts what=1, which rebinds the list with a
 * mode-1 adapter and ends loading, or what=2, which only ends loading. Failures post what=3 for a
 * toast. State is static and mostly cleared in onDestroy.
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
import org.json.JSONObject;

public class TodayTask extends Activity {
	private static final boolean output=true;
	
	private static ListView home_mytask_detaillist_jintianxu;
	private static ThreeRow_adapter adapter;
	/**
	 * Nine parallel per-row arrays that JSONAnalysis replaces together, so index i refers to the
	 * same task in each.
	 */
	private static String[] title,text1,text2,size,iconurl,detailurl,activity,taskid,softid;
	
	private static TodayTask todayactivity;
	
    private static String data,url,account;
    /**
     * had starts true and is not reset before parsing or in onDestroy. An empty response array
     * therefore keeps the previous value, which is true on first use. cannext is set once a
     * download completes.
     */
    private static boolean had=true,cannext=false;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_mytask_todaytask);
		SysApplication.getInstance().addActivity(this);
		//禁止横屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		//读取SP
		SharedPreferences sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		account = sp.getString("USER_NAME", "");
		
        //今日需完成任务列表
        home_mytask_detaillist_jintianxu = (ListView)findViewById(R.id.home_mytask_detaillist_jintianxu);
        home_mytask_detaillist_jintianxu.setDividerHeight(0);
        todayactivity=this;
        
        // All nine arrays get one empty element so the adapter can read every array at position 0
        // before data arrives.
        title = new String[1];
        title[0] = "";
        
        text1 = new String[1];
        text1[0] = "";
        
        text2 = new String[1];
        text2[0] = "";
        
        size= new String[1];
        size[0] = "";
        
        iconurl= new String[1];
        iconurl[0] = "";
        
        detailurl= new String[1];
        detailurl[0] = "";
        
        activity= new String[1];
        activity[0] = "";
        
        taskid= new String[1];
        taskid[0] = "";
        
        softid= new String[1];
        softid[0] = "";
        
        // Mode 3 removes the third cell, so the placeholder row shows no continue button.
        adapter = new ThreeRow_adapter(todayactivity, title, text1, text2, iconurl,
				size, detailurl, activity, taskid, softid, 3);
		home_mytask_detaillist_jintianxu.setAdapter(adapter);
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
	        
	        int code = conn.getResponseCode();
            Constants.export(""+code,output);
            
	        is = conn.getInputStream();

	        InputStreamReader inputStreamReader = new InputStreamReader(is);
	        BufferedReader bufferReader = new BufferedReader(inputStreamReader);

	        String inputLine  = "";

	        while ((inputLine = bufferReader.readLine()) != null){
	            resultData += inputLine + "\n";
	        }
	        
	        // This is reached only after the whole body was read, and the runnable parses only
	        // when it is set.
	        cannext=true;
	    } catch (Exception e) {
	        e.printStackTrace();
	        // Reports the failure through what=3, which shows the toast and ends loading. The
	        // empty or partial text is still returned.
	        handler.sendEmptyMessage(3);
		}finally{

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
        	JSONArray arr = new JSONArray(json);
        	title=new String[arr.length()];
        	text1=new String[arr.length()];
        	text2=new String[arr.length()];
        	iconurl=new String[arr.length()];
        	size=new String[arr.length()];
        	detailurl=new String[arr.length()];
        	activity=new String[arr.length()];
        	taskid=new String[arr.length()];
        	softid=new String[arr.length()];
        	
        	for(int i=0; i<arr.length(); i++){ 
        		JSONObject task=(JSONObject) arr.get(i); 
        		// had is overwritten for every element, so after the loop it reflects only the
        		// last one. For two entries where the second has an empty name and an empty tab,
        		// had ends false and the list is not rebound.
        		if(!task.getString("name").equals("")&&!task.getString("name").equals("null")){
        			had=true;
        		}else if(!task.getString("tab").equals("")&&!task.getString("tab").equals("null")){
        			had=true;
        		}else{
        			had=false;
        		}
    			// Every element is copied whether or not it passed the check above.
    			title[i]=task.getString("name");
    			text1[i]=task.getString("steps");
    			text2[i]="";
    			iconurl[i]=task.getString("icon");
    			size[i]=task.getString("size");
    			// The account is added as an extra query parameter. For example, detail
    			// "x.php?id=5" and account "u1" give "x.php?id=5&username=u1".
    			detailurl[i]=task.getString("detail")+"&username="+account;
    			// tab holds the class name that the adapter's continue button tries to open. An
    			// empty or "null" tab makes the button open the detail screen instead.
    			activity[i]=task.getString("tab");
    			taskid[i]=task.getString("taskid");
    			softid[i]=task.getString("softid");
        	}
        	if(had){
        		Message message = new Message();
        		message.what=1;
        		handler.sendMessage(message);
        	}else{
        		Message message = new Message();
        		message.what=2;
        		handler.sendMessage(message);
        	}
        }catch(Exception ex){ 
        	// This catches any exception, not only JSON errors, so a bad cast or a missing key is
        	// also reported with the no-network toast.
        	ex.printStackTrace();
        	handler.sendEmptyMessage(3);
        }        
          
    }
	 
	 /****************************************************
		 * 							联网
	 ****************************************************/
	 static Handler handler = new Handler(){   
	        // The runnable posts from its worker thread, and the work happens here on the looper
	        // of the thread that initialised this class.
	        public void handleMessage(Message msg) { 
	        	if(msg.what==0){
	        		new Thread(runnable).start();//子线程去联网
	        	}else if(msg.what==1){
	        		// Rebinds in mode 1 so each row gets the continue button, then posts what=2 to
	        		// end loading.
	        		adapter = new ThreeRow_adapter(todayactivity, title,
							text1, text2, iconurl, size, detailurl,
							activity, taskid, softid, 1);
	        		if(adapter!=null&&home_mytask_detaillist_jintianxu!=null){
	        			home_mytask_detaillist_jintianxu.setAdapter(adapter);
	        			handler.sendEmptyMessage(2);
	        		}
	        	}else if(msg.what==2){
	        		// Calls MyTask_main.stopload only while its loading image is visible.
	        		if(MyTask_main.home_woderenwu_getloading_loadimg.getVisibility()==View.VISIBLE){
        				MyTask_main.stopload();
        			}
	        	}else if(msg.what==3){
	        		Toast.makeText(todayactivity, todayactivity.getResources().getString(R.string.nonettips), Toast.LENGTH_LONG).show();
	        		// The error path reuses what=2, so the loading indicator ends the same way as
	        		// after a normal load.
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
	        	 url="http://api.tasks.example/androidAPI.php?action=Main_home_myTaskNote&type=recommend&username="+account
	        	 		+Constants.genal(todayactivity);
				 data = getURLResponse(url);
	        	 Constants.export("首页——我的任务——今天需完成——>接口："+url,output);
	 	        Constants.export("首页——我的任务——今天需完成——>数据："+data,output);
	 	        if(data==null){
	        		data="";
	        	}
	        	
	        	// Parsing is skipped when no complete body has been read. In that case
	        	// getURLResponse has already posted what=3.
	        	if(cannext){
	        		TodayTask.JSONAnalysis(data);
	        	}
	         }catch(Exception e){       
	             e.printStackTrace();    
	         }    
	  
	     }     
	}; 
	 
	//是否已在获得焦点时请求过接口
	private boolean visited=false;
	//窗口焦点改变时触发事件
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// 只执行一次
		if (hasFocus && !visited) {
			//接口请求
			Message message = new Message();  
            message.what=0;  
            handler.sendMessage(message);//发送message信息  
            // visited is an instance field, so each new TodayTask fetches once on its first focus
            // gain. Later focus changes do not fetch again.
            visited = true;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared static fields except had and adapter, so a later instance starts
		// without references into the destroyed view tree.
		home_mytask_detaillist_jintianxu=null;
		title=null;
		text1=null;
		text2=null;
		data=null;
		iconurl=null;
		size=null;
		detailurl=null;
		activity=null;
		taskid=null;
		softid=null;
		url=null;
		account=null;
		cannext=false;
	}
}
