/*
 * Lets a signed-in user change their password. The save button checks the three inputs and posts
 * message 0 to handler, which starts runnable on a worker thread. The worker hashes the old and
 * new passwords with MD5 and sends them with the stored account name in a GET request.
 * JSONAnalysis stores the reply's "submit" field in changecheck and posts message 1, or posts 2 on
 * failure. Back on the UI thread, message 1 picks the tip text, saves the new hash on success and
 * opens RecommendTip, while clicked blocks a second request until a reply is handled.
 */
package com.valrovo.yeyuzhuan.more.Zhanghushezhi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.Constants;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.dialog.RecommendTip;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Mima extends Activity {
	private Animation animation;
	private EditText more_zhanghushehzi_mima1, more_zhanghushehzi_mima2,
			more_zhanghushehzi_mima3;
	/**
	 * Slots 0, 1 and 2 hold the trimmed old password, new password and its repeat; the worker
	 * thread reads them, and the handler reads slot 1 after the reply.
	 */
	private String[] userpassword_get = { "", "", "" };
	/**
	 * Stays null until JSONAnalysis assigns it, which happens before message 1 is posted.
	 */
	private String changecheck;// 返回值是否正确，随后用于判断

	private SharedPreferences usersp;
	private ImageView home_qiandao_getloading_loadimg;
	private Button more_zhanghaoshezhi_savebutton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.more_zhanghushezhi_mima);
		SysApplication.getInstance().addActivity(this); // 加入list。在关闭应用时一一关闭

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 设置屏幕

		// 获取账号信息
		usersp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// Used as the username query value; an empty string if no USER_NAME was saved.
		account = usersp.getString("USER_NAME", "");

		// 输入框
		more_zhanghushehzi_mima1 = (EditText) findViewById(R.id.more_zhanghushehzi_mima1);
		more_zhanghushehzi_mima2 = (EditText) findViewById(R.id.more_zhanghushehzi_mima2);
		more_zhanghushehzi_mima3 = (EditText) findViewById(R.id.more_zhanghushehzi_mima3);

		more_zhanghaoshezhi_savebutton = (Button) findViewById(R.id.more_zhanghaoshezhi_changebutton);
		more_zhanghaoshezhi_savebutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				userpassword_get[0] = more_zhanghushehzi_mima1.getText()
						.toString().trim();
				userpassword_get[1] = more_zhanghushehzi_mima2.getText()
						.toString().trim();
				userpassword_get[2] = more_zhanghushehzi_mima3.getText()
						.toString().trim();
				// All three fields must be non-empty and the two new entries equal, e.g. "abc",
				// "x1", "x2" gives the mismatch toast and sends nothing.
				if (!userpassword_get[0].equals("")
						&& !userpassword_get[1].equals("")
						&& !userpassword_get[2].equals("")) {
					if (userpassword_get[1].equals(userpassword_get[2])) {
						// While a request is in flight clicked stays true, so further taps do
						// nothing and the button is hidden behind the spinner.
						if (!clicked) {
							handler.sendEmptyMessage(0);
							clicked = true;
							more_zhanghaoshezhi_savebutton
									.setVisibility(View.GONE);
							home_qiandao_getloading_loadimg
									.setVisibility(View.VISIBLE);
							home_qiandao_getloading_loadimg
									.startAnimation(animation);
						}

					} else {
						Toast.makeText(Mima.this, "两次输入不一致，请重试", Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Toast.makeText(Mima.this, "输入有误，请检查后再试", Toast.LENGTH_LONG)
							.show();
				}

			}
		});

		// Assigned after the listener is set; onClick can only run once onCreate has returned, so
		// the spinner and its animation exist by then.
		home_qiandao_getloading_loadimg = (ImageView) findViewById(R.id.home_qiandao_getloading_loadimg);
		animation = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
		// Makes the rotation run at constant speed instead of easing in and out.
		animation.setInterpolator(new LinearInterpolator());

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Created as a field on the main thread, so handleMessage runs there and may touch views; the
	 * worker thread only posts the codes 0, 1 and 2.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			if (msg.what == 0) {

				new Thread(runnable).start();

			} else if (msg.what == 1) {
				// An empty submit value shows a short toast instead of the tip dialog.
				if (!changecheck.equals("")) {

					clicked = false;
					String[] buttondetail = { "一键接受", "取消" };
					Intent intent = new Intent(Mima.this, RecommendTip.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("title", "提示");
					// Only "passwordtrue" saves the new hash under PASSWORD; the other values
					// change only the detail text, and an unrecognised value opens the tip with no
					// detail.
					if (changecheck.equals("passwordtrue")) {
						intent.putExtra("detail", getResources().getString(
								R.string.more_zhanghushehzi_suretips1));
						// 先今本人信息的MD5加密
						String passwordmd5 = MD5(userpassword_get[1]);
						SharedPreferences.Editor editor = usersp.edit();
						editor.putString("PASSWORD", passwordmd5);
						editor.commit();

					} else if (changecheck.equals("passwordfalse")) {
						intent.putExtra("detail", getResources().getString(
								R.string.more_zhanghushehzi_suretips3));
					} else if (changecheck.equals("changefalse")) {
						intent.putExtra("detail", getResources().getString(
								R.string.more_zhanghushehzi_suretips4));
					}
					intent.putExtra("buttonnum", 2);
					Bundle b = new Bundle();
					b.putStringArray("buttondetail", buttondetail);
					intent.putExtras(b);
					startActivity(intent);
				} else {
					Toast.makeText(Mima.this, "不对", Toast.LENGTH_LONG).show();
				}

				// Puts the save button back in place of the spinner so the user can try again.
				if (home_qiandao_getloading_loadimg.getVisibility() == View.VISIBLE) {
					home_qiandao_getloading_loadimg.clearAnimation();
					home_qiandao_getloading_loadimg.setVisibility(View.INVISIBLE);
					more_zhanghaoshezhi_savebutton.setVisibility(View.VISIBLE);
				}

			} else if (msg.what == 2) {
				Toast.makeText(Mima.this, getResources().getString(R.string.nonettips), Toast.LENGTH_LONG)
						.show();
				clicked = false;
				if (home_qiandao_getloading_loadimg.getVisibility() == View.VISIBLE) {
					home_qiandao_getloading_loadimg.clearAnimation();
					home_qiandao_getloading_loadimg.setVisibility(View.INVISIBLE);
					more_zhanghaoshezhi_savebutton.setVisibility(View.VISIBLE);
				}
			}

			super.handleMessage(msg);
		};
	};

	private boolean clicked = false;
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			try {
				String passwordmd5_old = MD5(userpassword_get[0]);
				// 还有这蛋疼的MD5加密
				String passwordmd5_new = MD5(userpassword_get[1]);

				// The account is appended as it stands, followed by the old and new hashes and
				// whatever Constants.genal returns for this Activity.
				url = "http://api.service.example/androidAPI.php?action=main_more_edit&username="
						+ account + "";
				String checkurl = url + "&type=1&password=" + passwordmd5_old
						+ "&newpassword=" + passwordmd5_new
						+ Constants.genal(Mima.this);
				String data = getURLResponse(checkurl);
				Constants.export("更多——帐号设置——帐号修改——获取数据——>接口：" + checkurl,
						output);
				Constants.export("更多——帐号设置——帐号修改——获取数据——>数据：" + data, output);
				// JSONAnalysis is called only once cannext has been set by a read that completed.
				if (data == null)
					data = "";
				// 交给其他的处理吧：
				if (cannext)
					JSONAnalysis(data);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};
	// 网络连接部分//

	private String url;
	private String account;
	private final boolean output = true;

	private boolean cannext = false;

	// 请求接口并返回响应内容，失败时返回空串
	private String getURLResponse(String URL) {
		HttpURLConnection conn = null;
		String result = "";
		InputStream is = null;
		try {
			URL url = new URL(URL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);
			// Asking for the response code sends the request; the 30-second limits apply to
			// connecting and to each read.
			int responseCode = conn.getResponseCode();
			Constants.export(responseCode + "", output);
			is = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader bufferReader = new BufferedReader(isr);
			String inputLine = "";
			// Lines are joined with no separator, which is enough for one JSON object.
			while ((inputLine = bufferReader.readLine()) != null) {
				result += inputLine;
			}
			// Set only after the whole body was read, and nothing in this class sets it back to
			// false.
			cannext = true;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a timeout, shows the no-network tip on the UI thread and
			// restores the button.
			handler.sendEmptyMessage(2);
			result = "";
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

		return result;
	}

	protected void JSONAnalysis(String data) {
		try {

			JSONTokener jsonParser = new JSONTokener(data);
			// The reply must be a JSON object with a "submit" key; an empty string, a non-object
			// or a missing key throws and posts 2.
			JSONObject json = (JSONObject) jsonParser.nextValue();

			changecheck = json.getString("submit");
			handler.sendEmptyMessage(1);

		} catch (Exception e) {
			e.printStackTrace();

			handler.sendEmptyMessage(2);
		}
	}

	/**
	 * 这是MD5加密码
	 */
	public String MD5(String str) {
		MessageDigest md5 = null;
		try {
			// If MD5 is unavailable the hash is the empty string.
			md5 = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		char[] charArray = str.toCharArray();
		byte[] byteArray = new byte[charArray.length];

		// Only the low 8 bits of each char are kept, so '中' (0x4E2D) is hashed as the byte 0x2D.
		for (int i = 0; i < charArray.length; i++)
			byteArray[i] = (byte) charArray[i];
		byte[] md5Bytes = md5.digest(byteArray);
		StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < md5Bytes.length; i++) {
			// Masking turns a negative byte such as -1 into 255, giving "ff"; values below 16 get
			// a leading zero, e.g. 10 becomes "0a", so the result is always 32 hex digits.
			int val = ((int) md5Bytes[i]) & 0xff;
			if (val < 16)
				hexValue.append("0");
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString();
	}
}
