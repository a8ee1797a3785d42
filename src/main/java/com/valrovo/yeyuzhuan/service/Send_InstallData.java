/*
 * Sends the package name carried by a start intent, with the stored user name, to a remote HTTP
 * endpoint. onStartCommand splits the "packagename" extra on colons and posts message 0 to the
 * handler. The handler then starts a new thread running the runnable, so the network call stays
 * off the main thread. The runnable builds a GET URL and getURLResponse fetches the body, setting
 * cannext on success. Only then does JSONAnalysis read the "submit" field into result.
 */
package com.valrovo.yeyuzhuan.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.valrovo.yeyuzhuan.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Send_InstallData extends Service {
	private String packagename;
	private String url;
	private String account;
	private String data;
	private String result;
	private String[] pkg;
	private final boolean output = true;
	public Send_InstallData() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			packagename = intent.getStringExtra("packagename");
		} catch (Exception e) {
		}
		// A null or empty extra stops the service at once. pkg is filled before message 0 is
		// posted because the runnable reads it later.
		if (packagename!=null) {
			pkg = packagename.split(":");
			if(packagename.equals("")){
				stopSelf();
			}else{
				handler.sendEmptyMessage(0);
			}
		}else
			stopSelf();
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * 控制
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if(msg.what==0){
				new Thread(runnable).start();
			}else if(msg.what==1){
				stopSelf();
			} 
		}
	};

	private boolean cannext = false;
	Runnable runnable = new Runnable() {
		public void run() {
			try {
				
				account=getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("USER_NAME", "");
				// pkg[1] is the text after the first colon, so "a:b" gives "b". Without a colon
				// pkg has one element, and the resulting exception is caught below, so no request
				// is sent. A missing USER_NAME sends an empty username.
				url="http://api.appservice.example/androidAPI.php?action=first_AddToSoftList&newsoft="+URLEncoder.encode(pkg[1], "UTF-8")+"&username="+URLEncoder.encode(account, "UTF-8")+Constants.genal(Send_InstallData.this);
				data = getURLResponse(url);
				Constants.export("广播——发送安装软件——>接口："+url,output);
				Constants.export("广播——发送安装软件——>数据："+data,output);
				if(data==null)data="";
				// cannext is never reset, so once any request in this service has succeeded it
				// stays true.
				if(cannext)JSONAnalysis(data);
			} catch (Exception e) {
				e.printStackTrace();
			}		
		}

	};
	
	private String getURLResponse(String requestAddress) {    	
    	HttpURLConnection urlConnection=null;
	    BufferedReader bufferReader=null;
	    InputStream is = null;
	   
	    StringBuilder stringBuilder= new StringBuilder();
		try {
			
			URL url  = new URL(requestAddress);
			urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(true);
			urlConnection.setRequestMethod("GET");
			urlConnection.setConnectTimeout(30000);
			urlConnection.setReadTimeout(30000);
			// getResponseCode sends the request. For an error status getInputStream throws; the
			// catch leaves cannext unchanged and the method returns an empty string.
			int n=urlConnection.getResponseCode();
			Constants.export(n+"",output);		
	    	is = urlConnection.getInputStream();
	    	InputStreamReader isr=new InputStreamReader(is);
	    	bufferReader=new BufferedReader(isr);

	    	String  inputLine  = ""; 
	    	while ((inputLine = bufferReader.readLine()) != null){ 	    		
	    		// Each line is appended with "\n", so a non-empty result always ends with a
	    		// newline.
	    		stringBuilder.append(inputLine+"\n");
	    	} 
	    	cannext=true;
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(is!=null)try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(urlConnection!=null)
				urlConnection.disconnect();
		}
	    return stringBuilder.toString();
    }
	/**
	 * 解析json数据
	 */
    protected void JSONAnalysis(String inputText) {
 		try {
 			JSONObject jsonResult;
 			JSONTokener jsonTokener;
 			jsonTokener = new JSONTokener(inputText);
 			// A body that is not a JSON object, or one without a "submit" key, throws here. The
 			// exception is only printed, and result keeps its previous value.
 			jsonResult = (JSONObject) jsonTokener.nextValue();
 			result = jsonResult.getString("submit");
 		} catch (Exception e) {
 			e.printStackTrace();
 		}
 	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
