/*
 * Turns a reward payload passed in the start intent into a coin report to the reward server. The
 * content string is parsed in three stages (GUOMOB object, Pay array, then each element's Number),
 * and the last Number found becomes the coin amount. A successful parse posts message 1, which
 * runs the HTTP report on a worker thread. A "gmfirst" flag in the otherway preferences marks the
 * first report of a service lifetime: that report is sent with first=true, the flag is cleared,
 * and the service keeps running, while later reports send first=false and stop the service;
 * onDestroy sets the flag back to true.
 */
package com.valrovo.yeyuzhuan.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;

import com.valrovo.yeyuzhuan.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SDK_guomeng_gain extends Service {
	private SharedPreferences sp;
	private String data,guomob,pay;
	private String url;
	private String username;
	private String points_final;
	private final boolean output = true;
	private boolean firstin;
	private SharedPreferences sdksp;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		sdksp = getSharedPreferences("otherway", Context.MODE_PRIVATE);
		username = sp.getString("USER_NAME", "");
		// Read on every start, so a second start in the same service lifetime sees false once the
		// first report has cleared it.
		firstin = sdksp.getBoolean("gmfirst", true);
		if (intent != null) {// 系统重启服务时intent为null，没有要上报的
			data = intent.getStringExtra("content");//获得response后panpd接着传过来的数据，这回把数据传入解析！
			JSONAnalysis(data);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				url = "http://api.taskreward.example/androidAPI.php?action=AddCoin&type=sdk";// 本地发接口
				StringBuilder sdkname = new StringBuilder();
				try {
					sdkname.append("&sdkname=");
					sdkname.append(URLEncoder.encode("guomeng", "UTF-8"));//果盟添加后台
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String addcoin_url;
				// For example, the first start after creation sends first=true and saves the flag
				// as false; the next start reads false, sends first=false and then stops.
				if(firstin){
					addcoin_url = url + sdkname + "&username="+username+"&coin="+points_final + "&first=true"
							+ Constants.genal(SDK_guomeng_gain.this);
					//修改配置
					SharedPreferences.Editor e = sdksp.edit();
					e.putBoolean("gmfirst", false);
					e.commit();
				}else{
					addcoin_url = url + sdkname + "&username="+username+"&coin="+points_final + "&first=false"
							+ Constants.genal(SDK_guomeng_gain.this);
				}
				data = getURLResponse(addcoin_url);
				Constants.export("任务——更多任务——果盟上传——>接口："+addcoin_url, output);
				Constants.export("任务——更多任务——果盟上传——>数据："+data, output);
				if(data == null){
					data = "";
				}
				// Posted to the handler so the stop decision runs on the main thread after the
				// report.
				handler.sendEmptyMessage(2);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				new Thread(runnable).start();
			} else if (msg.what == 2) {
				if(!firstin){
					stopSelf();//第一次的情况不用动，这里会自动关闭掉
				}
			}
			super.handleMessage(msg);
		}
	};

	/** get接口 */
	private String getURLResponse(String urlString) {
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
			// Connect and read each wait up to 30 seconds; on any failure "" is returned and
			// partial text is dropped.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			is = conn.getInputStream();
			BufferedReader bufferReader = new BufferedReader(new InputStreamReader(is));
			String inputLine = "";
			while ((inputLine = bufferReader.readLine()) != null) {
				resultData += inputLine + "\n";
			}
			return resultData;
		} catch (Exception e) {
			e.printStackTrace();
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
		return "";
	}
	
	
	//解析层次：{“GUOMOB”:{“Pay”:[{“Number”:10]}}
	protected void JSONAnalysis(String content) {
		try {
			JSONTokener jsonParser = new JSONTokener(content);
			// 此时还未读取任何json文本，直接读取就是一个JSONObject对象。
			// 如果此时的读取位置在”name” : [时，name则是JSONArray。
			JSONObject object = (JSONObject) jsonParser.nextValue();
			// 接下来的就是获取第一级对象里面的值了。
			guomob = object.getString("GUOMOB");
			JSONAnalysis1(guomob);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	protected void JSONAnalysis1(String content) {
		try {
			JSONTokener jsonParser = new JSONTokener(content);
			// 此时还未读取任何json文本，直接读取就是一个JSONObject对象。
			// 如果此时的读取位置在”name” : [时，name则是JSONArray。
			JSONObject object = (JSONObject) jsonParser.nextValue();
			// 接下来的就是获取第一级对象里面的值了。
			pay = object.getString("Pay");
			JSONAnalysis2(pay);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void JSONAnalysis2(String content) {
		try {
			// For example, Pay [{"Number":10},{"Number":5}] leaves points_final as "5"; an empty
			// array keeps the earlier value and still posts message 1.
			JSONArray array = new JSONArray(content);
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = (JSONObject) array.get(i);
				points_final = json.getString("Number");
			}
			handler.sendEmptyMessage(1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Resetting the flag here makes the next service instance send first=true again.
		SharedPreferences.Editor e = sdksp.edit();
		e.putBoolean("gmfirst", true);
		e.commit();	
	}
}
