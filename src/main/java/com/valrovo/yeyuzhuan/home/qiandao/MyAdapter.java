/*
 * Backs the fixed 15-row sign-in reward list. Each row pairs a level label with its reward amount,
 * and rows whose 1-based level is in the constructor's array get the highlight color and a claim
 * click. A claim builds the request URL and posts message 0 to the handler. The handler then
 * starts a worker thread that fetches the URL and reads the reply's "submit" field. The result
 * comes back through the handler as a RecommendTip dialog or a no-network toast, with the URL,
 * reward text and reply passed between these steps in shared fields.
 */
package com.valrovo.yeyuzhuan.home.qiandao;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valrovo.yeyuzhuan.Constants;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.dialog.RecommendTip;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.json.JSONTokener;

public class MyAdapter extends BaseAdapter {
	// 上下文
	private Context mContext;
	/**
	 * Holder of the row currently being bound; change() reads this field rather than taking a
	 * parameter, so getView must set it before calling change().
	 */
	private ViewHolder viewholder = null;
	/**
	 * submiturl and levelgain are written by the latest claim click and read later by the worker
	 * thread and the dialog, so a second click before the reply arrives replaces them.
	 */
	private String url, submiturl, submitcheck, levelgain, data;
	private String account;// 用户名
	/**
	 * 1-based claimable levels; 0 or any value outside 1..15 matches no row.
	 */
	private int[] cangain;// 可领取的奖励

	private final boolean output = true;// =========输出开关
	private class ViewHolder {
		public TextView lv_text;
		public TextView jiangli_text;
		public Button get_jiangli;
	}

	/**
	 * The array reference is stored as given, and the account name comes from the "userInfo"
	 * preferences, empty when absent.
	 */
	public MyAdapter(Context context, int[] nogain) {
		mContext = context;
		SharedPreferences sp = context.getSharedPreferences("userInfo",
				context.MODE_PRIVATE);
		account = sp.getString("USER_NAME", "");
		cangain = nogain;
	}

	@Override
	public int getCount() {
		// The count is fixed at 15, matching the lengths of lv_texts and jiangli_texts; the
		// claimable array does not change it.
		return 15;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		// Recycled rows reuse the holder kept in the view's tag instead of looking up the child
		// views again.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.home_qiandao_list_item, null);
			viewholder = new ViewHolder();
			viewholder.lv_text = (TextView) convertView
					.findViewById(R.id.lv_text);
			viewholder.jiangli_text = (TextView) convertView
					.findViewById(R.id.jiangli_text);
			viewholder.get_jiangli = (Button) convertView
					.findViewById(R.id.get_jiangli);
			convertView.setTag(viewholder);

		} else {
			viewholder = (ViewHolder) convertView.getTag();
		}

		viewholder.lv_text.setText(lv_texts[position]);
		viewholder.jiangli_text.setText(jiangli_texts[position]);

