/*
 * Shows a promotion screen that explains the invite rewards, opens or copies two stored links,
 * shows or saves a promotion picture, and opens a share screen. The links and the picture URL come
 * from the "userInfo" preferences, and picurl is read only once, in onCreate. Saving uses two
 * chained worker threads: connectNet downloads and decodes the picture into mBitmap, then starts
 * saveFileRunnable, which writes it to path + mFileName. Each step sends a result code to handler,
 * which shows the matching toast. When the activity is destroyed, a file named after the last
 * segment of the picture URL is deleted from the files folder.
 */
package com.valrovo.yeyuzhuan.more;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.home.qiandao.Qiandao_share;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;
import com.valrovo.yeyuzhuan.task.cache.ImageLoader;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The activity is also the click listener for the eight share icons; see onClick(View) below.
 */
public class More_tuiguangmiji extends Activity implements OnClickListener {
	private ImageView share;
	private LinearLayout backlayout;
	private TextView more_tuiguang_text1, more_tuiguang_text212,
			more_tuiguang_text222, more_tuiguang_text232,
			more_tuiguang_text242, more_tuiguang_text4;
	private Button more_tuiguang_text31_button1, more_tuiguang_text31_button2,
			more_tuiguang_text32_button1, more_tuiguang_text32_button2,
			more_tuiguang_text33_button1, more_tuiguang_text33_button2;
	private ImageView more_tuijianmiji_wechat, more_tuijianmiji_moments,
			more_tuijianmiji_tengxunweibo, more_tuijianmiji_xinlangweibo,
			more_tuijianmiji_qq, more_tuijianmiji_qzone,
			more_tuijianmiji_sms, more_tuijianmiji_email;
	private Button more_tuiguangmiji_btn;
	private ImageLoader mImageLoader;
	private SharedPreferences sp;
	/**
	 * The file name is fixed, so each save overwrites the previous picture in the same folder.
	 */
	private final String mFileName = "code.jpg";
	/**
	 * Built once when the activity is constructed; the trailing slash lets saveFile and the toast
	 * append mFileName directly.
	 */
	private final String path = Environment.getExternalStorageDirectory()
			+ "/yeyuzhuan/sharepic/";
	/**
	 * Empty until onCreate reads "tuiguangPIC". It stays empty if that key is missing, and then
	 * the download fails (see connectNet).
	 */
	private String picurl = "";
	/**
	 * Written by the download thread and read by the save thread. The save thread is started only
	 * after this field is assigned.
	 */
	private Bitmap mBitmap;

	/**
	 * Created with the activity on the main thread, so messages sent from the worker threads are
	 * handled there. This lets them show toasts. Codes: 0 saved, 1 write failed, 2 no image data,
	 * 3 download threw.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Toast.makeText(More_tuiguangmiji.this, "图片保存成功\n" + path + mFileName,
						Toast.LENGTH_LONG).show();
			} else if (msg.what == 1) {
				Toast.makeText(More_tuiguangmiji.this, "图片保存失败", Toast.LENGTH_LONG)
						.show();
			} else if (msg.what == 2) {
				Toast.makeText(More_tuiguangmiji.this, "Image error!",
						Toast.LENGTH_LONG).show();
			} else if (msg.what == 3) {
				Toast.makeText(More_tuiguangmiji.this, "无法链接网络！",
						Toast.LENGTH_LONG).show();
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Runs off the main thread because getImage does blocking network I/O. An empty or malformed
	 * picurl makes new URL throw, and that ends in code 3.
	 */
	private Runnable connectNet = new Runnable() {

		@Override
		public void run() {
			try {
				// 取得byte数组, 从byte数组生成bitmap
				byte[] data = getImage(picurl);
				if (data != null) {
					mBitmap = BitmapFactory.decodeByteArray(data, 0,
							data.length);
					if (mBitmap != null) {
						// The save is chained here instead of being started from the click. This
						// makes sure mBitmap is set before saveFileRunnable reads it.
						new Thread(saveFileRunnable).start();
					}
				} else {
					Message msg = new Message();
					msg.what = 2;
					handler.sendMessage(msg);
				}

			} catch (Exception e) {
				Message msg = new Message();
				msg.what = 3;
				handler.sendMessage(msg);
				e.printStackTrace();
			}
		}

	};

