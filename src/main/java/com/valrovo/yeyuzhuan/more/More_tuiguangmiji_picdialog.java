/*
 * Shows a promotion picture full-screen and closes when it is tapped. onCreate maps the url extra
 * to a file under yeyuzhuan/files on external storage, named after the url's last path segment. If
 * that file exists, the Handler decodes and shows it at once; otherwise load downloads it on a new
 * thread and then signals the Handler. picfile is set before either path runs, and it stays null
 * when the url is missing or has no "/".
 */
package com.valrovo.yeyuzhuan.more;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valrovo.yeyuzhuan.networkcheck.SysApplication;
import com.valrovo.yeyuzhuan.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 显示推广二维码图片，图片缓存在yeyuzhuan/files下（推广页关闭时删除）
 */
public class More_tuiguangmiji_picdialog extends Activity {
	private ImageView detail_image;
	private String url;
	private File picfile;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every message means the file is ready to read; if the bitmap fails to decode, the
			// image stays empty.
			Bitmap bm = BitmapFactory.decodeFile(picfile.getAbsolutePath());
			if (bm != null) {
				detail_image.setImageBitmap(bm);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_tuiguangmiji_picdialog);
		SysApplication.getInstance().addActivity(this);
		url = getIntent().getStringExtra("url");
		detail_image = (ImageView) findViewById(R.id.detail_image);
		LinearLayout detail_imagelayout = (LinearLayout) findViewById(R.id.detail_imagelayout);
		detail_imagelayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Without a usable url nothing loads, and only tapping to close works.
		if (url == null || url.lastIndexOf("/") < 0) {
			return;
		}
		picfile = new File(Environment.getExternalStorageDirectory()
				+ "/yeyuzhuan/files/" + url.substring(url.lastIndexOf("/")));
		if (picfile.exists()) {
			handler.sendEmptyMessage(0);
		} else {
			new Thread(load).start();
		}
	}

	// 下载图片存入缓存文件
	private Runnable load = new Runnable() {
		@Override
		public void run() {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(5 * 1000);
				// A non-200 reply leaves no file behind and shows nothing.
				if (conn.getResponseCode() != 200) {
					return;
				}
				// Creates yeyuzhuan/files if needed before the output file is opened.
				picfile.getParentFile().mkdirs();
				InputStream in = conn.getInputStream();
				FileOutputStream out = new FileOutputStream(picfile);
				try {
					byte[] buffer = new byte[1024];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					// Both streams close even when copying fails, before the outer catch deletes
					// the partial file.
					out.close();
					in.close();
				}
				handler.sendEmptyMessage(0);
			} catch (Exception e) {
				e.printStackTrace();
				// 未下载完整的图片删除，否则再次打开时当作已缓存
				picfile.delete();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	};
}