		// 判断一下这一项是否可以领取
		if (can(cangain, position)) {
			change(1);
			viewholder.get_jiangli
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							int level = position + 1;
							url = "http://api.rewardapp.example/androidAPI.php?action=AddCoin&type=qiandao&username="
									+ account
									+ Constants.genal(mContext);
							submiturl = url + "&level=" + level;
							levelgain = jiangli_texts[position];

							// No request is made on the click itself: message 0 makes the handler
							// start the worker thread. For example, row 0 sends level=1 and keeps
							// "5000" as the reward text.
							Message message = new Message();
							message.what = 0;
							handler.sendMessage(message);
						}

					});
		} else {
			change(2);// 其他的变成灰色
		}
		return convertView;
	}

	/**
	 * Flag 1 only recolors the button. Any other flag greys it and installs an empty listener,
	 * which is needed because a recycled view may still carry a claim listener from a claimable
	 * row.
	 */
	private void change(int flags) {
		if (flags == 1) {
			viewholder.get_jiangli.setBackgroundColor(mContext.getResources()
					.getColor(R.color.top));
		} else {
			viewholder.get_jiangli.setBackgroundColor(mContext.getResources()
					.getColor(R.color.hui));
			viewholder.get_jiangli.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				}
			});
		}
	}

	private String lv_texts[] = { "lv1", "lv2", "lv3", "lv4", "lv5", "lv6",
			"lv7", "lv8", "lv9", "lv10", "lv11", "lv12", "lv13", "lv14",
			"lv15" };

	private String jiangli_texts[] = { "5000", "10000", "30000", "70000", "100000",
			"130000", "170000", "200000", "200000", "250000", "250000",
			"300000", "350000", "400000", "500000" };

	/**
	 * Linear scan that turns each level into a row index by subtracting 1. For example, levels {3,
	 * 5} make positions 2 and 4 true, while the all-zero array from the activity's init matches
	 * nothing.
	 */
	private boolean can(int[] levels, int position) {
		boolean flags = false;
		int row;
		for (int i = 0; i < levels.length; i++) {
			row = levels[i] - 1;
			if (position == row) {
				flags = true;
				break;
			}

		}
		return flags;
	}

	/**
	 * Runs on the worker thread started by message 0; the reply is parsed only if cannext has been
	 * set by a completed read in getURLResponse.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				data = getURLResponse(submiturl);
				Constants.export("首页——签到——领奖——>接口：" + submiturl, output);
				Constants.export("首页——签到——领奖——>数据：" + data, output);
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

	private boolean cannext = false;

	/**
	 * Performs a GET with 30-second connect and read timeouts and joins the body lines, each
	 * followed by a newline. On any exception it posts message 2 and returns what was read before
	 * the failure, normally the empty string.
	 */
	private String getURLResponse(String strUrl) {
		URL url = null;
		String data = "";
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			url = new URL(strUrl);
			conn = (HttpURLConnection) url.openConnection();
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
			// Set only after the whole body has been read without an exception.
			cannext = true;
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(2);// 没有网络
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

	protected void JSONAnalysis(String json) {
		// Expects a JSON object with a string "submit". An empty value shows nothing, any other
		// value triggers the dialog, and a parse failure posts message 2.
		try {
			JSONTokener jsonParser = new JSONTokener(json);
			JSONObject reply = (JSONObject) jsonParser.nextValue();
			submitcheck = reply.getString("submit");
			if (!submitcheck.equals("")) {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}

		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(2);// 没有网络
		}
	}

	/**
	 * Created without a Looper argument, so messages are handled on the thread that built the
	 * adapter; worker-thread results reach the views through it. Message 0 starts the request
	 * thread, 1 opens the result dialog and 2 shows the no-network toast.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				new Thread(runnable).start();
			} else if (msg.what == 1) {
				String[] buttondetail = { "一键接受", "取消" };
				String successtext = mContext.getResources().getString(
						R.string.home_qiandao_levelgain1)
						+ levelgain;
				String failtext = mContext.getResources().getString(
						R.string.home_qiandao_levelgain2)
						+ levelgain;

				Intent intent = new Intent(mContext, RecommendTip.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("title", "提示");// 设置标题
				// Only the exact string "true" counts as success; any other non-empty value shows
				// the failure text with the same reward amount.
				if (submitcheck.equals("true")) {
					intent.putExtra("detail", successtext);
				} else {
					intent.putExtra("detail", failtext);
				}// 设置要显示的内容
				intent.putExtra("buttonnum", 2);// 设置按钮个数
				Bundle bundle = new Bundle();
				bundle.putStringArray("buttondetail", buttondetail);// 利用Bundle传递String[]值，传值属性名是“buttondetail”
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			} else if (msg.what == 2) {
				Toast.makeText(mContext, mContext.getResources().getString(R.string.nonettips), Toast.LENGTH_SHORT).show();
			}

			super.handleMessage(msg);
		}
	};
}