	/**
	 * Reports 0 only if saveFile finished without an IOException; compress or write errors become
	 * code 1.
	 */
	private Runnable saveFileRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				saveFile(mBitmap, mFileName);
				Message msg = new Message();
				msg.what = 0;
				handler.sendMessage(msg);
			} catch (IOException e) {
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
				e.printStackTrace();
			}
		}

	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_tuiguangmiji);
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		sp = this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		mImageLoader = new ImageLoader(this);
		// Read once here, so a later change to "tuiguangPIC" in preferences takes effect only when
		// the activity is created again.
		picurl = sp.getString("tuiguangPIC", "");
		init();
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
	 * Gives callers this activity's single ImageLoader, created in onCreate.
	 */
	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	private void init() {
		more_tuiguangmiji_btn = (Button) findViewById(R.id.more_tuiguangmiji_btn);
		more_tuiguangmiji_btn.setOnClickListener(new OnClickListener() {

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
		share = (ImageView) findViewById(R.id.share);
		share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The top share icon passes "qiandao" as "which", while the eight share icons in
				// onClick(View) pass "more".
				Intent intent = new Intent(More_tuiguangmiji.this,
						Qiandao_share.class);
				intent.putExtra("which", "qiandao");
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left, R.anim.slide_left);
			}
		});

		more_tuiguang_text1 = (TextView) findViewById(R.id.more_tuiguang_text1);
		SpannableString rewardText = new SpannableString(
				"业余赚提供推广任务,邀请好友下载使用业余赚便可获得丰厚金币和分成。(10万金币+35%任务分成)");
		// The span offsets are hard-coded character indices, so they must change whenever the text
		// changes. Here 33..48 runs from the "(" at index 33 to the end of the 48-character
		// string, so the whole bracketed reward is red.
		rewardText.setSpan(new ForegroundColorSpan(Color.RED), 33, 48,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		more_tuiguang_text1.setText(rewardText);

		more_tuiguang_text212 = (TextView) findViewById(R.id.more_tuiguang_text212);
		SpannableString inviteRewardText = new SpannableString("受邀用户A安装注册后奖5万金币,完成一个任务再奖5万金币。");
		// Indices 11..15 and 24..28 each cover one "5万金币" amount in the 29-character text.
		inviteRewardText.setSpan(new ForegroundColorSpan(Color.RED), 11, 15,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		inviteRewardText.setSpan(new ForegroundColorSpan(Color.RED), 24, 28,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		more_tuiguang_text212.setText(inviteRewardText);

		more_tuiguang_text222 = (TextView) findViewById(R.id.more_tuiguang_text222);
		SpannableString firstLevelText = new SpannableString("受邀用户A完成应用任务,您可获得20%分成。");
		// 16..21 covers "20%分成" and leaves the final "。" black.
		firstLevelText.setSpan(new ForegroundColorSpan(Color.RED), 16, 21,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		more_tuiguang_text222.setText(firstLevelText);

		more_tuiguang_text232 = (TextView) findViewById(R.id.more_tuiguang_text232);
		SpannableString secondLevelText = new SpannableString("受邀用户A邀请B(即二级好友)完成应用任务,您可获得10%分成。");
		// 26..31 covers "10%分成"; the bracketed note before it makes this offset larger than in the
		// first-level text.
		secondLevelText.setSpan(new ForegroundColorSpan(Color.RED), 26, 31,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		more_tuiguang_text232.setText(secondLevelText);

		more_tuiguang_text242 = (TextView) findViewById(R.id.more_tuiguang_text242);
		SpannableString thirdLevelText = new SpannableString("B邀请C(即三级好友)完成应用任务,您可获得5%分成。");
		// 22..26 covers "5%分成"; the percentage has a single digit, so the span is one character
		// shorter than the other two.
		thirdLevelText.setSpan(new ForegroundColorSpan(Color.RED), 22, 26,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		more_tuiguang_text242.setText(thirdLevelText);

		more_tuiguang_text31_button1 = (Button) findViewById(R.id.more_tuiguang_text31_button1);
		more_tuiguang_text31_button1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				// The stored link is opened by any app that handles VIEW for it. With no saved
				// link nothing is opened: no app handles a view of an empty Uri.
				Uri content_url = Uri.parse(sp.getString("tuiguangURL", ""));
				intent.setData(content_url);
				if (!content_url.toString().equals(""))
					startActivity(intent);
			}
		});
		more_tuiguang_text31_button2 = (Button) findViewById(R.id.more_tuiguang_text31_button2);
		more_tuiguang_text31_button2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = sp.getString("tuiguangURL", "");
				// Copies the stored link, even an empty one, and confirms with a toast only after
				// reading the clipboard back.
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(url);
				if (cmb.getText().equals(url)) {
					Toast.makeText(More_tuiguangmiji.this, "已复制到剪贴板",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		more_tuiguang_text32_button1 = (Button) findViewById(R.id.more_tuiguang_text32_button1);
		more_tuiguang_text32_button1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				// Same open-if-not-empty behavior as the first link button, but for the
				// "tuiguangPKG" value.
				Uri content_url = Uri.parse(sp.getString("tuiguangPKG", ""));
				intent.setData(content_url);
				if (!content_url.toString().equals(""))
					startActivity(intent);
			}
		});
		more_tuiguang_text32_button2 = (Button) findViewById(R.id.more_tuiguang_text32_button2);
		more_tuiguang_text32_button2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = sp.getString("tuiguangPKG", "");
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(url);
				if (cmb.getText().equals(url)) {
					Toast.makeText(More_tuiguangmiji.this, "已复制到剪贴板",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		more_tuiguang_text33_button1 = (Button) findViewById(R.id.more_tuiguang_text33_button1);
		more_tuiguang_text33_button1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(More_tuiguangmiji.this,
						More_tuiguangmiji_picdialog.class);
				// Passes the picture URL captured in onCreate, not a fresh preference read.
				intent.putExtra("url", picurl);
				startActivity(intent);
			}
		});
		more_tuiguang_text33_button2 = (Button) findViewById(R.id.more_tuiguang_text33_button2);
		more_tuiguang_text33_button2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// mkdir creates only the last folder; saveFile calls mkdirs again before writing,
				// so the save still works when the parent folder is missing.
				File dirFile = new File(path);
				if (!dirFile.exists()) {
					dirFile.mkdir();
				}
				// The download and save run off the main thread; the result comes back as a toast
				// through handler.
				new Thread(connectNet).start();
			}
		});
		more_tuiguang_text4 = (TextView) findViewById(R.id.more_tuiguang_text4);
		more_tuijianmiji_wechat = (ImageView) findViewById(R.id.more_tuijianmiji_wechat);
		more_tuijianmiji_wechat.setOnClickListener(this);
		more_tuijianmiji_moments = (ImageView) findViewById(R.id.more_tuijianmiji_moments);
		more_tuijianmiji_moments.setOnClickListener(this);
		more_tuijianmiji_tengxunweibo = (ImageView) findViewById(R.id.more_tuijianmiji_tengxunweibo);
		more_tuijianmiji_tengxunweibo.setOnClickListener(this);
		more_tuijianmiji_xinlangweibo = (ImageView) findViewById(R.id.more_tuijianmiji_xinlangweibo);
		more_tuijianmiji_xinlangweibo.setOnClickListener(this);
		more_tuijianmiji_qq = (ImageView) findViewById(R.id.more_tuijianmiji_qq);
		more_tuijianmiji_qq.setOnClickListener(this);
		more_tuijianmiji_qzone = (ImageView) findViewById(R.id.more_tuijianmiji_qzone);
		more_tuijianmiji_qzone.setOnClickListener(this);
		// The fields named sms and email are bound to the wangpan and bbs views; all eight icons
		// go to the same onClick.
		more_tuijianmiji_sms = (ImageView) findViewById(R.id.more_tuijianmiji_wangpan);
		more_tuijianmiji_sms.setOnClickListener(this);
		more_tuijianmiji_email = (ImageView) findViewById(R.id.more_tuijianmiji_bbs);
		more_tuijianmiji_email.setOnClickListener(this);

	}

	/**
	 * Waits at most 5 seconds to connect; this timeout does not limit reading. Error statuses make
	 * getInputStream throw, which ends in code 3. A successful status other than 200 returns null,
	 * which becomes code 2.
	 */
	public byte[] getImage(String path) throws Exception {
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5 * 1000);
		conn.setRequestMethod("GET");
		InputStream inStream = conn.getInputStream();
		if (conn.getResponseCode() == 200) {
			return readStream(inStream);
		}
		return null;
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams. The
	 * whole body is held in memory before decoding.
	 */
	public byte[] readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();
		return outStream.toByteArray();
	}

	/**
	 * Creates the full folder path if needed, then writes the bitmap as a JPEG at quality 80.
	 * FileOutputStream truncates any existing file of the same name.
	 */
	public void saveFile(Bitmap bitmap, String fileName) throws IOException {
		File dirFile = new File(path);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		File myCaptureFile = new File(path + fileName);
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(myCaptureFile));
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
		bos.flush();
		bos.close();
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(More_tuiguangmiji.this, Qiandao_share.class);
		intent.putExtra("which", "more");
		startActivity(intent);
		overridePendingTransition(R.anim.slide_left, R.anim.slide_left);
	}
	
	private String getFilePath(String url) {
		int index = url.lastIndexOf("/");
		return url.substring(index, url.length());
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 删除缓存的推广图片
		if (picurl.lastIndexOf("/") >= 0) {
			// Joining "files/" with the leading slash from getFilePath gives a double slash, which
			// java.io.File turns into a single one.
			File myCaptureFile = new File(Environment
					.getExternalStorageDirectory() + "/yeyuzhuan/files/"+getFilePath(picurl));
			if(myCaptureFile.exists()){
				myCaptureFile.delete();
			}
		}
	}
}
