/*
 * Logs a user in against the server. The button handler checks the two fields, hashes the password
 * with MD5 and sends message 0, on which the Handler starts runnable on a new thread. runnable
 * sends a GET to the login API and parses the JSON reply into fields, then reports with message 1,
 * or with message 2 on any exception. On message 1 the Handler either saves the account data to
 * userInfo, starts StartLockService and returns RESULT_OK with a checkland extra, or shows an
 * error and restores the button. The worker thread writes the result fields, and the Handler reads
 * them after message 1 arrives.
 */
package com.valrovo.yeyuzhuan;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.valrovo.yeyuzhuan.networkcheck.SysApplication;
import com.valrovo.yeyuzhuan.service.StartLockService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DecimalFormat;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 登录页：登录成功后保存用户信息，并返回checkland给兑换页
 */
public class UserloginActivity extends Activity {

	private EditText login_edit_account, login_edit_pwd;
	private Button denglu_bottombtn1;
	private ImageView home_qiandao_getloading_loadimg;
	private Animation animation;

	private String account = "";
	/**
	 * Holds the 32-character lowercase hex digest from MD5, which is both sent to the server and
	 * stored as PASSWORD.
	 */
	private String password = "";// MD5后的密码
	private String coin = "";// 余额
	private String tuiguangurl = "";// 推广链接地址
	private String pkgurl = "";// 推广的应用包名
	private String picurl = "";// 推广的应用地址
	/**
	 * Starts as "0" and is overwritten with the server's accesstask value on every successful
	 * parse.
	 */
	private String canshare = "0";// 是否是有任务的用户
	/**
	 * Holds the server's submit field; the Handler treats only the exact text "true" as a
	 * successful login.
	 */
	private String logincheck = "";// 登陆的结果判断

	/**
	 * Runs on the thread that created the activity: message 0 starts the request, 1 handles a
	 * parsed reply and 2 handles a failure.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				new Thread(runnable).start();
			} else if (msg.what == 1) {
				// A reply that parsed but whose submit isn't "true" is reported as a wrong name or
				// password.
				if (logincheck.equals("true")) {
					SharedPreferences.Editor editor = getSharedPreferences("userInfo", MODE_PRIVATE).edit();
					editor.putString("USER_NAME", account);
					editor.putString("PASSWORD", password);
					editor.putString("COIN", coin);
					editor.putString("checkland", "fromwelcome");
					editor.putString("tuiguangURL", tuiguangurl);
					editor.putString("tuiguangPKG", pkgurl);
					editor.putString("tuiguangPIC", picurl);
					editor.putString("accesstask", canshare);
					editor.putBoolean("Reflash_tuijian", true);
					editor.commit();
					startService(new Intent(UserloginActivity.this, StartLockService.class));// 启动锁屏服务
					Toast.makeText(UserloginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					// The caller that started this screen for a result receives RESULT_OK with
					// this checkland extra.
					intent.putExtra("checkland", "checkland");
					setResult(RESULT_OK, intent);
					finish();
				} else {
					Toast.makeText(UserloginActivity.this, "用户名或密码错误，请重试", Toast.LENGTH_LONG).show();
					stopLoading();
				}
			} else if (msg.what == 2) {
				Toast.makeText(UserloginActivity.this, getResources().getString(R.string.nonettips), Toast.LENGTH_LONG).show();
				stopLoading();
			}
			super.handleMessage(msg);
		}
	};

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				// The account is URL-encoded because it is typed text, while the password is
				// already hex digits; the output of Constants.genal is appended to the query
				// string.
				String url = "http://api.app.example/androidAPI.php?action=User_Login&username="
						+ URLEncoder.encode(account, "utf8") + "&password=" + password
						+ Constants.genal(UserloginActivity.this);
				String json = getURLResponse(url);
				JSONTokener jsonparer = new JSONTokener(json);
				JSONObject person = (JSONObject) jsonparer.nextValue();
				tuiguangurl = person.getString("tglink");
				pkgurl = person.getString("dllink");
				picurl = person.getString("pnglink");
				canshare = person.getString("accesstask");
				logincheck = person.getString("submit");
				// The server's coin count is shown in units of ten thousand: 123456 becomes
				// 12.3456, which is formatted as "12.35" followed by 万.
				float coins = (float) person.getDouble("coins") / 10000;
				coin = new DecimalFormat("0.00").format(coins) + "万";
				handler.sendEmptyMessage(1);
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userlogin);
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 固定竖屏

		login_edit_account = (EditText) findViewById(R.id.login_edit_account);
		login_edit_pwd = (EditText) findViewById(R.id.login_edit_pwd);
		home_qiandao_getloading_loadimg = (ImageView) findViewById(R.id.home_qiandao_getloading_loadimg);
		animation = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
		animation.setInterpolator(new LinearInterpolator());
		denglu_bottombtn1 = (Button) findViewById(R.id.denglu_bottombtn1);
		denglu_bottombtn1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				account = login_edit_account.getText().toString().trim();
				String pwd = login_edit_pwd.getText().toString().trim();
				if (account.equals("") || pwd.equals("")) {
					Toast.makeText(UserloginActivity.this, "输入有误，请检查后再试", Toast.LENGTH_LONG).show();
				} else {
					password = MD5(pwd);
					// Hiding the button while loading keeps a second request from starting until
					// stopLoading shows it again.
					denglu_bottombtn1.setVisibility(View.GONE);
					home_qiandao_getloading_loadimg.setVisibility(View.VISIBLE);
					home_qiandao_getloading_loadimg.startAnimation(animation);
					handler.sendEmptyMessage(0);
				}
			}
		});
	}

	private void stopLoading() {
		home_qiandao_getloading_loadimg.clearAnimation();
		home_qiandao_getloading_loadimg.setVisibility(View.INVISIBLE);
		denglu_bottombtn1.setVisibility(View.VISIBLE);
	}

	/**
	 * Reads the whole body with the lines joined and no separators, so line breaks are dropped.
	 * IOException reaches the caller, while finally still closes the stream and the connection.
	 */
	public static String getURLResponse(String urlString) throws IOException {
		HttpURLConnection conn = null;
		InputStream is = null;
		String resultData = "";
		try {
			conn = (HttpURLConnection) new URL(urlString).openConnection();
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			is = conn.getInputStream();
			BufferedReader bufferReader = new BufferedReader(new InputStreamReader(is));
			String inputLine = "";
			while ((inputLine = bufferReader.readLine()) != null) {
				resultData += inputLine;
			}
		} finally {
			if (is != null) {
				is.close();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return resultData;
	}

	public static String MD5(String str) {
		MessageDigest md5 = null;
		try {
			// Returns an empty string if the MD5 algorithm is unavailable.
			md5 = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		char[] charArray = str.toCharArray();
		// Each char is narrowed to its low 8 bits, so only characters up to U+00FF hash as their
		// own byte value.
		byte[] byteArray = new byte[charArray.length];
		for (int i = 0; i < charArray.length; i++)
			byteArray[i] = (byte) charArray[i];
		byte[] md5Bytes = md5.digest(byteArray);
		StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < md5Bytes.length; i++) {
			// & 0xff turns the signed byte into 0–255; values under 16 get a leading zero so every
			// byte is two hex digits, for example 0x0a becomes "0a" rather than "a".
			int val = ((int) md5Bytes[i]) & 0xff;
			if (val < 16)
				hexValue.append("0");
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString();
	}
}
