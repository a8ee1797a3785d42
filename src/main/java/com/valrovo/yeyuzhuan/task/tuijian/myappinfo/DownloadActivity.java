/*
 * Downloads one APK through the system DownloadManager, shows its progress in a fixed-size
 * portrait window, and opens the installer when it finishes. onCreate reads the URL, display name
 * and callback URL from the intent, registers a completion receiver and a content observer, then
 * enqueues the download on a worker thread. Both listeners call queryDownloadStatus, which reads
 * byte counts for the stored reference and hands UI work to the Handler; only the completion path
 * checks, renames and installs the file and closes the window. The cancel button and the
 * completion path set flags on whichever of three caller classes is active, checked in the same
 * order.
 */
package com.valrovo.yeyuzhuan.task.tuijian.myappinfo;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.Constants;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.Update_FirstIn;
import com.valrovo.yeyuzhuan.more.More_update_dialog;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadActivity extends Activity {
	private PackageManager pmanager;

	private ProgressBar progressBar = null;

	private DownloadManager dmanager;
	private DownloadManager.Request downrequest;
	private String downloadurl;

	/**
	 * Watched with descendants included, so a change to any single download row under this URI
	 * reaches the observer.
	 */
	public final Uri CONTENT_URI = Uri
			.parse("content://downloads/my_downloads");

	private DownloadChangeObserver downloadObserver;

	/**
	 * Written by queryDownloadStatus and read by the Handler when it updates the bar.
	 */
	private int FileLength;
	private int DownedFileLength = 0;
	private String apkname;
	/**
	 * send lets the setMax message go out once; cancle stops further progress messages after the
	 * cancel button.
	 */
	private Boolean cancle = false;
	private Boolean send = false;
	private TextView task_tuijianrenwu_download_apkname;
	private TextView task_tuijianrenwu_downloadcancel;
	private SharedPreferences sp;
	/**
	 * Id returned by enqueue; it stays 0 until the worker thread has enqueued the request.
	 */
	private long reference;
	private String sendurl;

	/**
	 * Created on the main thread, so the bar is touched there even when the observer calls in from
	 * another thread; what 0 sets the maximum, 1 the progress, 2 closes the activity.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 获取文件大小,设置进度条
			case 0:
				progressBar.setMax(FileLength);
				Log.i("文件长度----------->", progressBar.getMax() + "");
				break;
			// 更新进度
			case 1:
				progressBar.setProgress(DownedFileLength);
				break;
			case 2:
				DownloadActivity.this.finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_tuijian_appinfo_download);
		SysApplication.getInstance().addActivity(this);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// 获取URL
		Intent intent = super.getIntent();
		downloadurl = intent.getStringExtra("downloadurl");
		apkname = intent.getStringExtra("apkname");
		sendurl = intent.getStringExtra("sendurl");
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		pmanager = this.getPackageManager();

		task_tuijianrenwu_download_apkname = (TextView) this
				.findViewById(R.id.task_tuijianrenwu_download_apkname);
		task_tuijianrenwu_download_apkname.setText(apkname);
		task_tuijianrenwu_downloadcancel = (TextView) this
				.findViewById(R.id.task_tuijianrenwu_downloadcancel);
		task_tuijianrenwu_downloadcancel
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Set before remove so any later status query posts no more progress.
						cancle = true;
						dmanager.remove(reference);
						// The active caller is the first whose static reference is non-null, the
						// same order used on completion; its downcompleted and clicked flags are
						// cleared.
						if (TJTaskActivity_Info.tuijiantask != null) {
							TJTaskActivity_Info.downcompleted = false;
							TJTaskActivity_Info.clicked = false;
						} else if (Update_FirstIn.updatefdialog != null) {
							Update_FirstIn.downcompleted = false;
							Update_FirstIn.clicked = false;
						} else {
							More_update_dialog.downcompleted = false;
							More_update_dialog.clicked = false;
						}
						DownloadActivity.this.finish();
					}
				});
		progressBar = (ProgressBar) findViewById(R.id.progress);
		progressBar.setIndeterminate(false);
		this.setFinishOnTouchOutside(false);
		int screenWidth = this.getWindowManager().getDefaultDisplay()
				.getWidth();
		int screenHeight = this.getWindowManager().getDefaultDisplay()
				.getHeight();

		// On a 720 x 1280 screen the width is 1500*720/1280 = 843 px and the height 220*1280/720 =
		// 391 px after truncation.
		int rateWidth = (int) (1500.0f * screenWidth / 1280.0f);
		int rateHeight = (int) (220.0f * screenHeight / 720.0f);
		RelativeLayout landLayout = (RelativeLayout) this
				.findViewById(R.id.landLayout);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(rateWidth,
				rateHeight);
		landLayout.setLayoutParams(layoutParams);

		dmanager = (DownloadManager) this
				.getSystemService(Context.DOWNLOAD_SERVICE);
		downrequest = new DownloadManager.Request(Uri.parse(downloadurl));
		// Registered before the worker thread enqueues, and both registrations are undone in
		// onDestroy.
		registerReceiver(receiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		// A null Handler makes onChange run on the thread that delivers the change, not on the
		// main thread.
		downloadObserver = new DownloadChangeObserver(null);
		getContentResolver().registerContentObserver(CONTENT_URI, true,
				downloadObserver);
		DownedFileLength = 0;
		Thread thread = new Thread() {
			public void run() {
				// Any exception while enqueueing is swallowed, leaving reference at 0 and the
				// window open.
				try {
					downloadapk(downloadurl);
					Constants.export(downloadurl, true);
				} catch (Exception e) {
				}
			}
		};
		thread.start();
	}

	private void downloadapk(String url) {
		// 设置允许使用的网络类型：移动网络和WIFI
		downrequest
				.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
						| DownloadManager.Request.NETWORK_WIFI);
		downrequest.setShowRunningNotification(true);
		// 在系统下载管理界面中可见
		downrequest.setVisibleInDownloadsUi(true);
		// 下载通知可见
		downrequest.setShowRunningNotification(true);
		// 下载中显示通知，下载完成后通知消失
		downrequest
				.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
		// 设置通知栏标题
		downrequest.setTitle(apkname);
		downrequest.setVisibleInDownloadsUi(true);
		downrequest.setMimeType("application/cn.trinea.download.file");
		// 设置下载的文件存放的路径，先以临时文件名保存
		downrequest.setDestinationInExternalPublicDir("yeyuzhuan/download",
				getFilePath(url) + "_temp");
		// 添加一个下载任务
		reference = dmanager.enqueue(downrequest);
	}

	private String getFilePath(String url) {
		return url.substring(url.lastIndexOf("/"), url.length());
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		send = false;
		cancle = false;
		unregisterReceiver(receiver);
		getContentResolver().unregisterContentObserver(downloadObserver);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Called with false; this is the only path that acts on a finished download.
			queryDownloadStatus(false);
		}
	};

	class DownloadChangeObserver extends ContentObserver {

		public DownloadChangeObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Called with true, so this path only refreshes progress and never installs.
			queryDownloadStatus(true);
		}
	}

	// 屏蔽所有按键，包括返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both branches return false, so every key code gets the same result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return false;
	}

	/**
	 * Queries the row for reference and copies total and downloaded bytes into the shared fields.
	 * isRunning false means the call came from the completion broadcast, and only then does a
	 * successful status lead to checking, renaming and installing the file. The cursor is closed
	 * whether or not a row was found.
	 */
	private void queryDownloadStatus(boolean isRunning) {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(reference);
		Cursor c = dmanager.query(query);
		if (c != null && c.moveToFirst()) {
			int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			int fileSizeIdx = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
			int bytesDLIdx = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
			FileLength = c.getInt(fileSizeIdx);
			DownedFileLength = c.getInt(bytesDLIdx);

			Log.d("文件大小", "" + FileLength);
			Log.d("下载大小", "" + DownedFileLength);
			// Nothing is posted until the total size is positive; the first positive value sets
			// the bar's maximum once via send.
			if (FileLength > 0) {
				if (send == false) {
					Message message = new Message();
					message.what = 0;
					handler.sendMessage(message);
					send = true;
				}
				Constants.export("下载长度" + DownedFileLength, true);
				Constants.export("下载长度" + FileLength, true);
				if (DownedFileLength < FileLength && cancle == false) {
					Constants.export("下载长度" + FileLength, true);
					Log.i("DownedFileLength-------->", DownedFileLength + "");
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
				}
			}

			Log.d("文件大小", "" + FileLength);
			Log.d("下载大小", "" + DownedFileLength);
			Log.d("tag", "Downloaded " + DownedFileLength + " / " + FileLength);

			switch (status) {
			// Paused and pending fall through to the running case, so all three only log.
			case DownloadManager.STATUS_PAUSED:
				Log.v("tag", "STATUS_PAUSED");
			case DownloadManager.STATUS_PENDING:
				Log.v("tag", "STATUS_PENDING");
			case DownloadManager.STATUS_RUNNING:
				Log.v("tag", "STATUS_RUNNING");
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				if (isRunning != true) {
					// 下载完成
					if (TJTaskActivity_Info.tuijiantask != null) {
						TJTaskActivity_Info.downcompleted = true;
					} else if (Update_FirstIn.updatefdialog != null) {
						Update_FirstIn.downcompleted = true;
					} else {
						More_update_dialog.downcompleted = true;
					}
					Log.v("tag", "下载完成");
					// 当apk下载完成以后，进手机中的安装界面
					String filePathString_temp = Environment
							.getExternalStorageDirectory()
							.getAbsolutePath()
							+ "/yeyuzhuan/download/"
							+ getFilePath(downloadurl) + "_temp";
					String filePathString = Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ "/yeyuzhuan/download/" + getFilePath(downloadurl);
					File file_tempFile = new File(filePathString_temp);
					if (file_tempFile.exists()) {
						// 验证获取文件大小是否相同
						long fileSize;
						fileSize = GetFileSize(filePathString_temp);
						// On a size mismatch renaming and installing are skipped and the window
						// stays open; GetFileSize gives 0 for a missing file, which never equals a
						// positive FileLength.
						if (FileLength == fileSize) {
							file_tempFile.renameTo(new File(filePathString));
							installAPK();
							// 接收下载完成回调************************
							// The note goes out on its own thread; the main thread does not wait for it.
							if (TJTaskActivity_Info.tuijiantask != null) {
								new Thread(new callstartRunnable()).start();
							}
							Message message = new Message();
							message.what = 2;
							handler.sendMessage(message);
						}
						// After a successful rename the temp path is gone and this deletes
						// nothing; on a mismatch it discards the temp file.
						file_tempFile.delete();
					}
				}
				break;
			case DownloadManager.STATUS_FAILED:
				Log.v("tag", "STATUS_FAILED");
				break;
			}
		}
		if (c != null) {
			c.close();
		}
	}

	/**
	 * Records the package name for the recommendation task under "APPNAME" + apkname in userInfo,
	 * then asks the system to open the renamed file as a package archive.
	 */
	private void installAPK() {
		if (TJTaskActivity_Info.tuijiantask != null) {
			// A file that is not a package (such as an error page) has no package name to keep.
			PackageInfo archive = pmanager.getPackageArchiveInfo(
					Environment.getExternalStorageDirectory().getAbsolutePath()
							+ "/yeyuzhuan/download"
							+ getFilePath(downloadurl), PackageManager.GET_ACTIVITIES);
			String packagename = archive != null ? archive.packageName : "";
			Constants.export(packagename, true);
			// 保存包名
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("APPNAME" + apkname, packagename);
			editor.commit();
		}

		// 当apk下载完成以后，进手机中的安装界面
		File apkfile = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/yeyuzhuan/download/"
				+ getFilePath(downloadurl));
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setDataAndType(Uri.fromFile(apkfile),
				"application/vnd.android.package-archive");
		startActivity(i);
	}

	public long GetFileSize(String aFilePath) {
		long lLen = 0;
		try {
			File lFile = new File(aFilePath);
			if (lFile.exists()) {
				lLen = lFile.length();
			}
		} catch (Exception e) {
		}
		return lLen;

	}

	/**
	 * Runs off the main thread: sends the callback request, ignores the body, then sets
	 * Reflash_tuijian. The flag is set even when the request failed, since getURLResponse swallows
	 * errors.
	 */
	class callstartRunnable implements Runnable {
		@Override
		public void run() {
			getURLResponse(sendurl);
			Constants.export(sendurl, true);
			// 标记推荐任务列表需要刷新
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("Reflash_tuijian", true);
			editor.commit();
		}
	}

	// 请求地址并返回响应内容
	private String getURLResponse(String urlString) {
		// Returns each line followed by a newline, "" when the URL is malformed or the connection
		// fails, and the lines read so far if reading stops partway; stream and connection are
		// released in finally.
		HttpURLConnection conn = null;
		InputStream is = null;
		String resultData = "";
		try {
			URL url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(true);
			conn.setRequestMethod("GET");

			is = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader bufferReader = new BufferedReader(isr);
			String inputLine = "";
			while ((inputLine = bufferReader.readLine()) != null) {
				resultData += inputLine + "\n";
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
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
}
