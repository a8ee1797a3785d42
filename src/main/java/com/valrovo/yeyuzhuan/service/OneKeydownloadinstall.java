/*
 * Runs a queue of app downloads and installs described by parallel arrays in the start intent, and
 * reports each step to a reward server. Two indexes drive it: `which` points at the current
 * download and `realwhich` at the task whose install is awaited, so downloads can run ahead of
 * installs. Each finished download posts message 2, which removes that download's receiver and
 * observer and enqueues the next one, while the system installer is opened for the finished file.
 * A package-added broadcast that matches the awaited task's stored package name reports the
 * install, launches the app and, through message 0, moves `realwhich` on. The service stops once
 * both indexes reach the task count.
 */
package com.valrovo.yeyuzhuan.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.valrovo.yeyuzhuan.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class OneKeydownloadinstall extends Service {

	/**
	 * Index into the parallel arrays of the download now running; only message 2 on the handler
	 * advances it.
	 */
	private int which = 0;
	/**
	 * Index of the task whose install is awaited; it trails or equals which, and skips tasks
	 * marked in failed.
	 */
	private int realwhich = 0;
	/** 最新游戏 下载后台一键下载安装 */
	static Intent intents = null;
	private PackageManager pmanager;
	private SharedPreferences sp;
	private String[] downloadurl;
	private String[] taskid;
	private String[] softid;
	private String[] apkname;
	private DownloadManager dmanager;
	private DownloadManager.Request downrequest;
	private String account;
	private String common;
	/**
	 * Observed together with its descendants, so progress on any download row triggers
	 * DownloadChangeObserver.
	 */
	public final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");
	/**
	 * Id returned by enqueue for the current download; queries filter on it, and it is zeroed once
	 * a completed file has been handled.
	 */
	private long reference;
	private DownloadChangeObserver downloadObserver;
	/**
	 * Total size reported by DownloadManager, read as an int and compared with the temp file's
	 * length to spot a truncated file.
	 */
	private int FileLength;
	// 下载完成广播接收者
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// false marks the completion path, the only one that renames, installs or fails a
			// task.
			queryDownloadStatus(false);
		}
	};
	private int sum;
	private final boolean output = true;
	private boolean cannext = false;
	private String callstarurl;
	private boolean[] failed;// 下载失败的任务，不等它安装

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		System.err.println("" + intent);
		// Element i of each array describes the same task, so all four must line up index by
		// index; downloadurl alone sets the task count.
		downloadurl = intent.getExtras().getStringArray("downloadurl");
		taskid = intent.getExtras().getStringArray("taskid");
		apkname = intent.getExtras().getStringArray("apkname");
		softid = intent.getExtras().getStringArray("softid");
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		pmanager = getPackageManager();
		account = getSharedPreferences("userInfo",Context.MODE_PRIVATE).getString("USER_NAME", "");
		common = Constants.genal(this);

		// 注册安装广播接收者
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addDataScheme("package");
		// Registered once per start and removed in onDestroy; it hears every package install and
		// filters in onReceive.
		registerReceiver(broadcastReceiver, intentFilter);

		// 要下所有任务的总数
		sum = downloadurl.length;
		failed = new boolean[sum];
		// 开始第一个任务
		downloadapk(downloadurl[which]);
		// If the service is killed, the system restarts it with this same intent, and a new
		// instance starts again from task 0.
		return START_REDELIVER_INTENT;
	}

	/** 安装完成后才知道安装情况（Handler） and stopSelf()自定义方法 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {// 如果是已经安装
				new Thread(installedrunnable).start();
			} else if (msg.what == 1) {// 用户拒绝安装
				stopSelf();
			}else if(msg.what == 2){//下载完成
				// The completion receiver and observer are registered afresh for every download in
				// downloadapk, so they are removed here before the next call registers them again.
				unregisterReceiver(receiver);
				getContentResolver().unregisterContentObserver(downloadObserver);
				which = which +1;
				if(which!= sum){
					downloadapk(downloadurl[which]);
				}else{
					// When all downloads are done, the service stops here only if installs have
					// caught up; otherwise installedrunnable stops it later.
					if(realwhich == sum){
						stopSelf();
					}
				}
			}
		};
	};

	private void downloadapk(String url) {
		dmanager = null;
		dmanager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		downrequest = null;
		// The request always uses downloadurl[which]; the url argument only names the saved file.
		downrequest = new DownloadManager.Request(Uri.parse(downloadurl[which]));
		registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		downloadObserver = null;
		downloadObserver = new DownloadChangeObserver(null);
		getContentResolver().registerContentObserver(CONTENT_URI, true, downloadObserver);
		downrequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
				| DownloadManager.Request.NETWORK_MOBILE);
		downrequest.setShowRunningNotification(true);
		downrequest.setVisibleInDownloadsUi(true);
		// 下面 的3句话是给通知栏用的
		downrequest.setShowRunningNotification(true);
		downrequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
		downrequest.setTitle(apkname[which]);
		downrequest.setVisibleInDownloadsUi(true);
		downrequest.setMimeType("application/cn.trinea.download.file");
		// Saved with a _temp suffix so a half-written file never has the final name; for example,
		// .../a/game.apk is written as yeyuzhuan/download/game.apk_temp under external storage.
		downrequest.setDestinationInExternalPublicDir("yeyuzhuan/download", getFilePath(url)+"_temp");
		reference = dmanager.enqueue(downrequest);
	}

	private String getFilePath(String url) {
		return url.substring(url.lastIndexOf("/"), url.length());
	}

	/**
	 * isRunning is true from the content observer, which only logs, and false from the completion
	 * broadcast, which acts on success or failure.
	 */
	private void queryDownloadStatus(boolean isRunning) {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(reference);
		Cursor c = dmanager.query(query);
		if (c != null && c.moveToFirst()) {
			// 查询数据库获得当前状态及文件大小
			int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			int fileSizeIdx = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
			int completeSizeIdx = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
			FileLength = c.getInt(fileSizeIdx);// 文件大小
			switch (status) {
			// With no break, a paused download logs the paused line and the pending lines.
			case DownloadManager.STATUS_PAUSED:
				Log.v("tag", "STATUS_PAUSED");
			case DownloadManager.STATUS_PENDING:
				Log.v("tag", "STATUS_PENDING");
				Log.v("tag", "STATUS_RUNNING");
				break;
			// 下载进行中 通知栏已经更新
			case DownloadManager.STATUS_RUNNING:
				Log.v("tag", "STATUS_RUNNING");
				break;
			// 下载完成 安装APK
			case DownloadManager.STATUS_SUCCESSFUL:
				if (!isRunning) {
					Log.v("tag", which + "下载完成"+ realwhich);
					String filePathString_temp = Environment.getExternalStorageDirectory().getAbsolutePath()
							+ "/yeyuzhuan/download/" + getFilePath(downloadurl[which]) + "_temp";
					String filePathString = Environment.getExternalStorageDirectory().getAbsolutePath()
							+ "/yeyuzhuan/download/" + getFilePath(downloadurl[which]);
					File file_tempFile = new File(filePathString_temp);
					if (file_tempFile.exists()) {
						// A size mismatch, for example 5,000,000 bytes reported against 4,800,000
						// on disk, is handled as a failed download instead of installing a partial
						// archive.
						if (FileLength == GetFileSize(filePathString_temp)) {
							file_tempFile.renameTo(new File(filePathString));
							Message message2 = new Message();
							message2.what = 2;
							// sendMessage only queues message 2, so installAPK on the next line
							// still sees which at this task.
							handler.sendMessage(message2);
							installAPK();// 安装
							// built here: message 2 moves which on before the thread would read it
							callstarurl = "http://api.taskreward.example/androidAPI.php?action=main_task_access_writeprocess&os=android&username=" + account
									+"&taskid=" + taskid[which] + common;
							new Thread(accepttaskrunnable).start();
						} else {
							downloadfailed();
						}
						FileLength = 0;
						reference = 0;
						// After a successful rename the temp path no longer exists; after a
						// mismatch this removes the incomplete file.
						file_tempFile.delete();
					}
				}
				break;
			// 下载失败
			case DownloadManager.STATUS_FAILED:
				Log.v("tag", which + "下载失败了"+ realwhich);
				if (!isRunning) {
					downloadfailed();
				}
				break;
			}
		}
		if (c != null) {
			c.close();
		}
	}

	/** 下载失败或不完整：不等它安装，接着下一个 */
	private void downloadfailed() {
		failed[which] = true;
		// Moves the install pointer only when it is waiting on this very task, so a failure never
		// skips an install still pending for an earlier task.
		if (realwhich == which) {
			realwhich = realwhich + 1;
		}
		handler.sendEmptyMessage(2);
	}

	private void installAPK() {
		// Reads the package name from the downloaded archive itself rather than from the task
		// data.
		PackageInfo packageInfo = pmanager.getPackageArchiveInfo(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/yeyuzhuan/download" + getFilePath(downloadurl[which]),
				PackageManager.GET_ACTIVITIES);// 获取包名
		String packagename = packageInfo.packageName;
		Constants.export(packagename, output);
		SharedPreferences.Editor editor = sp.edit();
		// The name is stored under the task title, and broadcastReceiver compares against it later
		// to recognise this task's install.
		editor.putString("APPNAME" + apkname[which], packagename);// 存APP 包名
		editor.commit();
		File apkfile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/yeyuzhuan/download/" + getFilePath(downloadurl[which]));
		Intent i = new Intent(Intent.ACTION_VIEW);// 核心代码
		// Needed because startActivity is called from a Service rather than an Activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Hands the file to the system package installer, where the user still has to confirm.
		i.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
		startActivity(i);
	}

	// 装包广播接收者
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 只算当前任务的应用，其它应用的安装不上报
			if (realwhich < sum && intent.getData().getSchemeSpecificPart().equals(sp.getString("APPNAME" + apkname[realwhich], ""))) {
				new Thread(installsuccessrunnable).start();
			}
		}
	};
	//接受在线任务接口
	Runnable accepttaskrunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Runs on a worker thread because the HTTP call blocks; the response is only
				// logged.
				String xdata = getURLResponse(callstarurl);
				Constants.export("对话框——任务开始——>接口："+callstarurl, true);
				Constants.export("对话框——任务开始——>数据："+xdata, true);
			}  catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	//任务安装完成后
	Runnable installsuccessrunnable  = new Runnable() {
		@Override
		public void run() {
			try {
			// 安装后推荐接口
			StringBuilder urlb = new StringBuilder();
			try {
				urlb.append(URLEncoder.encode(apkname[realwhich], "UTF-8"));
			} catch (UnsupportedEncodingException unsupporte) {
				unsupporte.printStackTrace();
			}
			String callinstallurl = "http://api.taskreward.example/androidAPI.php?action=Main_task_sendtoInstallNote&username=" + account
					+ "&software=" + urlb + "&softid=" + softid[realwhich] + common;
			String xdata = getURLResponse(callinstallurl);
			Constants.export("对话框——推荐——安装后发送——>接口："+callinstallurl, true);
			Constants.export("对话框——推荐——安装后发送——>数据："+xdata, true);
				
			// Starts the app just installed; message 0 then runs installedrunnable to move the
			// install pointer on.
			openApk(OneKeydownloadinstall.this, downloadurl[realwhich]);
			handler.sendEmptyMessage(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/** 安装完成后才知道安装情况（Runnable） and stopSelf()自定义方法 */
	Runnable installedrunnable = new Runnable() {
		@Override
		public void run() {
			try {
			String calladdurl = "http://api.taskreward.example/androidAPI.php?action=First_recommendtip&username=" + account
					+ "&add=" + taskid[realwhich] + Constants.genal(OneKeydownloadinstall.this);
			String datax = getURLResponse(calladdurl);
			Constants.export("对话框——已经安装——>接口："+calladdurl, true);
			Constants.export("对话框——已经安装——>数据："+datax, true);
			// Trace with sum 2: after task 0 installs, which is already 1, so realwhich becomes 1;
			// after task 1 installs, which is 2, realwhich becomes 2, equals sum, and the service
			// stops.
			if(realwhich == sum){
				stopSelf();
			}else{
				if(realwhich == which){
					//这一步安装的等下一步的下载完成之后在弹起！
				}else{
					//这一步安装已经不是最后安装的了，那么下一步该安装（realwhich + 1 的软件包了）
					realwhich = realwhich+1;
					// For example, with failed = {false, true, false}, leaving task 0 skips task 1
					// and goes straight to 2.
					while (realwhich < sum && failed[realwhich]) {// 下载失败的不等安装
						realwhich = realwhich+1;
					}
					if(realwhich == sum){
						stopSelf();
					}
				}
			}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/** 完美启动程序 */
	private void openApk(Context context, String url) {
		PackageInfo packageInfo = pmanager.getPackageArchiveInfo(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/yeyuzhuan/download" + getFilePath(downloadurl[realwhich]),
				PackageManager.GET_ACTIVITIES);// 获取包名
		String packagename = packageInfo.packageName;
		// Launches only if the package shows up among installed packages;
		// getLaunchIntentForPackage then supplies its launcher entry.
		if (isAvilible(this, packagename)) {
			Intent intent = pmanager.getLaunchIntentForPackage(packagename);
			startActivity(intent);
		}
	}

	/** 判断是否安装指定包名的APK */
	private boolean isAvilible(Context context, String packagename) {
		PackageManager packageManager = context.getPackageManager();
		// 获取所有已安装程序的包信息
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		for (int i = 0; i < pinfo.size(); i++) {
			if (pinfo.get(i).packageName.equalsIgnoreCase(packagename)) {
				return true;
			}
		}
		return false;
	}

	class DownloadChangeObserver extends ContentObserver {

		/**
		 * downloadapk passes a null handler, so onChange is delivered on a binder thread rather
		 * than the main looper.
		 */
		public DownloadChangeObserver(Handler handler) {
			super(handler);
		}
		@Override
		public void onChange(boolean selfChange) {
			queryDownloadStatus(true);
		}
	}

	public long GetFileSize(String aFilePath) {
		// Returns 0 for a missing file or on any error, and 0 never equals a positive reported
		// size.
		long lSize = 0;
		try {
			File f = new File(aFilePath);
			if (f.exists()) {
				lSize = f.length();
			}
		} catch (Exception ex) {;
		}
		return lSize;
	}
	/** 接口get */
	private String getURLResponse(String urlString) {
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
			BufferedReader bufferReader = new BufferedReader(new InputStreamReader(is));
			String inputLine = "";
			while ((inputLine = bufferReader.readLine()) != null) {
				// Each line gets a "\n" added back; on an I/O error, whatever text was read so
				// far, possibly empty, is returned.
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

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only the package receiver is removed here; message 2 removes each download's receiver
		// and observer.
		if(broadcastReceiver !=null){
			unregisterReceiver(broadcastReceiver);
		}
	}

}
