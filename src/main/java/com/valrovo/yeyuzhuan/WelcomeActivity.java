/*
 * Shows a splash image, then picks the next screen from network state and stored preferences: no
 * network opens a no-network screen, a first launch opens a guide, a blank stored user name opens
 * the main screen after two seconds, and a stored user name starts an automatic login. The login
 * runs through the handler: message 0 gathers device details on the main thread and hands the
 * runnable to a thread pool, which builds the request, sends it by GET or POST and parses the JSON
 * reply. A parsed reply posts message 1, which saves the result and opens the main screen; a
 * network or parse failure posts message 2, which opens an error screen. Both messages set
 * isCancled, which stops later queued attempts until onResume clears it. On first focus the window
 * also seeds a default wallpaper row in the local database.
 */
package com.valrovo.yeyuzhuan;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.sysatia.EncryptJni;
import com.sysatia.PriorityThreadFactory;
import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;
import com.valrovo.yeyuzhuan.screenlock.DatabaseHelper;
import com.valrovo.yeyuzhuan.service.GainAfterOnback;
import com.valrovo.yeyuzhuan.service.GetRecommendTipData;
import com.valrovo.yeyuzhuan.service.StartLockService;
import com.valrovo.yeyuzhuan.utils.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.json.JSONTokener;

public class WelcomeActivity extends Activity {
	
	private boolean firstin=true;//窗口首次获得焦点时初始化默认壁纸

	/**
	 * Static, so it can be set without an instance; onResume reads it, queues five more login
	 * attempts when it is true, then clears it.
	 */
	public static boolean refresh = false;
	public DatabaseHelper dHelper;
	private boolean first = false;
	private String username = "";
	private String userpassword = "";
	private SharedPreferences sp;
	private SharedPreferences usersp;
	//启动自动登陆所需变量
	private String coin="";//余额
	private String tuiguangurl="";//推广链接地址
	private String pkgurl="";//推广的应用包名
	private String picurl="";//推广的应用地址
	/**
	 * "0" until a successful login reply overwrites it with the server's accesstask value.
	 */
	private String canshare="0";//是否是有任务的用户
	private String logincheck="";//登陆的结果判断
	/**
	 * Ends with the username parameter, so the runnable appends the URL-encoded user name
	 * directly, then the password and the remaining parameters.
	 */
	private String url = "http://api.app.example/androidAPI.php?action=User_Login&username=";//登陆的网址
	
	//获取手机信息变量
	private String IMEI;//国际移动设备身份码
	private String IMSI;//国际移动用户识别码
	private String MODEL;//手机型号
	private String MANUFACTURER;//手机厂商
	private String RELEASE;//android手机系统版本号
	private String SDK_INT;//手机系统的api
	private String MACADDR;//MAC地址
	private String WIDTH;//屏幕宽
	private String HEIGHT;//屏幕高
	private String DENSITYDPI;//屏幕密度
	private PackageManager pmanager;//包管理器
	private String app_version;//app版本号
	
	private String uid;//用来获得用户的uid
	private String flag;//版本标识，读取自version_flag.txt
	private String channel;//用来获得用户的channel地址
	private String sign;//用来生成sign码
	private String time;//时间戳
	
	private ConnectivityManager cm;//网络连接管理器
	private ImageView imageView1;

	/**
	 * Each id here becomes the imagePATH of one default wallpaper row when the wallpaper table has
	 * no row with id 1.
	 */
	private int[] bitmapId = { R.drawable.lockscreen_default1 };//系统资源图片
	private boolean show=false;
	/**
	 * Set in onCreate; the delayed runnable posted by message 1 starts the main screen and
	 * finishes through this reference.
	 */
	static WelcomeActivity wActivity;
	private final boolean output=true;
	private ThreadFactory factory;
	private BlockingQueue<Runnable> workQueue;
	private Executor mExecutor;
	/**
	 * Set true by the request methods once a request ends without an exception; the runnable
	 * parses the reply only when it is true, and nothing here sets it back to false.
	 */
	private boolean cannext=false;
	private String INSTALLED_SOFTLIST;//手机应用文件包名列表
	private String shouji="";
	/**
	 * Becomes true when message 1 or 2 is handled; the request methods, the parser and the
	 * runnable then do nothing, so later queued attempts cannot repeat the outcome.
	 */
	private boolean isCancled = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//固定竖屏
		imageView1=(ImageView)findViewById(R.id.imageView1);
		Bitmap bm = Utils.readBitMap(this, R.drawable.welcome);
		imageView1.setBackground(new BitmapDrawable(bm));
		
