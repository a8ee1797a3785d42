/*
 * Shows a share menu over a full-screen layout and makes sure a copy of the share image is cached
 * in external storage. onCreate queues a delayed message 0 that calls out() on the menu. If the
 * cached file is missing, it also starts a download thread; that thread hands the decoded bitmap
 * through mBitmap to a second thread that writes the file and then posts 0. Every failure, and
 * every tap or back press, goes through the handler as message 1, which finishes the activity, so
 * the handler is the only route from worker threads back to the UI.
 */
package com.valrovo.yeyuzhuan.home.qiandao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;
import com.valrovo.yeyuzhuan.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 分享页：显示分享菜单，本地没有分享图时从服务器下载并保存到sd卡
 */
public class Qiandao_share extends Activity {
	private Button home_qiandao_sharebtn;
	private RelativeLayout layout;
	private MenuView home_qiandao_sharemenu;
	private Bitmap mBitmap;
	/**
	 * Image fetched by connectNet, used only when hadpic finds no cached file.
	 */
	public final String shareimg_url = "http://www.share-host.example/Public/admin/share/share.png";
	private final String mFileName = "sharebig.png";
	/**
	 * Cache directory; hadpic and saveFile both append mFileName directly, so the trailing slash
	 * is required.
	 */
	public final String path = Environment.getExternalStorageDirectory()
			+ "/yeyuzhuan/sharepic/";
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// 显示分享菜单
				if (!home_qiandao_sharemenu.isShown())
					home_qiandao_sharemenu.out();
			} else if (msg.what == 1) {
				// 返回之前的activity
				finish();
			}
		}
	};
	{
		// Started on its own thread from onCreate. A non-200 response gives null data and message
		// 1; a bitmap that fails to decode posts nothing, leaving the activity as it is.
		connectNet = new Runnable() {

			@Override
			public void run() {
				try {// 链接网络 获取网络图
					byte[] data = getImage(shareimg_url);
					if (data != null) {
						mBitmap = BitmapFactory.decodeByteArray(data, 0,
								data.length);
						if (mBitmap != null) {// 存图片到sdcard 下次读取
							// The bitmap reaches saveFileRunnable only through the mBitmap field,
							// so that field must be set before this thread starts.
							new Thread(saveFileRunnable).start();
						}
					} else {
						Message msg = new Message();
						msg.what = 1;
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					// 返回之前的activity
					Message msg = new Message();
					// Any exception, including the 5 second connect timeout in getImage, closes
					// the activity.
					msg.what = 1;
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		};
		saveFileRunnable = new Runnable() {

			@Override
			public void run() {
				try {
					// On success, message 0 usually finds the menu already shown by the 200 ms
					// delayed message and does nothing.
					saveFile(mBitmap, mFileName);
					// 发送消息显示分享菜单
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				} catch (IOException e) {
					// 返回之前的activity
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
					e.printStackTrace();
				}

			}

		};
	}
	/**
	 * This declaration has no initializer, so it keeps the values the instance initializer block
	 * above assigned during construction.
	 */
	private Runnable connectNet, saveFileRunnable;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_qiandao_share);
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 强制为竖屏
		layout = (RelativeLayout) findViewById(R.id.home_qiandao_sharelayout);
		// A tap anywhere calls in() on the menu if it is shown, then finishes 200 ms later via
		// message 1.
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (home_qiandao_sharemenu.isShown())
					home_qiandao_sharemenu.in();
				handler.sendMessageDelayed(handler.obtainMessage(1), 200);
			}
		});
		// MATCH_PARENT in both directions makes the whole screen receive the close tap.
		android.widget.RelativeLayout.LayoutParams ap = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(ap);
		home_qiandao_sharebtn = (Button) findViewById(R.id.home_qiandao_sharebtn);
		Bitmap bm = Utils.readBitMap(this, R.drawable.home_qiandao_share2);
		BitmapDrawable bd = new BitmapDrawable(bm);
		home_qiandao_sharebtn.setBackground(bd);
		home_qiandao_sharemenu = (MenuView) findViewById(R.id.home_qiandao_sharemenu);
		home_qiandao_sharebtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (home_qiandao_sharemenu.isShown())
					home_qiandao_sharemenu.in();
				handler.sendMessageDelayed(handler.obtainMessage(1), 200);
			}
		});
		// 延迟0.2s显示分享菜单
		handler.sendMessageDelayed(handler.obtainMessage(0), 200);
		// 判断sd卡是否有图片，没有图片就下载服务器图片，有的话就直接跳过下载
		if (!hadpic()) {
			// The menu is shown whether or not this runs; the download only decides whether a
			// cached file appears or, on failure, the activity closes.
			new Thread(connectNet).start();
		}
	}

	// 获取sd卡制定目录有没有图片
	private boolean hadpic() {
		File dirFile = new File(path);
		File file = new File(path + mFileName);
		// 目录不存在则新建目录
		if (!dirFile.exists()) {
			// Creating the directory here means saveFile normally finds it already present.
			dirFile.mkdirs();
		}
		return file.exists();
	}

	// 获得网络图片的字节数组
	public byte[] getImage(String path) throws Exception {
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5 * 1000);
		conn.setRequestMethod("GET");
		// The response status is read only after the input stream is opened.
		InputStream inStream = conn.getInputStream();
		if (conn.getResponseCode() == 200) {
			// Any status other than 200 yields null, which connectNet treats as a failure.
			return readStream(inStream);
		}
		return null;
	}

	/**
	 * 把流存储到byte的时候 我们可以把ByteArrayOutputStream看做一个流的管道 或者说是一个转换器
	 * 我们可以从inStream流中读取字节到byte数组流中
	 */
	public byte[] readStream(InputStream inStream) throws Exception {

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		// 把从inStream中读取到的字节存放到byte数组流中
		byte[] buffer = new byte[1024];
		int len = 0;
		// Copies 1024 bytes at a time until read returns -1, so the whole image is held in memory;
		// both streams are closed before the array is returned.
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();
		return outStream.toByteArray();
	}

	// 保存bitmap到本地
	public void saveFile(Bitmap bm, String fileName) throws IOException {
		File dirFile = new File(path);
		// 目录不存在则新建目录
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		// Replaces any existing file of that name; the bitmap is written as JPEG at quality 80.
		File myCaptureFile = new File(path + fileName);
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(myCaptureFile));
		bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
		bos.flush();
		bos.close();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 返回键监听
			if (home_qiandao_sharemenu.isShown())
				home_qiandao_sharemenu.in();
			// Back press uses a 300 ms delay instead of 200 ms before message 1.
			handler.sendMessageDelayed(handler.obtainMessage(1), 300);
		}
		return super.onKeyDown(keyCode, event);
	}
}
