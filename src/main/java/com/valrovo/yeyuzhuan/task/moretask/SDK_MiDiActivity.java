/*
 * Shows the detail screen for an offer-wall task and reports the user's wall points to the task
 * server. onCreate reads the task name, coin, taskid and softid from the launching intent. When
 * the taskid is real, it posts message 1 so a worker thread calls the delete-task endpoint. Points
 * query results arrive in onReceivePoints, and a nonzero total posts message 0, which runs the
 * same runnable to send an AddCoin request. The runnable picks between deleting and uploading
 * using the delete flag, not the message that started it. Network and parse failures post message
 * 2 so a toast shows on the UI thread.
 */
package com.valrovo.yeyuzhuan.task.moretask;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.Constants;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.home.qiandao.Qiandao_share;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import net.miidiwall.SDK.AdWall;
import net.miidiwall.SDK.IAdWallAwardPointsNotifier;
import net.miidiwall.SDK.IAdWallGetPointsNotifier;
import net.miidiwall.SDK.IAdWallShowAppsNotifier;
import net.miidiwall.SDK.IAdWallSpendPointsNotifier;
import net.miidiwall.SDK.MyWallActivity;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements the AdWall notifier interfaces so the SDK can report points results back to this
 * activity; only the points query callbacks change state here.
 */
public class SDK_MiDiActivity extends MyWallActivity implements android.view.View.OnClickListener,IAdWallAwardPointsNotifier, IAdWallGetPointsNotifier,IAdWallShowAppsNotifier, IAdWallSpendPointsNotifier
{
	private SharedPreferences sp;
	
	/**
	 * Holds the "mfirst" flag, which decides whether an upload is marked as the first one.
	 */
	private SharedPreferences sdksp;
	
	private ImageView share;

	private Button task_gengduo_detail2_button;

	private TextView task_gengduo_detail2_text12;
	private TextView task_gengduo_detail2_text22;
	private Button task_more_detail_back;
	private   LinearLayout backlayout ;
	
	private LinearLayout layout;

	private String url;

	private String data;

	private String result;

	private String username;

	private String qudaocoin;

	private String qudaoname;

	/**
	 * Starts as the text "null"; onCreate overwrites it with the intent extra, which can itself be
	 * null.
	 */
	private String taskid="null";

	private String softid="null";

	/**
	 * Passed to every Constants.export call in this class.
	 */
	private final  boolean output = true;
	/**
	 * Set by getURLResponse after a full read and never reset, so after one successful request
	 * every later response is parsed.
	 */
	private boolean cannext = false;
	
	/**
	 * While true, the runnable takes the delete branch whichever message started it; the runnable
	 * clears it after the delete request.
	 */
	private boolean delete=false;
	
	/**
	 * The last total from onReceivePoints, sent as the coin parameter of the upload.
	 */
	private  int points_final;
	
	private boolean firstin=true;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		// 禁止横屏显示
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		/** 初始化广告联盟 */
        AdWall.init(this, "YOUR_MIIDI_APP_ID", "YOUR_MIIDI_APP_SECRET");

		setContentView(R.layout.task_more_detail2);

		SharedPreferences preferences = getSharedPreferences("userInfo",
				MODE_PRIVATE);
		username = preferences.getString("USER_NAME", "");

		layout = (LinearLayout) findViewById(R.id.layout);
		
		layout.setVisibility(View.GONE);
		