		wActivity = this;
		dHelper = new DatabaseHelper(this);
		sp = getSharedPreferences("firststart", MODE_PRIVATE);
		usersp = getSharedPreferences("userInfo", MODE_PRIVATE);
		shouji=usersp.getString("shouji", "");
		
		// "first" is false on a fresh install, which sends the user to the guide screen instead of
		// logging in.
		first = sp.getBoolean("first", false);
		username = usersp.getString("USER_NAME", "");
		userpassword = usersp.getString("PASSWORD", "");
		String flagtimes = getSharedPreferences("userInfo", MODE_PRIVATE).getString("changeflagtimes", "");
		// Seeds changeflagtimes with "1" only when it has never been stored, so an existing count
		// is never reset here.
		if (flagtimes.equals("")) {
			// 首次打开时初始化changeflagtimes
			SharedPreferences.Editor editor = usersp.edit();
			editor.putString("changeflagtimes", "1");
			editor.commit();
		}
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
		
		if (!isNetConnected()) {

			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(WelcomeActivity.this, NoNetActivity.class);
			startActivityForResult(intent, 1);
		} else {
			if (first) {
				// No saved account: after two seconds go to the main screen marked "fromother"
				// with AUTO_ISCHECK true; the boolean goes through its own editor and is committed
				// before the first editor's commit.
				if(username.equals("")){
					new Handler().postDelayed(new Runnable() {
						public void run() {
							Intent i = new Intent(WelcomeActivity.this, MainActivity.class);
							startActivity(i);
							SharedPreferences.Editor editor = usersp.edit();
							editor.putString("checkland", "fromother");
							usersp.edit().putBoolean("AUTO_ISCHECK", true).commit();
							editor.commit();
							finish();
						}
					}, 2000);
				}else if(!username.equals("")){
					// The pool exists only on this branch, and message 0 submits the runnable to
					// it; five fixed background-priority threads share an unbounded queue.
					factory = new PriorityThreadFactory("thread-pool", Process.THREAD_PRIORITY_BACKGROUND);// 设置线程优先级 
					workQueue = new LinkedBlockingDeque<>();
					mExecutor=new ThreadPoolExecutor(5, 5, 4, TimeUnit.SECONDS, workQueue,factory);
					// Delays grow by i*1000 on top of the running total, giving attempts at 500,
					// 1500, 3500, 6500 and 10500 ms; once one outcome sets isCancled the rest stop
					// early.
					int num=500;
					for(int i=0;i<5;i++){
						num=num+i*1000;
						handler.sendMessageDelayed(handler.obtainMessage(0), num);
					}
				}
				
			} else {

				new Handler().postDelayed(new Runnable() {
					public void run() {
						Intent i = new Intent(WelcomeActivity.this, FirstGuide.class);
						startActivity(i);
						finish();
					}
				}, 2000);
			}
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(refresh)
		{
			// Starting from 0, the same sum gives attempts at 0, 1000, 3000, 6000 and 10000 ms.
			int num=0;
			for(int i=0;i<5;i++){
				num=num+i*1000;
				handler.sendMessageDelayed(handler.obtainMessage(0), num);
			}
			refresh=false;
			isCancled = false;
		}
		MobclickAgent.onResume(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
		
			// Runs once per activity instance, because firstin is cleared after the first focus
			// gain.
			if(firstin){
			SQLiteDatabase db = dHelper.getWritableDatabase();
			Cursor cursor = db.query("wallpaperDB", null, "id=1", null, null, null, null, null);
		
			// A row with id 1 already exists, so no default wallpaper is written.
			if(cursor.moveToFirst()){
				
				
			}else{
				
				try{
				// On an empty cursor this read throws, and the catch writes the default rows;
				// reaching it without a throw would skip the insert.
				cursor.getString(cursor.getColumnIndex("wallpaperID"));//光标为空时抛出异常，进而写入默认壁纸
				
				}catch(Exception e){
			
			for (int i = 0; i < bitmapId.length; i++) {

				ContentValues values = new ContentValues();
				// wallpaperID 0 and the literal text "null" fill the task columns of the default
				// row; imagePATH holds the drawable resource id.
				values.put("wallpaperID", 0);
				values.put("imagePATH", bitmapId[i]);
				values.put("taskcoin", 0);
				values.put("activityname","");
				values.put("taskid","null");
				values.put("softname","null");
				values.put("softsize","null");
				values.put("softicon","null");
				values.put("softdetail","null");
				db.insert("wallpaperDB", null, values);
			}
			// The database is closed only on the insert path.
			db.close();
			}
			}
			
			firstin=false;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}
	
	// 从安装包末尾四个字节解析出uid并保存
	private String getuid(Context context) {

		// Reads the whole installed package file into memory, sized by available(), and returns ""
		// if the file cannot be opened.
		String uid = "";
		DataInputStream dis = null;
		File file = null;
		file = new File(context.getApplicationContext().getPackageResourcePath());
		try {
			dis = new DataInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		try {
			if (dis != null) {
				Constants.export("长度" + dis.available(), output);
				int so = dis.available();
				byte[] data = new byte[dis.available()];
				dis.read(data);
				Constants.export("san" + data[so - 4], output);
				Constants.export("er" + data[so - 3], output);
				Constants.export("yi" + data[so - 2], output);
				Constants.export("ling" + data[so - 1], output);
				// Each of the last four bytes acts as a two-digit group, e.g. bytes 1,2,3,4 give
				// 1000000+20000+300+4 = 1020304; bytes are signed, so a value above 127 counts as
				// negative.
				int int_result = (data[so - 4] * 1000000 + data[so - 3] * 10000
						+ data[so - 2] * 100 + data[so - 1]);
				uid = int_result + "";
				Constants.export("zong" + uid, output);

				 // Cached as parentid, so message 0 calls this again only while that preference is
				 // empty.
				 SharedPreferences sp =
				 context.getSharedPreferences("idpreferebce",
				 MODE_PRIVATE);
				 SharedPreferences.Editor editor = sp.edit();
				 editor.putString("parentid", uid);
				 editor.commit();
			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return uid;
	}

	

	/**
	 * Joins the asset's lines with no separator; on any failure it returns the file name itself,
	 * so a missing channel.txt yields "channel.txt" as the channel.
	 */
	public String getFromAssets(String fileName, Context context) {
		try {
			InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open(fileName));
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line = "";
			String Result = "";
			while ((line = bufReader.readLine()) != null) {
				Result += line;
			}
			return Result;
		} catch (Exception e) {
			e.printStackTrace();
			return fileName;
		}
	}
	

	/* 返回app版本号 */
	public String getVersion(Context context) {
		// Falls back to "1.0.0" when the package lookup throws.
		String version = "1.0.0";
		try {
			// PackageManager类中存在get()方法可以获得PackageInfo,此类包含软件包内容的版本的应用程序列表
			PackageManager pm = context.getPackageManager();
			PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}
	
	
	// 获得设备Mac地址
	public String getMacAddress(Context context) {
		// Twelve zeros stand in when there is no WiFi manager, no connection info or an empty
		// address; otherwise colons are removed, leaving twelve hex digits.
		String macAddress="000000000000";
		try {
			WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = (null == wifiMgr ? null : wifiMgr.getConnectionInfo());
			if (null != wifiInfo && !TextUtils.isEmpty(wifiInfo.getMacAddress())) {
				macAddress = wifiInfo.getMacAddress().replace(":", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return macAddress;
	}
	
	/**
	 * Comma-joins the package names of every installed package, with no leading comma; the result
	 * is "" when the list is empty.
	 */
	private String getHomes()
	{
		PackageManager pm = this.getPackageManager();
        //获得系统安装的所有的应用程序
        List<PackageInfo>  packages =pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        String str="";
        for (PackageInfo packageInfo : packages)
        {
        	if(str.equals(""))
        	{
        		str=packageInfo.packageName;
        		
        	}else
        	{
        		str=str+","+packageInfo.packageName;
        	}
        }
		return str;
	}
	
	/**
	 * Returns "" when cancelled, on a non-200 status or on an exception; only an exception posts
	 * message 2, and cannext is set after any status code, 200 or not.
	 */
	public String submitPostData(final String strUrlPath, final Map<String, String> params,
			final String encode) {
		String result="";
		 if(!isCancled){
			// The body is form-encoded by getRequestData and sent as the default-charset bytes of
			// that string.
			final byte[] data = getRequestData(params, encode).toString().getBytes(); // 获得请求体  
				try {
				URL url = new URL(strUrlPath);
				HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
				httpURLConnection.setDoInput(true);  
				httpURLConnection.setDoOutput(true);
				httpURLConnection.setRequestMethod("POST"); // 设置请求方式
				httpURLConnection.setUseCaches(false); 
				httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				httpURLConnection.setRequestProperty("Content-Length", String.valueOf(data.length));// 设置发送数据的长度  
				
				OutputStream outputStream = httpURLConnection.getOutputStream(); // 获得输出流，向服务器写入数据  
				outputStream.write(data); 
				httpURLConnection.setConnectTimeout(10000);
				httpURLConnection.setReadTimeout(10000);
				int response = httpURLConnection.getResponseCode();            // 获得服务器响应的结果和状态码  
				if (response == HttpURLConnection.HTTP_OK) {                    // 200  
					InputStream inptStream = httpURLConnection.getInputStream();
					result = dealResponseResult(inptStream);                     // 处理服务器的响应结果  
				} else {
					Constants.export("code",output);
				}
				cannext=true;
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(2);
				} 
		 } 
		
		return result;
	}
	
	/** 
	 *  * Function  : 封装请求体信息 
	 *  * Param     : params请求体内容，encode编码格式 
	 *  
	 */ 
	public StringBuffer getRequestData(Map<String, String> params, String encode) { 
		// One key and value becomes "INSTALLED_SOFTLIST=a%2Cb" for the value "a,b"; with an empty
		// map, deleting at index -1 throws, the catch keeps the buffer, and an empty body is
		// returned.
		StringBuffer stringBuffer = new StringBuffer();        // 存储封装好的请求体信息
		try { 
			for (Map.Entry<String, String> entry : params.entrySet()) { 
				stringBuffer.append(entry.getKey()) 
				.append("=") 
				.append(URLEncoder.encode(entry.getValue(), encode)) 
				.append("&"); 
			} 
			stringBuffer.deleteCharAt(stringBuffer.length() - 1);    // 删除最后的一个"&" 
			
		} catch (Exception e) { 
			e.printStackTrace(); 
		} 
		return stringBuffer; 
	} 
	
	/** 
	 *  * Function  : 处理服务器的响应结果（将输入流转化成字符串） 
	 *  * Param     : inputStream服务器的响应输入流 
	 *  
	 */ 
	public String dealResponseResult(InputStream inputStream) {
		// Copies the stream in 1024-byte chunks and decodes it with the platform default charset;
		// a read error keeps the bytes read so far, so the result is never null.
		String resultData = null;      // 存储处理结果 
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(); 
		byte[] data = new byte[1024]; 
		int len = 0; 
		try {
			while ((len = inputStream.read(data)) != -1) {
				byteArrayOutputStream.write(data, 0, len); 
				} 
			} catch (IOException e) { 
				e.printStackTrace(); 
			} 
		
		resultData = new String(byteArrayOutputStream.toByteArray()); 
		return resultData; 
	}

	/**
	 * Lines are joined with no newline; the status code is not compared, but an error status makes
	 * getInputStream throw, which lands in the catch, returns "" and posts message 2.
	 */
	private String getURLResponse(String urlString) {
		String resultData="";
		 if(!isCancled){
		URL url;
		HttpURLConnection conn = null;
		InputStream is = null;
			try {
				url = new URL(urlString);
				conn = (HttpURLConnection) url.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				int response = conn.getResponseCode(); // 获得服务器响应的结果和状态码
				is = conn.getInputStream();
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader bufferReader = new BufferedReader(isr);
				String inputLine = "";
				while ((inputLine = bufferReader.readLine()) != null) {
					resultData += inputLine;
				}
				cannext=true;
			}catch (Exception e) {
				e.printStackTrace();
				resultData="";
				handler.sendEmptyMessage(2);
			}finally {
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
		 }

		return resultData;
	}
	
	
	/**
	 * The reply must be a JSON object with tglink, dllink, pnglink, accesstask, submit and coins;
	 * a missing key, an empty string or a non-object reply throws and posts message 2.
	 */
	protected void JSONAnalysis(String jsonStr) {
		if(!isCancled){
		try {
			JSONTokener jsonparer = new JSONTokener(jsonStr);
			JSONObject person = (JSONObject) jsonparer.nextValue();
			tuiguangurl = person.getString("tglink");
			pkgurl = person.getString("dllink");
			picurl = person.getString("pnglink");
			canshare=person.getString("accesstask");
			String submit = person.getString("submit");
			double balance = person.getDouble("coins");
			logincheck=submit;
			// Coins are shown in units of ten thousand to two decimals, e.g. 123456 becomes
			// 12.3456 and then "12.35万".
			float coins=(float)balance/10000;
			DecimalFormat df= new DecimalFormat("0.00");
			coin=df.format(coins)+"万";
			// An empty or "null" submit posts no message, so neither the main screen nor the error
			// screen is opened by this attempt.
			if(logincheck.equals("")||logincheck.equals("null")){
				
			}else{
			Message msg=new Message();
			msg.what=1;
			handler.sendMessage(msg);
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(2);
		}
		}
	}
	/**
	 * Each char is cut to its low 8 bits before hashing; each digest byte is written as two
	 * lowercase hex digits, with a leading zero below 16, e.g. 0x0a gives "0a".
	 */
	public String MD5(String str) { 
		MessageDigest md5 = null; 
		try { 
			md5 = MessageDigest.getInstance("MD5"); 
		} catch (Exception e) { 
			e.printStackTrace(); 
			return ""; 
		} 
		char[] charArray = str.toCharArray(); 
		byte[] byteArray = new byte[charArray.length]; 
		
		
		for (int i = 0; i < charArray.length; i++) 
			byteArray[i] = (byte) charArray[i]; 
		byte[] md5Bytes = md5.digest(byteArray); 
		StringBuffer hexValue = new StringBuffer(); 
		for (int i = 0; i < md5Bytes.length; i++) { 
			int val = ((int) md5Bytes[i]) & 0xff; 
			if (val < 16) 
				hexValue.append("0"); 
			hexValue.append(Integer.toHexString(val)); 
			} 
		return hexValue.toString(); 
	} 

	/**
	 * True as soon as any network reports itself connected; false when the manager or the network
	 * list is missing.
	 */
	private boolean isNetConnected() {
		if (cm != null) {
			NetworkInfo[] allNetworkInfo = cm.getAllNetworkInfo();
			if (allNetworkInfo != null) {
				for (NetworkInfo ni : allNetworkInfo) {
					if (ni.isConnected()) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Created with the default constructor on the main thread, so every message here runs on the
	 * UI thread, while the pool thread only posts to it.
	 */
	Handler handler=new Handler(){
		
		public void handleMessage(Message msg) {
			if(msg.what==0){
			// Message 0 refreshes every device field and the timestamp on each attempt, then
			// queues the network work on the pool.
			pmanager = getPackageManager();
	    	int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
	    	int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
	    	int desityDPI = getResources().getDisplayMetrics().densityDpi;
	    	TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
	    	Long tsLong = System.currentTimeMillis();
	    	IMEI = tm.getDeviceId();//国际移动设备身份码
        	IMSI = tm.getSubscriberId();//国际移动用户识别码
        	MODEL = android.os.Build.MODEL; 
        	MANUFACTURER = android.os.Build.MANUFACTURER; 
        	RELEASE = android.os.Build.VERSION.RELEASE;    
        	SDK_INT = android.os.Build.VERSION.SDK_INT+"";     
        	MACADDR = getMacAddress(WelcomeActivity.this);
        	WIDTH = screenWidth+"";
        	HEIGHT = screenHeight+"";
        	DENSITYDPI =desityDPI+"";
        	app_version = getVersion(WelcomeActivity.this);
        	time=tsLong.toString();
        	channel = getFromAssets("channel.txt", WelcomeActivity.this);
        	// Reads the cached uid first and parses the package file only when none is stored.
        	uid=getSharedPreferences("idpreferebce", MODE_PRIVATE).getString("parentid", "");
        	if(uid.equals(""))
        	{
        		uid=getuid(WelcomeActivity.this);
        	}
        	
	    	flag=getFromAssets("version_flag.txt", WelcomeActivity.this);
	    	// The sign is produced by native code from the IMEI followed by the millisecond
	    	// timestamp, so both values must come from this same message.
	    	sign=EncryptJni.encryptString(IMEI+time);
	    	INSTALLED_SOFTLIST = getHomes();
	    	mExecutor.execute(runnable);
			}else if(msg.what==1){
				// Set before anything else so the attempts still queued exit early.
				isCancled = true;
				if(!logincheck.equals("")){
					// Only "true" counts as success; any other non-empty value takes the failure
					// branch below.
					if(logincheck.equals("true")){
						SharedPreferences.Editor editor = usersp.edit();
						editor.putString("USER_NAME", username);
						editor.putString("PASSWORD", userpassword);
						editor.putString("COIN", coin);
						editor.putString("checkland", "fromwelcome");
						editor.putString("tuiguangURL", tuiguangurl);
						editor.putString("tuiguangPKG", pkgurl);
						editor.putString("tuiguangPIC", picurl);
						editor.putString("accesstask", canshare);
						// Storing "get" makes later launches take the short GET branch of the
						// runnable, which skips the device details and the installed list.
						editor.putString("shouji", "get");
						editor.putBoolean("Reflash_tuijian", true);
						editor.putBoolean("AUTO_ISCHECK", true).commit();
						editor.putBoolean("needrefresh", true).commit();
						editor.commit();
						show=true;
						//启动获取数据的服务并开启锁屏
						Intent service1 = new Intent(WelcomeActivity.this,GetRecommendTipData.class);//获取推荐提示数据的服务
						startService(service1);
						Intent i=new Intent(WelcomeActivity.this, StartLockService.class);//这个是启动锁屏服务
						startService(i);
					}else{
						SharedPreferences.Editor editor = usersp.edit();
						editor.putString("checkland", "fromother");
						usersp.edit().putBoolean("AUTO_ISCHECK", true).commit();
						editor.commit();
					}
					
					// Posted with zero delay, so the main screen, the service start and finish run
					// after this message returns; the toast appears only on success.
					new Handler().postDelayed(new Runnable() {
						public void run() {
				        Intent intent = new Intent();
				        intent.setClass(WelcomeActivity.this, MainActivity.class);//跳转到主界面
						wActivity.startActivity(intent);
							Intent inte=new Intent(WelcomeActivity.this,GainAfterOnback.class);//这个是用来断点查询挂起未领取的
							wActivity.startService(inte);
							wActivity.finish();
							if(show)
							{
								Toast.makeText(WelcomeActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
							}	
						}
					}, 0);
				}	
			}else if(msg.what==2)
			{
				// Opens the error screen with request code 2, unless the no-network screen's
				// static reference is set.
				isCancled = true;
				if(NoNetActivity.noNetActivity==null){
					Intent it=new Intent(); 
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
					it.setClass(WelcomeActivity.this, AutologinError.class); 
		            startActivityForResult(it,2);
				}
			}
			super.handleMessage(msg);
		}
	};
	
	Runnable runnable=new Runnable() {
		@Override
		public void run() {
			if (!isCancled) {
				try {
					String json = "";
					// Accounts marked "get" log in with a GET carrying only the credentials and
					// the parameters from Constants.genal; others send the device details in the
					// query and the installed list as a POST body.
					if(shouji.equals("get")){
						String  url1="";
						try {
							url1=url+URLEncoder.encode(username,"utf8")+"&password="+URLEncoder.encode(userpassword,"utf8")+Constants.genal(WelcomeActivity.this);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// Logs the base URL, not the assembled one, so the credentials stay out of
						// this log line.
						Constants.export("欢迎——自动登陆——>接口："+url, output);
						json = getURLResponse(url1);
					}else{
						String  url1="";
						try {
							url1=url+URLEncoder.encode(username,"utf8")+"&password="+URLEncoder.encode(userpassword,"utf8")+"&IMEI="+IMEI+"&IMSI="+IMSI+"&MODEL="+URLEncoder.encode(MODEL,"utf8")+"&MANUFACTURER="+URLEncoder.encode(MANUFACTURER,"utf8")+
									"&RELEASE="+RELEASE+"&SDK_INT="+SDK_INT+"&MACADDR="+MACADDR+"&WIDTH="+WIDTH+"&HEIGHT="+HEIGHT+"&DENSITYDPI="+DENSITYDPI+"&VERSION="+URLEncoder.encode(app_version,"utf8")+"&TIME="+time+"&channel="+channel+"&uid="+uid+"&sign="+sign+"&flag="+flag;
						} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
		    		Map<String, String> map = new HashMap<String, String>();  
				    map.put("INSTALLED_SOFTLIST", INSTALLED_SOFTLIST) ;
		    		json=submitPostData(url1, map, "utf-8");
					}
					Constants.export("欢迎——自动登陆——>数据："+json, output);
					// Maps a null reply to "", so the parser receives "" and, if cannext is true,
					// posts message 2.
					if(json==null||json.equals(""))
					{
						json="";
					}
					// Skips parsing until a request has finished without an exception at least
					// once.
					if(cannext){
					JSONAnalysis(json);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	
}
