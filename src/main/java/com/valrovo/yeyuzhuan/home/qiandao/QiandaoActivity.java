/*
 * Sign-in screen showing the user's sign-in days and level, a sign-in button and the 15-row reward
 * list from MyAdapter. On each focus gain, handler message 0 starts a worker thread that fetches
 * the status JSON and stores days, level, state and the nogain text, then posts message 1 to
 * display them. The nogain text is parsed into the claimable level array, and message 2 rebuilds
 * the adapter and hides the loading spinner. Fields written on the worker thread are read by the
 * handler on the UI thread, and message 4 reports network failure.
 */
package com.valrovo.yeyuzhuan.home.qiandao;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.Constants;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.dialog.RecommendTip;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;
import com.valrovo.yeyuzhuan.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class QiandaoActivity extends Activity implements View.OnClickListener {
	private ListView lvList;

	private LinearLayout backlayout;// 返回
	private ImageView back, share;
	private ImageView home_qiandao_getloading_loadimg;// 加载中

	private TextView home_qiandao_toptext21, home_qiandao_toptext22;
	/**
	 * onPause clears data, days, level and onlived but not cangain, so a later fetch that fails to
	 * parse keeps the previous nogain text.
	 */
	private String account, url, data, onlived = "", days = "", level = "",
			cangain = "";
	private Animation animation;

	public boolean startsign;

	private Button qiandao_anjian;// 签到按钮
	/**
	 * gained holds the 1-based claimable levels passed to MyAdapter; state is read both by the
	 * sign-in button listener and by message 1.
	 */
	private int state = 0, gained[];// 状态,0就是未签到,1是签过到

	private final boolean output = true;// =========输出开关
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_qiandao);
		SysApplication.getInstance().addActivity(this);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		sp = getSharedPreferences("userInfo",
				QiandaoActivity.this.MODE_PRIVATE);
		LinearLayout ll = (LinearLayout) findViewById(R.id.home_qiandao_img1);
		Bitmap bm = Utils.readBitMap(QiandaoActivity.this,
				R.drawable.home_qiandao_img1);
		BitmapDrawable bd = new BitmapDrawable(bm);
		ll.setBackground(bd);
		account = getSharedPreferences("userInfo",
				QiandaoActivity.this.MODE_PRIVATE).getString(
				"USER_NAME", "");
		// init() and the spinner setup below must both finish before the window gains focus,
		// because onWindowFocusChanged uses share, the spinner view and the animation.
		init();

		home_qiandao_getloading_loadimg = (ImageView) findViewById(R.id.home_qiandao_getloading_loadimg);
		animation = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
		animation.setInterpolator(new LinearInterpolator());
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	// 数据获取并发送
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs on every focus gain, including returning from the share screen or a dialog, so the
		// status is fetched again each time; share stays hidden until message 2 ends the load.
		if (hasFocus) {
			handler.sendEmptyMessage(0);
			share.setVisibility(View.GONE);
			home_qiandao_getloading_loadimg
					.setVisibility(View.VISIBLE);
			home_qiandao_getloading_loadimg.startAnimation(animation);
		}
	}

	protected void onPause() {
		data = "";
		days = "";
		level = "";
		onlived = "";
		super.onPause();
		MobclickAgent.onPause(this);

	}

	protected void onDestroy() {
		// Writes startsign=false to the "userInfo" preferences with a synchronous commit before
		// the activity is torn down.
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("startsign", false);
		editor.commit();
		startsign = false;
		super.onDestroy();
	}

	public void init() {
		home_qiandao_toptext21 = (TextView) findViewById(R.id.home_qiandao_toptext21);
		home_qiandao_toptext22 = (TextView) findViewById(R.id.home_qiandao_toptext22);

		backlayout = (LinearLayout) findViewById(R.id.backlayout);
		backlayout.setOnClickListener(this);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		share = (ImageView) findViewById(R.id.share);
		share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(QiandaoActivity.this,
						Qiandao_share.class);
				intent.putExtra("which", "qiandao");
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left, R.anim.slide_left);
			}
		});
		share.setVisibility(View.INVISIBLE);

		lvList = (ListView) findViewById(R.id.lvList);
		lvList.setDividerHeight(0);
		// Starts as 15 zeros, which MyAdapter matches to no row, so every row is grey until the
		// server data arrives.
		gained = new int[15];
		lvList.setAdapter(new MyAdapter(this, gained));

		qiandao_anjian = (Button) findViewById(R.id.qiandao_anjian);
		// The button acts only while state is 0; after the server reports state 1, taps do
		// nothing. Returning from GainbeforeSHARE refocuses the window and reloads the status.
		qiandao_anjian.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (state == 0) {// 未签到
					Intent intent = new Intent(QiandaoActivity.this,
							GainbeforeSHARE.class);
					intent.putExtra("from", "qiandao");
					startActivity(intent);
				}
			}
		});

	}

	/**
	 * Worker-thread status fetch. A cangain of "null" or empty becomes the array {0}, which claims
	 * nothing, but message 2 is still posted so the list and spinner are updated. For example, a
	 * first load whose fetch fails leaves cangain "" and takes this branch. Any other text goes to
	 * JSONAnalysis1.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				url = "http://api.rewardapp.example/androidAPI.php?action=Main_home_qiandao_getdata&username="
						+ account
						+ Constants.genal(QiandaoActivity.this);
				data = getURLResponse(url);
				Constants.export("首页——签到——状态数据——>接口：" + url, output);
				Constants.export("首页——签到——状态数据——>数据：" + data, output);
				if (data == null) {
					data = "";
				}
				if (cannext1) {
					JSONAnalysis0(data);
				}
				if (cangain.equals("null") || cangain.equals("")) {
					gained = new int[1];
					gained[0] = 0;
					Message message2 = new Message();
					message2.what = 2;
					handler.sendMessage(message2);
				} else {
					JSONAnalysis1(cangain);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private boolean cannext1 = false;

	/**
	 * Same GET routine as MyAdapter's, but it sets cannext1 after a full read and posts message 4
	 * on failure, returning what was read before the exception.
	 */
	private String getURLResponse(String strUrl) {
		URL url1 = null;
		String data = "";
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			url1 = new URL(strUrl);
			conn = (HttpURLConnection) url1.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(true);
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			int code = conn.getResponseCode();
			Constants.export("" + code, output);
			is = conn.getInputStream();
			InputStreamReader ir = new InputStreamReader(is);
			BufferedReader bufferReader = new BufferedReader(ir);
			String line = "";
			while ((line = bufferReader.readLine()) != null) {
				data = data + line + "\n";
			}
			cannext1 = true;
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(4);// 没有网络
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
		return data;
	}

	// 解析获取的json信息

	protected void JSONAnalysis0(String json) {
		// Reads four keys from the status object in order. A missing or wrongly typed key throws
		// and skips the reads after it, so those fields keep earlier values. Message 1 is posted
		// only when days is non-empty.
		try {
			JSONTokener jsonParser = new JSONTokener(json);
			JSONObject reply = (JSONObject) jsonParser.nextValue();
			days = reply.getString("days");
			level = reply.getString("level");
			cangain = reply.getString("nogain");
			state = reply.getInt("state");
			if (!days.equals("")) {
				Message message1 = new Message();
				message1.what = 1;
				handler.sendMessage(message1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void JSONAnalysis1(String json) {
		try {
			// Expects an array of objects, each with an integer "level". For example,
			// [{"level":3},{"level":5}] gives {3, 5}, making rows lv3 and lv5 claimable. Message 2
			// is posted for an empty array or a first level other than 0; a leading 0 posts
			// nothing.
			JSONArray arr = new JSONArray(json);
			gained = new int[arr.length()];
			for (int i = 0; i < arr.length(); i++) {
				JSONObject item = (JSONObject) arr.get(i);
				gained[i] = item.getInt("level");
			}
			if (gained.length == 0 || gained[0] != 0) {
				Message message2 = new Message();
				message2.what = 2;
				handler.sendMessage(message2);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(4);// 没有网络
		}

	}

	/**
	 * Created with the activity, so it runs on the UI thread. Message 0 starts the fetch thread; 1
	 * shows days and level and greys the button when state is 1; 2 installs a new adapter with
	 * gained; 3 opens a RecommendTip dialog from onlived; 4 shows the no-network toast.
	 */
	Handler handler = new Handler() {
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				new Thread(runnable).start();
			} else if (msg.what == 1) {
				if (state == 1) {
					qiandao_anjian.setBackgroundColor(getResources().getColor(
							R.color.hui));
				}
				home_qiandao_toptext21.setText(days);
				home_qiandao_toptext22.setText(level);
			} else if (msg.what == 2) {
				// A new adapter is needed because MyAdapter keeps the array reference it was
				// given, while gained has since been reassigned to a new array.
				lvList.setAdapter(new MyAdapter(QiandaoActivity.this, gained));
				// The visibility check means repeated message 2 deliveries stop the spinner and
				// reveal share only once per load.
				if (home_qiandao_getloading_loadimg.getVisibility() == View.VISIBLE) {
					home_qiandao_getloading_loadimg.clearAnimation();
					home_qiandao_getloading_loadimg
							.setVisibility(View.INVISIBLE);
					share.setVisibility(View.VISIBLE);
				}
			} else if (msg.what == 3) {
				String[] buttondetail = { "一键接受", "取消" };
				Intent intent = new Intent(QiandaoActivity.this,
						RecommendTip.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Only the exact text "false" selects the failure title; the same text is shown as
				// the detail either way.
				if (onlived.equals("false")) {
					intent.putExtra("title",
							getResources().getString(R.string.signup_fail));// 设置标题
				} else {
					intent.putExtra("title",
							getResources().getString(R.string.signup_success));// 设置标题
				}

				intent.putExtra("detail", onlived);// 设置要显示的内容
				intent.putExtra("buttonnum", 2);// 设置按钮个数
				Bundle bundle = new Bundle();
				bundle.putStringArray("buttondetail", buttondetail);// 利用Bundle传递String[]值，传值属性名是“buttondetail”
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (msg.what == 4) {
				Toast.makeText(QiandaoActivity.this, getResources().getString(R.string.nonettips), Toast.LENGTH_LONG).show();
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onClick(View v) {
		// Both the back layout and the back image are wired to this listener, and the default
		// branch covers the back image, so either one finishes the activity.
		switch (v.getId()) {

		case R.id.backlayout:
			finish();
			break;

		default:
			finish();
			break;
		}
	}
}
