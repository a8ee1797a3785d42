/*
 * Dialog-styled activity that fetches the signed-in user's earnings for today and hands them to
 * RecommendTip. onCreate starts a spinner, and the first window focus posts message 0. The handler
 * then starts a thread running runnable, which does an HTTP GET and parses todayGain and stepsnum
 * from the JSON. Message 1 launches RecommendTip with both values and closes this page, while
 * message 2 shows a no-network toast and closes it. The flags cannext, visited and showed gate
 * parsing, the one-time request and the dialog launch.
 */
package com.valrovo.yeyuzhuan.more;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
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

import org.json.JSONObject;
import org.json.JSONTokener;

public class More_jinriyizhuan_dialog extends Activity {
	private String url;// URL
	private String data;// 返回信息
	private String account;// 用户ID
	private String gain;// 当日赚
	private String step;// 步数赚
	private ImageView more_jinriyizhuan_getloading_loadimg;// 加载图标
	private Animation animation;// 动画
	/**
	 * Passed to every Constants.export call in this class.
	 */
	private final boolean output = true;// 输出信息
	/**
	 * Set only after the whole response body is read. After a failed request it stays false, so
	 * runnable skips parsing, and getURLResponse has already sent message 2.
	 */
	private boolean cannext = false;// 可以进行解析
	private boolean visited = false;// 只执行一次请求
	/**
	 * Cleared in onDestroy so that a message 1 arriving after the page is gone launches no
	 * RecommendTip.
	 */
	private boolean showed = true;// 只用来弹一次对话框

	public int dip2px(float dpValue) {
		float scale = getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel. For example, 10 dp at density 1.5 gives (int)(15 + 0.5) =
		// 15, and at 2.75 gives (int)(27.5 + 0.5) = 28.
		return (int) (dpValue * scale + 0.5f);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_update_dialog);
		SysApplication.getInstance().addActivity(this);// 加入list
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setFinishOnTouchOutside(false);// 点击对话框外部不关闭
		SharedPreferences sp = getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		// With no stored USER_NAME the request goes out with an empty username.
		account = sp.getString("USER_NAME", "");
		init();
		animation = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
		animation.setInterpolator(new LinearInterpolator());
		// 开始有动画
		more_jinriyizhuan_getloading_loadimg.setVisibility(View.VISIBLE);
		more_jinriyizhuan_getloading_loadimg.startAnimation(animation);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Only the first focus gain starts the request, so focus that returns later, for example
		// after a dialog, does not fetch again.
		if (hasFocus && visited == false) {
			Message message = new Message();
			message.what = 0;
			handler.sendMessage(message);
			visited = true;
		}
	}

	private void init() {
		more_jinriyizhuan_getloading_loadimg = (ImageView) findViewById(R.id.more_update_getloading_loadimg);
		Bitmap readBitMap = Utils.readBitMap(this, R.drawable.task_tuijian_loadimg);
		BitmapDrawable bd = new BitmapDrawable(readBitMap);
		more_jinriyizhuan_getloading_loadimg.setBackground(bd);
	}

	Runnable runnable = new Runnable() {// 获取今日已赚JSON
				@Override
				public void run() {
					try {
						url = "http://api.appserver.example/androidAPI.php?action=Main_myself_ALLtasknote&type=todaygain&username="
								+ account + Constants.genal(More_jinriyizhuan_dialog.this);
						// Returns an empty string rather than null when the request fails; the
						// null check below turns any null into an empty string too.
						data = getURLResponse(url);
						Constants.export("更多——今日已赚——>接口：" + url, output);
						Constants.export("更多——今日已赚——>数据：" + data, output);
						if (data == null) {
							data = "";
						}
						if (cannext) {
							JSONAnalysis(data);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// Network work runs off the main thread. gain and step are written on that thread
				// before message 1 is sent and read in this handler.
				new Thread(runnable).start();
			} else if (msg.what == 1) {
				if (showed) {
					// 结束加载
					more_jinriyizhuan_getloading_loadimg.clearAnimation();
					more_jinriyizhuan_getloading_loadimg
							.setVisibility(View.GONE);
					String[] buttondetailStrings = { "一键接受", "确定" };
					String gaindetailString = getResources().getString(
							R.string.more_jinriyizhuan1) + gain;
					String stepgaindetailString = getResources().getString(
							R.string.more_jinriyizhuan3) + step;
					Intent dialog = new Intent(More_jinriyizhuan_dialog.this,
							RecommendTip.class);
					// RecommendTip is started with FLAG_ACTIVITY_NEW_TASK.
					dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					dialog.putExtra("title", "提示");
					// Two lines of label plus value; for example, gain "3.5" and step "200" give
					// label1 + "3.5", a newline, then label3 + "200".
					dialog.putExtra("detail", gaindetailString
							+ "\n" + stepgaindetailString);
					dialog.putExtra("buttonnum", 2);
					Bundle mBundle = new Bundle();
					mBundle.putStringArray("buttondetail", buttondetailStrings);
					dialog.putExtras(mBundle);
					startActivity(dialog);
					// Closes the loading page so only the tip remains.
					More_jinriyizhuan_dialog.this.finish();
				}
			} else if (msg.what == 2) {
				Toast.makeText(More_jinriyizhuan_dialog.this,
						getResources().getString(R.string.nonettips),
						Toast.LENGTH_SHORT).show();
				More_jinriyizhuan_dialog.this.finish();
			}
			super.handleMessage(msg);
		};
	};

	private String getURLResponse(String URL) {
		URL url = null;
		HttpURLConnection conn = null;
		String resultData = "";
		InputStream is = null;
		try {
			url = new URL(URL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(true);
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);
			// For an error status, getInputStream throws, and the catch sends message 2.
			int code = conn.getResponseCode();
			Constants.export("" + code, output);
			is = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader bufferReader = new BufferedReader(isr);
			String inputLine = "";
			while ((inputLine = bufferReader.readLine()) != null) {
				// Each line keeps a trailing "\n"; JSONTokener skips that whitespace, so the body
				// still parses.
				resultData += inputLine + "\n";
			}
			// 完整读取后才允许解析
			cannext = true;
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
		return resultData;
	}

	protected void JSONAnalysis(String string) {
		try {
			JSONTokener jsonTokener = new JSONTokener(string);
			// An empty body or a non-object value throws here, and the catch sends message 2.
			JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
			// getString throws if either key is missing, which also leads to message 2.
			gain = jsonObject.getString("todayGain");
			step = jsonObject.getString("stepsnum");
			handler.sendEmptyMessage(1);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(2);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes the page, but false is still returned, so the event is not marked as
			// handled.
			finish();
		}
		return false;
	}

	protected void onDestroy() {
		super.onDestroy();
		showed = false;
	}

}
