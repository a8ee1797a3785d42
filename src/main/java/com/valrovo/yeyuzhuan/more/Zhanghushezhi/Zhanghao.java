/*
 * Shows five account fields loaded from a server and lets the user send changes to four of them
 * back. All network work runs on new threads that are started from the Handler. Results come back
 * to the Handler as messages, which then update the UI. Loading starts on the first window focus:
 * message 1 runs getdatarunnable, then getURLResponse and JSONAnalysis1, and message 3 fills the
 * fields. Saving runs message 0, then changerunnable and JSONAnalysis2, and message 2 opens
 * RecommendTip. The edited and clicked flags gate the save, and message 4 reports a network or
 * parse failure and restores the save button.
 */
package com.valrovo.yeyuzhuan.more.Zhanghushezhi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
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
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Zhanghao extends Activity implements TextWatcher {
	private EditText more_zhanghushehzi_info1;
	private EditText more_zhanghushehzi_info2;
	private EditText more_zhanghushehzi_info3;
	private EditText more_zhanghushehzi_info4;
	private EditText more_zhanghushehzi_info5;// 五个输入框
	private Button more_zhanghaoshezhi_savebutton;
	private String url;// 网络接口
	private String[] userinfo_data;// 服务器获得的身份信息
	/**
	 * Only indices 1 to 4 are written, by the save button, and sent to the server; index 0 stays
	 * "".
	 */
	private String[] userinfo_get = { "", "", "", "", "" };// 修改后的身份信息，初始化
	private ImageView home_qiandao_getloading_loadimg; // 进度条
	private Animation animation;
	/**
	 * Set by afterTextChanged on any field change, including setText calls, and cleared again once
	 * server data has been placed in the fields.
	 */
	private boolean edited = false;
	private final boolean output = true;
	/**
	 * Makes onWindowFocusChanged start the data load only the first time the window gains focus.
	 */
	private boolean visited = false;
	private String account;
	private String changecheck;// 向服务器端申请修改资料后得到的结果
	/**
	 * Blocks a second submit while one is running; messages 2 (with a non-null changecheck) and 4
	 * clear it.
	 */
	private boolean clicked = false;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// 向服务器端申请修改资料
				new Thread(changerunnable).start();
			} else if (msg.what == 1) {
				new Thread(getdatarunnable).start();
			} else if (msg.what == 2) {// 修改资料后得到结果的提示
				// A null changecheck does nothing here, so the loading image keeps spinning and
				// clicked stays true.
				if (changecheck != null) {
					clicked = false;
					String[] buttondetail = new String[] { "一键接受", "取消" };
					final Intent intent = new Intent(Zhanghao.this,
							RecommendTip.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("title", "提示");

					// The dialog text depends on the "submit" value; any value other than these
					// two opens the tip without a detail extra.
					if (changecheck.equals("usernametrue")) {
						intent.putExtra("detail", getResources().getString(
								R.string.more_zhanghushehzi_suretips1));
					} else if (changecheck.equals("usernamefalse")) {
						intent.putExtra("detail", getResources().getString(
								R.string.more_zhanghushehzi_suretips2));
					}

					intent.putExtra("buttonnum", 2);
					Bundle mbundle = new Bundle();
					mbundle.putStringArray("buttondetail", buttondetail);
					intent.putExtras(mbundle);
					startActivity(intent);
					// The save button is restored only if the loading image is showing, that is,
					// only after a submit started it.
					if (home_qiandao_getloading_loadimg.getVisibility() == View.VISIBLE) {
						home_qiandao_getloading_loadimg.clearAnimation();
						home_qiandao_getloading_loadimg.setVisibility(View.INVISIBLE);
						more_zhanghaoshezhi_savebutton.setVisibility(View.VISIBLE);
					}
				}
			} else if (msg.what == 3) {// 获得的身份信息数据，放入输入框
				// JSONAnalysis1 always allocates the array before posting 3, but an empty JSON
				// array leaves all five entries null.
				if (userinfo_data != null) {
					more_zhanghushehzi_info1.setText(userinfo_data[0]);
					more_zhanghushehzi_info2.setText(userinfo_data[1]);
					more_zhanghushehzi_info3.setText(userinfo_data[2]);
					more_zhanghushehzi_info4.setText(userinfo_data[3]);
					more_zhanghushehzi_info5.setText(userinfo_data[4]);
					// The setText calls above fire afterTextChanged, which sets edited to true, so
					// it must be reset after them and not before.
					edited = false;// 填入服务器数据不算修改
				} else {
					Toast.makeText(Zhanghao.this, "有误", Toast.LENGTH_LONG).show();
				}
			} else if (msg.what == 4) {
				Toast.makeText(Zhanghao.this, getResources().getString(R.string.nonettips), Toast.LENGTH_SHORT).show();
				clicked = false;
				if (home_qiandao_getloading_loadimg.getVisibility() == View.VISIBLE) {
					home_qiandao_getloading_loadimg.clearAnimation();
					home_qiandao_getloading_loadimg.setVisibility(View.INVISIBLE);
					more_zhanghaoshezhi_savebutton.setVisibility(View.VISIBLE);
				}
			}
			super.handleMessage(msg);
		}
	};

	Runnable getdatarunnable = new Runnable() {
		@Override
		public void run() {
			try {
				String get_data = getURLResponse(url);
				Constants.export("更多——帐号设置——帐号修改——获取数据——>接口："
						+ url, output);
				Constants.export("更多——帐号设置——帐号修改——获取数据——>数据："
						+ get_data, output);
				// getURLResponse returns "" after a failure, and this guard keeps the parser from
				// ever receiving null.
				if (get_data == null) {
					get_data = "";
				}
				JSONAnalysis1(get_data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	Runnable changerunnable = new Runnable() {
		public void run() {
			try {
				if (userinfo_get != null) {
					StringBuilder builder = new StringBuilder();
					// Appended after the base url, which already holds action and username, giving
					// e.g. "...&type=0&nickname=a+b&phone=...&QQ=...&email=..." for the nickname
					// "a b".
					builder.append("&type=0");
					builder.append("&nickname=");
					try {
						// The nickname has its own catch, so an encoding failure leaves
						// "&nickname=" empty and still sends the rest.
						builder.append(URLEncoder.encode(userinfo_get[1], "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					String changeinfo_url = url + builder.toString()
							+ "&phone=" + URLEncoder.encode(userinfo_get[2], "UTF-8") + "&QQ="
							+ URLEncoder.encode(userinfo_get[3], "UTF-8") + "&email="
							+ URLEncoder.encode(userinfo_get[4], "UTF-8");
					// The reply is parsed by JSONAnalysis2, which posts message 2 on success or 4
					// on failure.
					String changeinfo_data = getURLResponse(changeinfo_url);
					Constants.export("更多——帐号设置——帐号修改——提交数据——>接口："
							+ changeinfo_url, output);
					Constants.export("更多——帐号设置——帐号修改——提交数据——>数据："
							+ changeinfo_data, output);
					if (changeinfo_data == null) {
						changeinfo_data = "";
					}
					JSONAnalysis2(changeinfo_data);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_zhanghushezhi_zhanghao);
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 强制为竖屏;
		final SharedPreferences userinfo = getSharedPreferences("userInfo",
				MODE_PRIVATE);
		account = userinfo.getString("USER_NAME", "");
		// The same base url serves both the fetch and, with query fields appended, the submit. The
		// account from preferences is inserted unencoded.
		url = "http://api.sample-host.example/androidAPI.php?action=main_more_edit&username="
					+ account + Constants.genal(Zhanghao.this);

		more_zhanghushehzi_info1 = (EditText) this
				.findViewById(R.id.more_zhanghushehzi_info1);
		// Every field reports to this activity's TextWatcher methods, so an edit to any of the
		// five marks the form as edited.
		more_zhanghushehzi_info1.addTextChangedListener(this);
		more_zhanghushehzi_info2 = (EditText) this
				.findViewById(R.id.more_zhanghushehzi_info2);
		more_zhanghushehzi_info2.addTextChangedListener(this);
		more_zhanghushehzi_info3 = (EditText) this
				.findViewById(R.id.more_zhanghushehzi_info3);
		more_zhanghushehzi_info3.addTextChangedListener(this);
		more_zhanghushehzi_info4 = (EditText) this
				.findViewById(R.id.more_zhanghushehzi_info4);
		more_zhanghushehzi_info4.addTextChangedListener(this);
		more_zhanghushehzi_info5 = (EditText) this
				.findViewById(R.id.more_zhanghushehzi_info5);
		more_zhanghushehzi_info5.addTextChangedListener(this);
		more_zhanghaoshezhi_savebutton = (Button) this.findViewById(R.id.more_zhanghaoshezhi_savebutton);
		more_zhanghaoshezhi_savebutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first field is not read, so it is never submitted.
				userinfo_get[1] = more_zhanghushehzi_info2.getText().toString().trim();
				userinfo_get[2] = more_zhanghushehzi_info3.getText().toString().trim();
				userinfo_get[3] = more_zhanghushehzi_info4.getText().toString().trim();
				userinfo_get[4] = more_zhanghushehzi_info5.getText().toString().trim();
				// 检查是否进入修改状态
				if (edited) {
					// 检查是否已经提交过
					if (!clicked) {
						// The handler runs message 0 later on this same thread, so clicked is
						// already true by the time the submit thread starts.
						handler.sendEmptyMessage(0);
						clicked = true;
						more_zhanghaoshezhi_savebutton
								.setVisibility(View.GONE);

						home_qiandao_getloading_loadimg
								.setVisibility(View.VISIBLE);
						home_qiandao_getloading_loadimg
								.startAnimation(animation); // 开始动画
					}
				} else {
					Toast.makeText(Zhanghao.this, "当前资料未被修改",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Reset here so that state set while the views were being wired does not count as an edit.
		edited = false;
		// The loading image and animation are assigned after the click listener is set, which
		// works because the listener reads them only when clicked.
		home_qiandao_getloading_loadimg = (ImageView) this.findViewById(R.id.home_qiandao_getloading_loadimg);
		animation = AnimationUtils.loadAnimation(this, R.anim.loading_rotate); // 加载时的旋转动画
		animation.setInterpolator(new LinearInterpolator());
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Waiting for focus means the view is on screen before the fetch starts; visited prevents
		// a reload each time focus returns.
		if (hasFocus && visited == false) {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
			visited = true;
		}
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
	 * Sends a GET with 30-second connect and read timeouts and joins the response lines without
	 * separators. On any exception it posts message 4 and returns "", so it never returns null.
	 */
	private String getURLResponse(String url_Path) {
		URL url;
		HttpURLConnection conn = null;
		String result = "";
		InputStream is = null;
		try {
			url = new URL(url_Path);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);// 允许输入流，即允许下载
			conn.setDoOutput(true);// 允许输出流，即允许上传
			conn.setUseCaches(false);// 不使用缓冲
			conn.setRequestMethod("GET");// 使用get请求
			conn.setConnectTimeout(30000);// 设置超时的时间
			conn.setReadTimeout(30000);
			// The status code is only logged. For a code of 400 or higher, getInputStream throws
			// and control lands in the catch.
			int code = conn.getResponseCode();
			Constants.export(code + "", output);
			is = conn.getInputStream();
			BufferedReader bufferReader = new BufferedReader(
					new InputStreamReader(is));
			String inputLine = "";
			while ((inputLine = bufferReader.readLine()) != null) {
				result += inputLine;
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(4);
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

	/**
	 * Expects a JSON array of objects with the keys userID, nickname, phone, QQ and email. Each
	 * object overwrites the previous one, so with two objects the second one's values are shown. A
	 * missing key or a non-array reply posts message 4 instead of 3.
	 */
	protected void JSONAnalysis1(String string) {
		userinfo_data = new String[5];
		try {
			JSONArray jsonArray = new JSONArray(string);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject tempjson = (JSONObject) jsonArray.get(i);
				userinfo_data[0] = tempjson.getString("userID");
				userinfo_data[1] = tempjson.getString("nickname");
				userinfo_data[2] = tempjson.getString("phone");
				userinfo_data[3] = tempjson.getString("QQ");
				userinfo_data[4] = tempjson.getString("email");
			}
			handler.sendEmptyMessage(3);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(4);
		}
	}

	/**
	 * Expects a top-level JSON object whose "submit" string goes to changecheck. An empty reply, a
	 * non-object value (via a failed cast) or a missing key all post message 4.
	 */
	protected void JSONAnalysis2(String string) {
		try {
			JSONTokener mjsonParser = new JSONTokener(string);
			JSONObject tempjson = (JSONObject) mjsonParser.nextValue();
			changecheck = tempjson.getString("submit");
			handler.sendEmptyMessage(2);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(4);
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Fires for user typing and for programmatic setText alike, which is why message 3 clears
		// the flag afterwards.
		edited = true;
	}
}
