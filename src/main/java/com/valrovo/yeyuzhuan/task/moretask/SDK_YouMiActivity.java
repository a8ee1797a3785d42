/*
 * Shows one offers-wall task and keeps the server in step with the ad SDK's point balance. The
 * task name and coin value come from the launching Intent. The button opens the offers wall. The
 * SDK's balance callbacks, and the first onResume after a launch, post messages to a Handler that
 * starts a background runnable. That runnable either sends a one-time delete request for the task
 * passed in, or reports the current points_final. Fields such as points_final, delete, firstin and
 * cannext are shared between the UI thread and these worker threads without synchronization. The
 * "yfirst" flag in the "otherway" preferences decides whether a report carries first=true.
 */
package com.valrovo.yeyuzhuan.task.moretask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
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

import org.json.JSONObject;
import org.json.JSONTokener;

import x.i.p.AdManager;
import x.i.p.os.EarnPointsOrderInfo;
import x.i.p.os.EarnPointsOrderList;
import x.i.p.os.OffersManager;
import x.i.p.os.PointsChangeNotify;
import x.i.p.os.PointsEarnNotify;
import x.i.p.os.PointsManager;

/**
 * Acts as click listener for the task button and as receiver for the SDK's balance-change and
 * point-earn callbacks, which are registered in onCreate and unregistered in onDestroy.
 */