		Intent i = super.getIntent();
        final Bundle bundle2 = new Bundle();
        // Expects the launching intent to carry the qudaoname, qudaocoin, taskid and softid string
        // extras.
        final Bundle bundle = i.getExtras();
        qudaoname = bundle.getString("qudaoname");
        qudaocoin = bundle.getString("qudaocoin");
        taskid = bundle.getString("taskid");
        softid = bundle.getString("softid");
        sp = getSharedPreferences("userInfo", MODE_PRIVATE);
        sdksp = getSharedPreferences("otherway", MODE_PRIVATE);
        share = (ImageView) findViewById(R.id.share);
        share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SDK_MiDiActivity.this,
						Qiandao_share.class);
				intent.putExtra("which", "qiandao");
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left, R.anim.slide_left);
			}
		});
        // 任务名称显示
        task_gengduo_detail2_text12 = (TextView)findViewById(R.id.task_gengduo_detail2_text12);
        task_gengduo_detail2_text12.setText(qudaoname);
        // 任务金币显示
        task_gengduo_detail2_text22 = (TextView)findViewById(R.id.task_gengduo_detail2_text22);
        task_gengduo_detail2_text22.setText(qudaocoin);
     // 积分墙按钮
     	task_gengduo_detail2_button = (Button) findViewById(R.id.task_gengduo_detail2_button);
     	task_gengduo_detail2_button.setOnClickListener(new View.OnClickListener() {

     		@Override
     		public void onClick(View v) {
     			// 显示积分墙列表
                AdWall.showAppOffers(SDK_MiDiActivity.this);
     		}
     	});
     	// 返回按钮
     	task_more_detail_back = (Button) findViewById(R.id.task_more_detail_back);
     	task_more_detail_back.setOnClickListener(this);

     	 backlayout = (LinearLayout) findViewById(R.id.backlayout);
        
        backlayout.setOnClickListener(this);	
        
        // Null, "" and the text "null" all mean there is no task to delete; for example, taskid
        // "57" sets delete and starts the delete request.
        if (taskid!=null&&!taskid.equals("")&&!taskid.equals("null"))
		{
        	delete = true;
        	Message msg = new Message();

  			msg.what = 1;

  			handler.sendMessage(msg);
		}
	}

	@Override
	protected void onResume()
	{   
	    super.onResume();
		// mfirst defaults to true and is cleared by the first upload, so this query runs only
		// until an upload has been sent; onRestart queries regardless.
		firstin = sdksp.getBoolean("mfirst", true);
		if (firstin) {
			// 获取用户积分
			AdWall.getPoints(SDK_MiDiActivity.this);
			
		}
	     MobclickAgent.onResume(this);
	       }
	
	public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

	
	/**
	 * Re-queries points whenever the activity comes back to the front, for example after the offer
	 * wall closes, so new points get uploaded.
	 */
	protected void onRestart(){
		// 获取用户积分
		
		AdWall.getPoints(SDK_MiDiActivity.this);
		
		super.onRestart();
	}
	
	protected void onDestroy(){
		super.onDestroy();
		// Resets the first flag so the next time this screen opens, it queries points again on
		// resume and sends first=true.
		SharedPreferences.Editor e = sdksp.edit();
		e.putBoolean("mfirst", true);
		e.commit();
	}
	
	/**
	 * Created during construction on the main thread, so toasts posted here from worker threads
	 * show on the UI thread; messages 0 and 1 both start the network runnable.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			if (msg.what == 0) {
				new Thread(runnable).start();
			} else if (msg.what == 1) {
				new Thread(runnable).start();
			} else if (msg.what == 2) {
				Toast.makeText(SDK_MiDiActivity.this, getResources().getString(R.string.nonettips), Toast.LENGTH_SHORT).show();
			}
			
			super.handleMessage(msg);
		}

	};
	
	/**
	 * 消费融合币成功
	 */
	@Override
	public void onSpendPoints(String currencyName, Integer pointTotal)
	{
		
	}

	/**
	 * 消费融合币失败
	 */
	@Override
	public void onFailSpendPoints()
	{
		Log.e("AdWall", "消费积分失败!");
	}

	/**
	 * 增加融合币成功
	 */
	@Override
	public void onAwardPoints(String currencyName, Integer pointTotal)
	{

	}

	/**
	 * 增加融合币失败
	 */
	@Override
	public void onFailAwardPoints()
	{
		Log.e("AdWall", "增加积分失败!");
	}

	/**
	 * 查询融合币成功
	 */
	@Override
	public void onReceivePoints(String currencyName, Integer pointTotal)
	{
		// A total of 0 means there is nothing to upload, so no request is made.
		points_final = pointTotal;
		if (points_final!=0) {
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * 查询融合币失败
	 */
	@Override
	public void onFailReceivePoints()
	{
		Log.e("AdWall", "查询积分失败!");
	}

	/**
	 * 显示积分墙
	 */
	@Override
	public void onShowApps()
	{
		Log.d("AdWall", "开始显示积分墙的Activity");
	}

	/**
	 * 关闭积分墙
	 */
	@Override
	public void onDismissApps()
	{
		Log.d("AdWall", "关闭积分墙的Activity");
	}
	
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					if (delete) {
						// Runs on a worker thread because getURLResponse blocks for up to the
						// 30-second timeouts.
						String dcoin_url = "http://api.taskserver.example/androidAPI.php?action=Main_task_sdkDeleteTask" + "&taskid="
								+ taskid + "&softid=" + softid + "&username="
								+ username + Constants.genal(SDK_MiDiActivity.this);

						String ddata = getURLResponse(dcoin_url);
						Constants.export("任务——更多任务——米迪删除——>接口：" + dcoin_url, output);
						Constants.export("任务——更多任务——米迪删除——>数据：" + ddata, output);
						// Cleared so that the next points message uploads instead of deleting
						// again.
						delete = false;
						SharedPreferences.Editor e = sp.edit();
						// Writes the updatemytask flag to the shared userInfo file; this class
						// never reads it.
						e.putBoolean("updatemytask", true);
						e.commit();
					} else {
						// 服务器上传米迪得到用户积分
						url = "http://api.taskserver.example/androidAPI.php?action=AddCoin" + "&type=" + "sdk";
						String sdkname = "";
						try {
							sdkname = "&sdkname=" + URLEncoder.encode("midi", "UTF-8");
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}

						String addcoin_url;
						// The first upload sends first=true and clears mfirst before the request
						// is made, so a failed first upload is still treated as done.
						if (firstin) {
							 addcoin_url = url + sdkname + "&username=" + username
							 + "&coin=" + points_final + "&first=true"
							 + Constants.genal(SDK_MiDiActivity.this);
							 
							 SharedPreferences.Editor e = sdksp.edit();
							 e.putBoolean("mfirst", false);
							 e.commit();
							 
						}else {
						
						 addcoin_url = url + sdkname + "&username=" + username
						 + "&coin=" + points_final + "&first=false"
						 + Constants.genal(SDK_MiDiActivity.this);
						}
						data = getURLResponse(addcoin_url);
						Constants.export("任务——更多任务——米迪上传——>接口：" + addcoin_url, output);
						Constants.export("任务——更多任务——米迪上传——>数据：" + data, output);
						// getURLResponse returns "" on failure, and this guard keeps the parser
						// from receiving null.
						if (data == null) {
							data = "";
						}
						// Parsing is skipped until a response has been read in full at least once.
						if (cannext) {
							JSONAnalysis(data);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		};
		  
		/**
		 * Performs a blocking GET and joins the body line by line, adding "\n" after each line;
		 * the lines "a" and "b" give "a\nb\n". The status code is only logged, but getInputStream
		 * throws for 4xx and 5xx responses, which leads to the catch block.
		 */
		private String getURLResponse(String address) {
			HttpURLConnection conn = null;
			InputStream is = null;
			String resultData = "";
			URL url = null;
			
			try {
				url = new URL(address);
				conn = (HttpURLConnection) url.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(true);
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				int code = conn.getResponseCode();
				Constants.export(code+"",output);
					is = conn.getInputStream();
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader bufferReader = new BufferedReader(isr);
					String inputLine = "";

					while ((inputLine = bufferReader.readLine()) != null) {
						resultData += inputLine + "\n";
					}
				// 读取完整后才允许解析返回数据
				cannext = true;
			} catch (Exception e) {
				e.printStackTrace();
				// Because this runs off the main thread, the no-network toast goes through the
				// handler, and the method returns "" instead of a partial body.
				handler.sendEmptyMessage(2);
				return "";
			}finally{
				// The finally block runs on the early return too, so the stream and connection are
				// closed on both paths.
				if(is != null){
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(conn != null){
					conn.disconnect();
				}
			}
			return resultData;
		}
		

		/**
		 * json解析
		 */
		protected void JSONAnalysis(String string) {

			JSONTokener jsonParser = new JSONTokener(string);

			JSONObject json;

			try {
				json = (JSONObject) jsonParser.nextValue();

				result = json.getString("submit");
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			}
		}
		/**
		 * Shared by the back button and the back layout, both of which simply close the screen.
		 */
		@Override
		public void onClick(View v)
		{
			finish();
		}
		public boolean onKeyDown(int keyCode, KeyEvent event)
	  	{
	  		// Back closes the activity directly; returning false passes the event on, but finish
	  		// has already been called.
	  		if (keyCode == KeyEvent.KEYCODE_BACK)
	  		{
	  			finish();
	  			return false;
	  		}
	        return super.onKeyDown(keyCode, event);
	     }
}
