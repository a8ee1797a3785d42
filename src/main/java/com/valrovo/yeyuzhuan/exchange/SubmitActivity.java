/*
 * Confirms and submits an exchange request. It reads the type, money, coin and account passed in,
 * plus the stored user name, and on OK sends them as one GET request. Control runs from the OK
 * button through a message to the handler, which starts a worker thread; the worker fetches the
 * response, parses its "submit" field and posts the outcome back to the handler on the UI thread.
 * A "true" or "false" answer opens the account-check tip, any other non-empty answer opens
 * GainOneDialog with that value, and failures show a toast and enable OK again.
 */
package com.valrovo.yeyuzhuan.exchange;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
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

import org.json.JSONObject;
import org.json.JSONTokener;

public class SubmitActivity extends Activity
{
	/**
	 * Passed to each Constants.export call in this class.
	 */
	private final boolean output = true;

	static SubmitActivity submitActivity;

	private Button exchange_submittips_ok;
	private Button exchange_submittips_cancle;
	private TextView exchange_submittips_number;

	private String type;
	private int momey;
	private int coin;
	private String account;
	private String username;
	private String url;

	/**
	 * Written by JSONAnalysis on the worker thread and read by the handler after message 1.
	 */
	private String submitcheck;

	/**
	 * Set only after a full response has been read; it gates the call to JSONAnalysis.
	 */
	private boolean cannext=false;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_exchangesubmit);
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setFinishOnTouchOutside(false);
		submitActivity = this;

		Intent i = super.getIntent();

		Bundle bundle0 = new Bundle();
		bundle0 = i.getExtras();
		type = bundle0.getString("type");
		// Amount and coin come from the extras keys "momey" and "coin", so the sender must use
		// those exact keys.
		momey = bundle0.getInt("momey");
		coin = bundle0.getInt("coin");
		account = i.getStringExtra("account");

		SharedPreferences sPref = getSharedPreferences("userInfo", MODE_PRIVATE);
		// Falls back to an empty string when no user name is stored.
		username = sPref.getString("USER_NAME", "");

		exchange_submittips_number = (TextView) findViewById(R.id.exchange_submittips_number);
		exchange_submittips_number.setText(account);
		exchange_submittips_ok = (Button) findViewById(R.id.exchange_submittips_ok);
		exchange_submittips_ok.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				exchange_submittips_ok.setEnabled(false);// 请求返回前不再提交
				// Message 0 makes the handler start the worker thread, keeping network work off
				// the UI thread.
				handler.sendEmptyMessage(0);
			}
		});

		exchange_submittips_cancle = (Button) findViewById(R.id.exchange_submittips_cancle);
		exchange_submittips_cancle.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Created on the UI thread, so its messages run there and may touch views: 0 starts the
	 * request, 1 reports a parsed answer, and 2 reports a network or parse failure.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 0)
			{
				new Thread(runnable).start();
			}
			else if (msg.what == 1)
			{
				if (!(submitcheck.equals("")))
				{
					if ((submitcheck.equals("true")) || (submitcheck.equals("false")))
					{
						// 检测账号、一键接受窗口

						String[] buttondetails = new String[]
						{ "一键接受", "取消" };
						Intent intent = new Intent(SubmitActivity.this, RecommendTip.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("title", "提示");
						if (submitcheck.equals("true"))
						{
							intent.putExtra("detail", SubmitActivity.this.getResources().getString(R.string.exchange_suretips1));
						}
						else if (submitcheck.equals("false"))
						{
							intent.putExtra("detail", SubmitActivity.this.getResources().getString(R.string.exchange_suretips2));
						}

						intent.putExtra("buttonnum", 2);

						Bundle bundle = new Bundle();
						bundle.putStringArray("buttondetail", buttondetails);

						intent.putExtras(bundle);

						startActivity(intent);

						// Closes this dialog once the tip window is started, so the same request
						// is not offered again.
						finish();
					}
					else
					{
						// 办理成功窗口
						Intent intent = new Intent(SubmitActivity.this, GainOneDialog.class);
						// The server's value becomes the number shown in the success dialog's
						// text.
						intent.putExtra("processnum", submitcheck);
						startActivity(intent);
						finish();
					}
				}
				else
				{
					Toast.makeText(SubmitActivity.this, "网络异常", Toast.LENGTH_LONG).show();
					// Re-enables OK so the user can retry after an empty answer.
					exchange_submittips_ok.setEnabled(true);
				}

			}
			else if (msg.what == 2)
			{
				Toast.makeText(SubmitActivity.this, SubmitActivity.this.getResources().getString(R.string.nonettips), Toast.LENGTH_LONG).show();
				exchange_submittips_ok.setEnabled(true);
			}

			super.handleMessage(msg);
		}
	};

	Runnable runnable = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{

				StringBuilder sb = new StringBuilder();
				String encodedUsername = "";
				String encodedAccount = "";
				try
				{
					// type, username and account are percent-encoded in UTF-8 before going into
					// the query; money and coin go in as plain ints.
					sb.append(URLEncoder.encode(type, "UTF-8"));
					encodedUsername = URLEncoder.encode(String.valueOf(username), "UTF-8");
					encodedAccount = URLEncoder.encode(String.valueOf(account), "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}

				url = "http://api.app.example/androidAPI.php?action=main_exchange&username=" + encodedUsername + "&type=";

				String checkurl = url + sb.toString() + "&money=" + momey + "&coin=" + coin + "&account=" + encodedAccount;
				
				// Appends whatever suffix Constants.genal returns for this activity.
				checkurl = checkurl + Constants.genal(SubmitActivity.this);

				String data = getURLResponse(checkurl);
				Constants.export("兑换——提交——>接口：" + checkurl, output);
				Constants.export("兑换——提交——>数据：" + data, output);

				// Turns a null response into an empty string before parsing.
				if (data == null)
				{
					data = "";
				}
				
				if (cannext)
				{

					JSONAnalysis(data);
				}

				
			}
			catch (Exception e)
			{
				e.printStackTrace();

			}

		}
	};

	/**
	 * Returns the response body with its line breaks dropped, since lines are joined without
	 * separators. On any failure it posts message 2 and returns whatever was read so far, leaving
	 * cannext unchanged.
	 */
	private String getURLResponse(String address)
	{
		URL url;
		InputStream is = null;
		InputStreamReader isr;
		BufferedReader bufferReader = null;
		HttpURLConnection conn = null;
		String resultData = "";

		try
		{
			// 使用HttpURLConnection打开连接
			url = new URL(address);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			// 设置以流的方式输出数据
			conn.setDoOutput(true);
			// 设置是否使用缓存
			conn.setUseCaches(false);
			conn.setRequestMethod("GET");
			// 设置超时为30秒
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);

			// 得到响应码
			int responseCode = conn.getResponseCode();
			Constants.export(responseCode + "", output);

			is = conn.getInputStream();

			isr = new InputStreamReader(is);
			bufferReader = new BufferedReader(isr);
			String inputLine = "";

			while ((inputLine = bufferReader.readLine()) != null)
			{
				resultData += inputLine;
			}
			// Reached only after the whole body has been read.
			cannext = true;

		}
		catch (Exception e)
		{
			e.printStackTrace();
			handler.sendEmptyMessage(2);
		}
		finally
		{
			// Closing the stream and disconnecting run in finally, so a failed read still releases
			// the connection.
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (conn != null)
			{
				conn.disconnect();
			}
		}
		return resultData;
	}

	/**
	 * Expects a JSON object with a string field "submit". Success posts message 1, while text that
	 * is empty, is not an object or lacks the field posts message 2.
	 */
	protected void JSONAnalysis(String result)
	{
		try
		{
			/* 获得整个JSON对象 */
			JSONTokener jsonParser = new JSONTokener(result);
			JSONObject person = (JSONObject) jsonParser.nextValue();

			submitcheck = person.getString("submit");

			handler.sendEmptyMessage(1);

		}
		catch (Exception e)
		{
			e.printStackTrace();
			handler.sendEmptyMessage(2);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cleared so the static reference does not outlive the activity.
		submitActivity = null;
	}
}
