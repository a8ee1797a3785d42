/*
 * Runs in the background and shows a custom lock-screen window each time the screen turns off,
 * while the "OPEN" setting keeps the system keyguard disabled. A screen-off broadcast posts
 * message 1 to the handler. That handler calls getdata to load the next wallpaper row from
 * wallpaperDB, using a rotating numID kept in shared preferences, then plays a sound and shows the
 * window. When few stored wallpapers remain, it posts message 0, which sizes a batch by network
 * type and fetches a JSON list on a worker thread. The list is parsed on the main thread, missing
 * images are downloaded, and new entries are inserted into the table. A phone-state listener hides
 * the window while a call rings and reshows it after an unanswered call.
 */
package com.valrovo.yeyuzhuan.service;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.valrovo.yeyuzhuan.Constants;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.screenlock.DatabaseHelper;
import com.valrovo.yeyuzhuan.screenlock.download.ImageDownloader;
import com.valrovo.yeyuzhuan.screenlock.download.OnImageDownload;
import com.valrovo.yeyuzhuan.screenlock.lockscreen_WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartLockService extends Service {

	/**
	 * Gates the two debug exports of the request URL and response in runnable.
	 */
	private final boolean output = true;
	public final String DB_NAME = "ImagesDome.db";

	public ImageDownloader mDownloader;
	private ConnectivityManager manager;

	/**
	 * Static, created in onCreate, and used by the call listener, the screen receiver and
	 * onDestroy to disable or re-enable the system keyguard.
	 */
	public static KeyguardManager.KeyguardLock mKeyguardLock = null;
	public KeyguardManager mKeyguardManager = null;

	public Intent startIntent = null;
	public DatabaseHelper dHelper;

	/**
	 * Parallel arrays: index i in each holds one field of the i-th JSON entry; JSONAnalysis fills
	 * them and the download callback reads them.
	 */
	public String[] NEWwallpaperID;
	public String[] NEWimagePATH;
	public String[] NEWtaskcoin;
	public String[] NEWactivityname;
	public String[] NEWtaskid;

	public String[] NEWsoftname;
	public String[] NEWsoftsize;
	public String[] NEWsofticon;
	public String[] NEWsoftdetail;

	/**
	 * Count requested per fetch: setDownnumByNetwork sets 5 on mobile data or 15 on Wi-Fi, and
	 * leaves the old value with no connection.
	 */
	public int downnum = 5;
	/**
	 * True from OFFHOOK until the next IDLE; while set, message 1 shows no lock window.
	 */
	public boolean isanswered = false;
	public boolean iscalling = false;
	/**
	 * Set on screen-on while OPEN is true, and cleared when message 1 shows the window; an IDLE
	 * after an unanswered call reshows the window only while it is set.
	 */
	public static boolean offscreencall = false;

	/**
	 * True when the current row has no downloaded wallpaper id, so imagePATH holds a drawable
	 * resource id rather than a file path.
	 */
	public boolean isdrawable = true;

	/**
	 * Either "task" or "share", chosen in getdata from activityname and passed to the window.
	 */
	public String towhich = "share";

	// 电话状态监听器
	class MyPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			// 空闲
			case TelephonyManager.CALL_STATE_IDLE:
				// The call ended without being answered after the screen came on, so the keyguard
				// is disabled again and the lock window is restored with the current fields.
				if (offscreencall && !isanswered) {
					mKeyguardLock.disableKeyguard();
					if (!lockscreen_WindowManager.isWindowShowing()) {
						lockscreen_WindowManager.createSmallWindow(
								getApplicationContext(), isdrawable, towhich,
								wallpaperID, imagePATH, taskcoin, activityname,
								taskid, softname, softsize, softicon,
								softdetail);
					}
				}
				// An answered call only re-disables the keyguard here; the window comes back on
				// the next screen-off.
				if (isanswered) {
					mKeyguardLock.disableKeyguard();
				}
				isanswered = false;
				iscalling = false;
				break;
			// 电话响铃
			case TelephonyManager.CALL_STATE_RINGING:
				iscalling = true;
				// Removing the window while ringing keeps it from covering the incoming-call
				// screen.
				if (lockscreen_WindowManager.isWindowShowing()) {
					lockscreen_WindowManager
							.removeSmallWindow(getApplicationContext());

				}

				break;
			// 电话接通
			case TelephonyManager.CALL_STATE_OFFHOOK:

				isanswered = true;

				break;
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Starts SaveService alongside this service; onDestroy starts it again.
		startService(new Intent(StartLockService.this, SaveService.class));

		mKeyguardManager = (KeyguardManager) this
				.getSystemService(Context.KEYGUARD_SERVICE);

		// The keyguard is disabled at creation only if the OPEN setting is already true.
		mKeyguardLock = mKeyguardManager.newKeyguardLock("");
		if (getSharedPreferences("LockScreen_setting",
				Context.MODE_PRIVATE).getBoolean("OPEN", false)) {
			mKeyguardLock.disableKeyguard();
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.startIntent = intent;

		this.registerComponent();
		TelephonyManager tpm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tpm.listen(new MyPhoneStateListener(),
				PhoneStateListener.LISTEN_CALL_STATE);

		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	// 亮屏/灭屏广播：灭屏时准备并显示锁屏窗口
	private BroadcastReceiver mScreenOnOrOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// On screen-on during a ringing, unanswered call, the lock window is removed and the
			// keyguard re-enabled so the call can be handled.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				if (getSharedPreferences("LockScreen_setting",
						Context.MODE_PRIVATE).getBoolean("OPEN",
						false)) {
					if (iscalling && !isanswered) {
						if (lockscreen_WindowManager.isWindowShowing()) {
							lockscreen_WindowManager
									.removeSmallWindow(StartLockService.this);
						}
						mKeyguardLock.reenableKeyguard();
					}
					offscreencall = true;
				}
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

				if (getSharedPreferences("LockScreen_setting",
						Context.MODE_PRIVATE).getBoolean("OPEN",
						false)) {
					// The rotating row id is read here because getdata, run by message 1, queries
					// by numID.
					numID = getSharedPreferences("LockScreen_setting",
							Context.MODE_PRIVATE).getInt("numID", 1);

					// Posting to the handler makes the window work run on the main thread after
					// onReceive returns.
					handler.sendEmptyMessageDelayed(1, 0);

				}
			}

		}
	};

	public void registerComponent() {
		IntentFilter mScreenOnOrOffFilter = new IntentFilter();
		// Maximum priority so this receiver is called as early as possible for the screen
		// broadcasts.
		mScreenOnOrOffFilter.setPriority(Integer.MAX_VALUE);
		mScreenOnOrOffFilter.addAction(Intent.ACTION_SCREEN_ON);
		mScreenOnOrOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mScreenOnOrOffReceiver, mScreenOnOrOffFilter);
	}

	public void unregisterComponent() {
		if (mScreenOnOrOffReceiver != null) {
			unregisterReceiver(mScreenOnOrOffReceiver);
		}
	}

	/**
	 * Current-wallpaper fields passed to the lock window; these defaults match the reset branch in
	 * getdata.
	 */
	public String wallpaperID = "0";
	public String imagePATH = String.valueOf(R.drawable.lockscreen_default1);
	public String taskcoin = "";
	public String activityname = "";
	public String taskid = "";

	public String softname = "";
	public String softsize = "";
	public String softicon = "";
	public String softdetail = "";

	public int numID = 1;
	/**
	 * Index into the NEW arrays, written by the parse loop and rewritten by the download callback
	 * when it matches a URL.
	 */
	public int newIndex = 0;
	/**
	 * Loads the row whose id equals numID into the current fields, or resets them to defaults and
	 * posts message 0 when no row exists. It then saves numID+1 so the next screen-off shows the
	 * next row. For example, with rows 1 to 5 and numID 3, row 3 is shown and 4 is saved; with
	 * numID 6 it resets and saves 2.
	 */
	private void getdata() {

		dHelper = new DatabaseHelper(this);
		SQLiteDatabase db = dHelper.getReadableDatabase();
		String tiaojian = "id=" + numID;
		Cursor cursor = db.query("wallpaperDB", null, tiaojian, null,
				null, null, null, null);
		if (cursor.moveToFirst()) {
			try {
				wallpaperID = cursor.getString(cursor
						.getColumnIndex("wallpaperID"));
				imagePATH = cursor.getString(cursor
						.getColumnIndex("imagePATH"));
				taskcoin = cursor.getString(cursor
						.getColumnIndex("taskcoin"));
				activityname = cursor.getString(cursor
						.getColumnIndex("activityname"));
				taskid = cursor.getString(cursor.getColumnIndex("taskid"));

				softname = cursor.getString(cursor.getColumnIndex("softname"));
				softsize = cursor.getString(cursor.getColumnIndex("softsize"));
				softicon = cursor.getString(cursor.getColumnIndex("softicon"));
				softdetail = cursor.getString(cursor.getColumnIndex("softdetail"));
			} catch (Exception e) {
				// 读取失败时保留已读到的值
			}

		} else {
			// No row for this id: the defaults are used, the rotation restarts at 1, and message 0
			// fetches more wallpapers.
			numID = 1;
			wallpaperID = "0";
			imagePATH = String.valueOf(R.drawable.lockscreen_default1);
			taskcoin = "";
			activityname = "";
			taskid = "";

			softname = "";
			softsize = "";
			softicon = "";
			softdetail = "";

			handler.sendEmptyMessage(0);
		}
		db.close();
		// A null activity name from the column resets every field to defaults, but the fetch is
		// not requested.
		if(activityname!=null){
		// A real activity name means task mode; otherwise share mode uses a fixed activity and a
		// coin text of 0.1.
		if (!activityname.equals("") && !activityname.equals("null")) {
			towhich = "task";
		} else {
			towhich = "share";
			activityname = "com.valrovo.yeyuzhuan.home.youxihuodong.GameActivity";
			taskcoin = "0.1";
		}}else{
			numID = 1;
			wallpaperID = "0";
			imagePATH = String.valueOf(R.drawable.lockscreen_default1);
			taskcoin = "";
			activityname = "";
			taskid = "";

			softname = "";
			softsize = "";
			softicon = "";
			softdetail = "";
		}

		// At hours 8, 12, 17 and 22 the coin text becomes the saved TodayGain value, falling back
		// to the current taskcoin, and the target activity is replaced.
		int timex = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		if (timex == 8 || timex == 12 || timex == 17 || timex == 22) {
			taskcoin = getSharedPreferences("LockScreen_setting",
					Context.MODE_PRIVATE).getString("TodayGain",taskcoin );
			activityname = "com.valrovo.yeyuzhuan.home.woderenwu.MyTask_main";
		}

		// Only a real wallpaper id ("0", "null" and empty excluded) means imagePATH is a
		// downloaded file.
		if (!wallpaperID.equals("0") && !wallpaperID.equals("null")&&!wallpaperID.equals("")) {
			isdrawable = false;
		} else {
			isdrawable = true;
		}
		// Incremented even after a reset, so a missing row leaves numID 2 saved.
		numID++;
		getSharedPreferences("LockScreen_setting", Context.MODE_PRIVATE)
				.edit().putInt("numID", numID).commit();

	}

	/**
	 * The wallpaperID of the last row in the table, sent as the id parameter of the next fetch.
	 */
	public String finalID = "1";
	public final String path = Environment.getExternalStorageDirectory() + "/yeyuzhuan/wallpaper";

	/**
	 * Started on a new thread by message 0; the network call must stay off the main thread.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			try {
				// The query carries the newest stored id, the batch size and the extra parameters
				// from Constants.genal.
				String getbgURL = "http://api.lockscreen.example/androidAPI.php?action=Main_LockScreen&id=" + finalID + "&downum="
						+ downnum + Constants.genal(StartLockService.this);
				String data = getURLResponse(getbgURL);
				if (output)
					Constants.export("锁屏——获取壁纸——>接口：" + getbgURL, output);
				if (output)
					Constants.export("锁屏——获取壁纸——>数据：" + data, output);
				// A null response becomes empty, which makes JSONArray throw inside JSONAnalysis;
				// that catch then posts message 2.
				if (data == null) {
					data = "";
				}

				// 壁纸数组和newIndex也由主线程上的下载回调使用：在主线程解析，两次请求和回调不再交错
				final String result = data;
				handler.post(new Runnable() {
					public void run() {
						JSONAnalysis(result);
					}
				});

			} catch (Exception e) {
				e.printStackTrace();

			}

		}
	};

	@SuppressWarnings("static-access")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 0) {
				setDownnumByNetwork();// 看网络
				new Thread(runnable).start();
			} else if (msg.what == 1) {
				if (!isanswered) {
					getdata();
					// A new SoundPool is made on each lock; the lock sound is expected to be
					// sample id 1.
					SoundPool sp = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
					sp.load(StartLockService.this, R.raw.lock, 1);
					sp.play(1, 1, 1, 0, 0, 1);
					offscreencall = false;
					if (!lockscreen_WindowManager.isWindowShowing()) {
						lockscreen_WindowManager.createSmallWindow(
								getApplicationContext(), isdrawable, towhich,
								wallpaperID, imagePATH, taskcoin, activityname,
								taskid, softname, softsize, softicon,
								softdetail);
					} else {

						// An already-showing window is rebuilt so it picks up the newly loaded
						// fields.
						lockscreen_WindowManager
								.removeSmallWindow(StartLockService.this);

						lockscreen_WindowManager.createSmallWindow(
								getApplicationContext(), isdrawable, towhich,
								wallpaperID, imagePATH, taskcoin, activityname,
								taskid, softname, softsize, softicon,
								softdetail);
					}

					SQLiteDatabase db = dHelper.getReadableDatabase();
					// Picks the last row by position: with 10 rows the offset is 9.
					Cursor cursor = db
							.rawQuery(
									"select * from wallpaperDB limit 1 offset (select count(*) - 1  from wallpaperDB)",
									null);
					if (cursor.moveToFirst()) {
						String smax = cursor
								.getString(cursor
										.getColumnIndex("wallpaperID"));
						// A "0" id leaves finalID as it was, and an empty or "null" id restarts it
						// at "1".
						if (!smax.equals("0"))
							finalID = smax;
						if (smax.equals("") || smax.equals("null"))
							finalID = "1";
					}
					db.close();

					// Fetches more when fewer than 15 ids lie between the newest stored and the
					// current wallpaper. For example, 40 - 30 = 10 triggers a fetch. parseInt
					// throws on non-numeric ids.
					if ((Integer.parseInt(finalID) - Integer.parseInt(wallpaperID)) < 15) {
						handler.sendEmptyMessage(0);
					}

				}

			} else if (msg.what == 2) {

			} else {

			}
			super.handleMessage(msg);
		}
	};

	// 根据网络类型决定一次下载的壁纸数量
	private void setDownnumByNetwork() {
		// Wi-Fi is checked last, so with both networks up the batch size is 15.
		manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// 这里是否连接网络
		// 没有这种网卡的设备（如只有wifi的平板）得到null
		NetworkInfo gprsinfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo.State gprs = gprsinfo == null ? null : gprsinfo.getState();
		NetworkInfo wifiinfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State wifi = wifiinfo == null ? null : wifiinfo.getState();
		if (gprs == NetworkInfo.State.CONNECTED
				|| gprs == NetworkInfo.State.CONNECTING) {
			downnum = 5;
		}
		if (wifi == NetworkInfo.State.CONNECTED
				|| wifi == NetworkInfo.State.CONNECTING) {

			downnum = 15;
		}

	}

	/**
	 * Sends a GET and returns the body with its lines joined and line breaks dropped. On any
	 * exception it posts message 2 and returns "". The stream and connection are always released
	 * in finally.
	 */
	private String getURLResponse(String URLName) {
		URL url;
		HttpURLConnection connection = null;
		String resultData = "";
		InputStream is = null;
		try {
			url = new URL(URLName);

			connection = (HttpURLConnection) url.openConnection();

			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("GET");
			// Reading the response code sends the request before the body stream is opened.
			connection.getResponseCode();

			is = connection.getInputStream();

			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader bufferReader = new BufferedReader(isr);
			String inputLine = "";
			while ((inputLine = bufferReader.readLine()) != null) {
				resultData += inputLine;
			}

		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(2);
			resultData = "";
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}

		return resultData;
	}

	/**
	 * Runs on the main thread via handler.post. For each entry with a real id, it looks for the
	 * image in the wallpaper folder under the URL's last path segment. A missing file is
	 * downloaded and inserted from the callback; an existing file is inserted right away with its
	 * local path. Either insert happens only when no row already has that wallpaperID.
	 */
	protected void JSONAnalysis(String result) {
		try {
			JSONArray dataArray = new JSONArray(result);

			NEWwallpaperID = new String[dataArray.length()];
			NEWimagePATH = new String[dataArray.length()];

			NEWtaskcoin = new String[dataArray.length()];
			NEWactivityname = new String[dataArray.length()];
			NEWtaskid = new String[dataArray.length()];

			NEWsoftname = new String[dataArray.length()];
			NEWsoftsize = new String[dataArray.length()];
			NEWsofticon = new String[dataArray.length()];
			NEWsoftdetail = new String[dataArray.length()];

			DecimalFormat df = new DecimalFormat("0.00");

			for (int i = 0; i < dataArray.length(); i++) {
				// Set to the loop index so the existing-file branch below reads the current entry.
				newIndex = i;
				JSONObject obj = dataArray.getJSONObject(i);
				NEWwallpaperID[i] = obj.getString("Id");
				NEWimagePATH[i] = obj.getString("path");
				NEWtaskcoin[i] = obj.getString("coin");
				NEWactivityname[i] = obj.getString("activity");
				NEWtaskid[i] = obj.getString("taskid");

				NEWsoftname[i] = obj.getString("name");
				NEWsoftsize[i] = obj.getString("size");
				NEWsofticon[i] = obj.getString("icon");
				NEWsoftdetail[i] = obj.getString("detail");

				if (!(obj.getString("Id").equals("")||obj.getString("Id").equals("null"))) {
					// getURLname keeps the leading slash, so "…/a/b.jpg" gives path + "/b.jpg".
					String newpath = path + getURLname(NEWimagePATH[i]);
					File fImageFile = new File(newpath);
					if (!fImageFile.exists()) {
						if (mDownloader == null)
							mDownloader = new ImageDownloader();
						mDownloader.imageDownload(
								NEWimagePATH[i],
								"/yeyuzhuan/wallpaper",
								this,
								new OnImageDownload() {
									@Override
									public void onDownloadSucc(String c_url) {

										// The loop index is gone when the download finishes, so
										// the entry is found again by its URL; if URLs repeat, the
										// last match wins.
										for (int j = 0; j < NEWimagePATH.length; j++) {
											if (c_url.equals(NEWimagePATH[j])) {
												newIndex = j;
											}
										}

										dHelper = new DatabaseHelper(StartLockService.this);
										SQLiteDatabase db = dHelper.getWritableDatabase();
										String tiaojian = "wallpaperID=?";
										Cursor cousor = db.query("wallpaperDB",
												null, tiaojian,
												new String[] { NEWwallpaperID[newIndex] },
												null, null, null, null);
										String biaoshi = "";
										if (cousor.moveToFirst()) {
											biaoshi = cousor.getString(cousor
													.getColumnIndex("wallpaperID"));
										}

										// An existing row with this wallpaperID skips the insert,
										// keeping one row per wallpaper.
										if (biaoshi == null || biaoshi.equals("")
												|| biaoshi.equals("null")) {
											String newpath = path + getURLname(c_url);

											ContentValues values = new ContentValues();
											values.put("wallpaperID",
													NEWwallpaperID[newIndex]);
											values.put("imagePATH", newpath);
											values.put("taskcoin",
													NEWtaskcoin[newIndex]);
											values.put("activityname",
													NEWactivityname[newIndex]);
											values.put("taskid",
													NEWtaskid[newIndex]);

											values.put("softname",
													NEWsoftname[newIndex]);
											values.put("softsize",
													NEWsoftsize[newIndex]);
											values.put("softicon",
													NEWsofticon[newIndex]);
											values.put("softdetail",
													NEWsoftdetail[newIndex]);

											db.insert("wallpaperDB", null, values);
											db.close();
										}

										// Clears the finished URL from the downloader's task map
										// whether or not a row was inserted.
										mDownloader.removeTaskFormMap(c_url);

									}
								});
					} else {

						dHelper = new DatabaseHelper(this);
						SQLiteDatabase db = dHelper.getWritableDatabase();
						String tiaojian = "wallpaperID=?";
						Cursor cousor = db.query("wallpaperDB", null,
								tiaojian, new String[] { NEWwallpaperID[newIndex] },
								null, null, null, null);
						String biaoshi = "";
						if (cousor.moveToFirst()) {
							biaoshi = cousor.getString(cousor
									.getColumnIndex("wallpaperID"));
						}
						// Same duplicate check as the download callback, using the path already
						// computed for the existing file.
						if (biaoshi == null || biaoshi.equals("")
								|| biaoshi.equals("null")) {
							ContentValues values = new ContentValues();
							values.put("wallpaperID", NEWwallpaperID[newIndex]);
							values.put("imagePATH", newpath);
							values.put("taskcoin", NEWtaskcoin[newIndex]);
							values.put("activityname", NEWactivityname[newIndex]);
							values.put("taskid", NEWtaskid[newIndex]);
							
							values.put("softname",
									NEWsoftname[newIndex]);
							values.put("softsize",
									NEWsoftsize[newIndex]);
							values.put("softicon",
									NEWsofticon[newIndex]);
							values.put("softdetail",
									NEWsoftdetail[newIndex]);
							db.insert("wallpaperDB", null, values);
							db.close();
						}

					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Message 2 is a no-op in the handler, so a parse failure only logs.
			handler.sendEmptyMessage(2);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the screen receiver and re-enables the keyguard, then starts SaveService and
		// this service again.
		this.unregisterComponent();
		mKeyguardLock.reenableKeyguard();
		startService(new Intent(StartLockService.this, SaveService.class));

		startService(new Intent(StartLockService.this, StartLockService.class));
	}

	private String getURLname(String URLPATH) {
		// Returns from the last slash, inclusive, to the end. If the string has no slash,
		// lastIndexOf gives -1 and substring throws; in JSONAnalysis the outer catch handles it.
		return URLPATH.substring(URLPATH.lastIndexOf("/"), URLPATH.length());
	}
}