public class SDK_YouMiActivity extends Activity implements OnClickListener,
		PointsChangeNotify, PointsEarnNotify {
	private TextView task_gengduo_detail2_text12;
	private TextView task_gengduo_detail2_text22;
	private Button task_gengduo_detail2_button;
	private Button task_more_detail_back;
	private LinearLayout layout;
	private ImageView share;
	private LinearLayout backlayout;
	private String qudaoname, qudaocoin;
	/**
	 * Both ids are overwritten from the Intent extras in onCreate, so they can end up null;
	 * onCreate treats null, empty and "null" alike as no task.
	 */
	private String taskid = "null";
	private String softid = "null";
	/**
	 * Last known SDK balance, written by onResume, onClick and onPointBalanceChange, and read by
	 * the worker thread when building the AddCoin URL.
	 */
	private int points_final;
	private String username;
	private String url, data, result;
	private SharedPreferences sp,sdksp;
	private final boolean output = true;
	/**
	 * cannext becomes true after the first successful HTTP read and is never reset. delete is set
	 * in onCreate and cleared by the runnable. firstin is reloaded from "yfirst" on each onResume.
	 */
	private boolean cannext = false,delete=false,firstin=true;

	/**
	 * Codes 0 and 1 start the same runnable; which request it sends depends on the delete flag,
	 * not on the code. Code 2 comes from worker threads on network or parse failure and shows a
	 * toast on this handler's thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				new Thread(runnable).start();
			} else if (msg.what == 1) {
				new Thread(runnable).start();
			} else if (msg.what == 2) {
				Toast.makeText(SDK_YouMiActivity.this, getResources().getString(R.string.nonettips), Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);
		}
	};
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Either removes the task on the server or reports the current points
				if(delete){
					String dcoin_url = "http://api.rewardapp.example/androidAPI.php?action=Main_task_sdkDeleteTask&taskid="
							+ taskid + "&softid="+softid+"&username=" + username
							+ Constants.genal(SDK_YouMiActivity.this);
					String ddata = getURLResponse(dcoin_url);
					Constants.export("任务——更多任务——有米删除——>接口：" + dcoin_url, output);
					Constants.export("任务——更多任务——有米删除——>数据：" + ddata, output);
					delete = false;
					Editor editor = sp.edit();
					// Marks the task list in the "userInfo" preferences as needing a refresh once
					// the delete request has been sent, whatever the server answered.
					editor.putBoolean("updatemytask", true);
					editor.commit();
				}else{
				url = "http://api.rewardapp.example/androidAPI.php?action=AddCoin&type=sdk";
				String sdkname = "&sdkname=";
				try {
					sdkname += URLEncoder.encode("youmi", "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String addcoin_url;
				// Example: on a fresh launch "yfirst" is true, so the report carries first=true
				// and writes yfirst=false. Later onResume calls then skip the automatic report
				// until onDestroy sets the flag back to true.
				if(firstin){
					addcoin_url = url + sdkname
					+ "&username=" + username + "&coin=" + points_final+"&first=true"					
					+ Constants.genal(SDK_YouMiActivity.this);
					Editor editor = sdksp.edit();
					editor.putBoolean("yfirst", false);
					editor.commit();
				}else{
					addcoin_url = url + sdkname
							+ "&username=" + username + "&coin=" + points_final+"&first=false"					
							+ Constants.genal(SDK_YouMiActivity.this);
				}
				data = getURLResponse(addcoin_url);
				Constants.export("任务——更多任务——有米上传——>接口：" + addcoin_url, output);
				Constants.export("任务——更多任务——有米上传——>数据：" + data, output);
				// getURLResponse already returns "" on failure; this keeps JSONAnalysis from
				// receiving null.
				if (data == null) {
					data = "";
				}
				// JSONAnalysis runs only after some request has succeeded; it stores the "submit"
				// field in result.
				if (cannext) {
					JSONAnalysis(data);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_more_detail2);
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		layout = (LinearLayout) findViewById(R.id.layout);
		layout.setVisibility(View.GONE);
		SharedPreferences sharedPrefrence = getSharedPreferences("userInfo",
				MODE_PRIVATE);
		username = sharedPrefrence.getString("USER_NAME", "");
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		sdksp = getSharedPreferences("otherway", MODE_PRIVATE);
		Intent intent = super.getIntent();
		Bundle b = new Bundle();
		b = intent.getExtras();
		qudaoname = b.getString("qudaoname");
		qudaocoin = b.getString("qudaocoin");
		taskid = b.getString("taskid");
		softid = b.getString("softid");
		share = (ImageView) findViewById(R.id.share);
		share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SDK_YouMiActivity.this,
						Qiandao_share.class);
				intent.putExtra("which", "qiandao");
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left, R.anim.slide_left);
			}
		});
		task_gengduo_detail2_text12 = (TextView) findViewById(R.id.task_gengduo_detail2_text12);
		task_gengduo_detail2_text12.setText(qudaoname);
		task_gengduo_detail2_text22 = (TextView) findViewById(R.id.task_gengduo_detail2_text22);
		task_gengduo_detail2_text22.setText(qudaocoin);
		task_gengduo_detail2_button = (Button) findViewById(R.id.task_gengduo_detail2_button);
		task_gengduo_detail2_button.setOnClickListener(this);
		task_more_detail_back = (Button) findViewById(R.id.task_more_detail_back);
		task_more_detail_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		backlayout = (LinearLayout) findViewById(R.id.backlayout);
		backlayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The SDK must be initialised before the offers wall is opened or balances are queried.
		AdManager.getInstance(this).init("YOUR_APP_ID",
				"YOUR_APP_SECRET", false);
		AdManager.getInstance(this).setUserDataCollect(true);
		OffersManager.getInstance(this).onAppLaunch();
		PointsManager.getInstance(this).registerNotify(this);
		PointsManager.getInstance(this).registerPointsEarnNotify(this);
		// A real task id queues the delete request right away, before any points report.
		if (taskid != null && !taskid.equals("") && !taskid.equals("null")) {
			delete = true;
			handler.sendEmptyMessage(1);
		}
	}

	protected void onResume() {
		super.onResume();
		// Runs after onCreate and on each return to the screen, but only the first return since
		// the last onDestroy sends a report.
		firstin=sdksp.getBoolean("yfirst", true);
		if(firstin){
			points_final = PointsManager.getInstance(this).queryPoints();
			handler.sendEmptyMessage(0);
		}	
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resets the flag so the next launch of this screen again reports with first=true.
		Editor editor=sdksp.edit();
		editor.putBoolean("yfirst", true);
		editor.commit();
		PointsManager.getInstance(this).unRegisterNotify(this);
		PointsManager.getInstance(this).unRegisterPointsEarnNotify(this);
		OffersManager.getInstance(this).onAppExit();
	}

	@Override
	public void onClick(View v) {
		// Takes a snapshot of the balance without sending it; reports come from
		// onPointBalanceChange or onResume.
		OffersManager.getInstance(this).showOffersWall();
		points_final = PointsManager.getInstance(this).queryPoints();
		
	}


	/**
	 * Sends a GET with 30-second connect and read timeouts and joins the body lines, each followed
	 * by "\n"; a body of "a" then "b" gives "a\nb\n". Any exception posts message 2 and returns
	 * "", and the finally block closes the stream and connection in both cases.
	 */
	private String getURLResponse(String urlString) {
		URL url = null;
		HttpURLConnection conn = null;
		String resultData = "";
		InputStream is = null;
		try {
			url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(true);
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			// The code is only logged. For error statuses getInputStream throws, which sends
			// control to the catch block.
			int code = conn.getResponseCode();
			Constants.export("" + code, output);
			is = conn.getInputStream();
			BufferedReader bufferReader = new BufferedReader(
					new InputStreamReader(is));
			String inputLine = "";
			while ((inputLine = bufferReader.readLine()) != null) {
				resultData += inputLine + "\n";
			}
			cannext = true;
			return resultData;
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(2);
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

	/**
	 * The body must be a top-level JSON object with a "submit" key. Any other shape throws,
	 * through the cast or getString, and ends in the no-network toast.
	 */
	protected void JSONAnalysis(String string) {
		try {
			JSONTokener object = new JSONTokener(string);
			JSONObject json = (JSONObject) object.nextValue();
			result = json.getString("submit");
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(2);
		}
	}

	@Override
	public void onPointBalanceChange(int pointsBalance) {
		points_final = pointsBalance;
		// A zero balance is not reported, so the runnable is not started for it.
		if (points_final != 0) {
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	public void onPointEarn(Context arg0, EarnPointsOrderList list) {
		// Shows one long toast per earned-points order, using the order's own message.
		for (int i = 0; i < list.size(); i++) {
			EarnPointsOrderInfo info = list.get(i);
			Toast.makeText(this, info.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
}
