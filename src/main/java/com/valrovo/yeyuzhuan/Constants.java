/*
 * Builds the device-description query string appended to requests against url. genal collects
 * screen size, density, telephony identifiers, build data, MAC address, app version, a seconds
 * timestamp, a uid, an asset flag and a native signature over IMEI plus time. It keeps each value
 * in a static field and returns them as &key=value pairs. The uid comes from the idpreferebce
 * preferences, or else from getuid, which reads the APK tail and stores its result back under
 * parentid.
 */
package com.valrovo.yeyuzhuan;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.WindowManager;

import com.sysatia.EncryptJni;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Constants {
	
	public static final String url = "http://api.service-host.example/androidAPI.php?action=";
	static private String IMEI;// 识别码
	static private String IMSI;// sim卡的ID
	static private String MODEL;// 型号
	static private String MANUFACTURER;// 厂商
	static private String RELEASE;// 系统版本号
	static private String SDK_INT;// API级别
	static private String MACADDR;// 手机的MAC地址
	static private String WIDTH;
	static private String HEIGHT;
	static private String DENSITYDPI;
	static private String app_version;// 应用版本
	static private String time;
	static private String channel;
	static private String uid;
	static private String sign;
	static private String flag;
	private static boolean can=false;
	/**
	 * Prints only when both can and k are true; can starts false and nothing here sets it, so
	 * output stays silent.
	 */
	public static void export(String str,boolean k){
		if(can&&k){System.out.println(str);}
	}
	public final static String genal(Context context) {
		String geneeal = "";
		WindowManager mWinMgr = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		int wid = mWinMgr.getDefaultDisplay().getWidth();
		int het = mWinMgr.getDefaultDisplay().getHeight();
		int desi = context.getResources().getDisplayMetrics().densityDpi;
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Seconds since the epoch. The same string is sent as TIME and fed into sign, so the
		// signature changes on every call.
		long tsLong = System.currentTimeMillis() / 1000;
		IMEI = tm.getDeviceId();
		IMSI = tm.getSubscriberId();
		MODEL = android.os.Build.MODEL;
		MANUFACTURER = Build.MANUFACTURER;
		RELEASE = android.os.Build.VERSION.RELEASE;
		SDK_INT = Build.VERSION.SDK_INT + "";
		MACADDR = getMacAddress(context);
		WIDTH = wid + "";
		HEIGHT = het + "";
		DENSITYDPI = desi + "";
		app_version = getVersion(context);
		time = tsLong + "";
		channel = "";
		SharedPreferences idsp = context.getSharedPreferences(
				"idpreferebce", Context.MODE_PRIVATE);
		uid = idsp.getString("parentid", "");
		// getuid returns "" when the tail id is zero or reading fails, and it saves that "" too,
		// so every later call reads the APK again.
		if(uid.equals("")){uid = getuid(context);
		                  }
		flag = Constants.getFromAssets("version_flag.txt", context);
		sign = EncryptJni.encryptString(IMEI + time);
		try {
			// Only MODEL, MANUFACTURER and VERSION are URL-encoded; the rest go in raw. If
			// encoding throws, the method returns the empty initial string.
			geneeal = "&IMEI=" + IMEI + "&IMSI=" + IMSI + "&MODEL="
			+ URLEncoder.encode(MODEL, "utf8")
			+ "&MANUFACTURER="
			+ URLEncoder.encode(MANUFACTURER, "utf8")
			+ "&RELEASE=" + RELEASE + "&SDK_INT=" + SDK_INT
			+ "&MACADDR=" + MACADDR + "&WIDTH=" + WIDTH + "&HEIGHT="
			+ HEIGHT + "&DENSITYDPI=" + DENSITYDPI + "&VERSION="
			+ URLEncoder.encode(app_version, "utf8") + "&TIME=" + time
					+ "&channel="+channel+"&uid="+uid+"&sign="+sign
					+"&flag="+flag;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return geneeal;
	}
	/**
	 * Joins all lines with no separators. On any failure it returns fileName itself, so a missing
	 * asset makes flag "version_flag.txt".
	 */
	public static String getFromAssets(String fileName,Context context){ 
	        try { 
	    InputStreamReader inputReader = new InputStreamReader( 
	             context.getResources().getAssets().open(fileName)); 
	    BufferedReader bufReader = new BufferedReader(inputReader); 
	    String line=""; 
	    String Result=""; 
	    while((line = bufReader.readLine()) != null) 
	             Result += line; 
	    return Result; 
	        } catch (Exception e) { 
	            e.printStackTrace(); 
	        } 
	    return fileName; 
	}
	// 应用版本号
	public static String getVersion(Context context) {
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			return info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			// Falls back to "1.0.0" when the package lookup fails.
			return "1.0.0";
		}
	}
	/**
	 * 取得MAC号
	 * 
	 * @param context
	 * @return
	 */
	public static String getMacAddress(Context context) {
		// Twelve zeros are kept when Wi-Fi service, connection info or MAC is unavailable.
		// Otherwise colons are stripped, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
		String macAddress = "000000000000";
		try {
			WifiManager wifiMgr = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = (null == wifiMgr ? null : wifiMgr
					.getConnectionInfo());
			if (null != wifiInfo && !TextUtils.isEmpty(wifiInfo.getMacAddress())) {
				macAddress = wifiInfo.getMacAddress();
				macAddress = macAddress.replace(":", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return macAddress;
	}
	
 
	// 从安装包末尾四个字节读取上级id
	private static String getuid(Context context) {

		String uid = "";
		File sourceApk = new File(
				context.getApplicationContext().getPackageResourcePath());
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new FileInputStream(sourceApk));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		if (dis != null) {
			try {
				export("长度"+ dis.available(),true);
				int len = dis.available();
				// Sizes the buffer from available() and reads the whole package file into memory
				// with a single read call.
				byte[] data = new byte[dis.available()];
				dis.read(data);
				export("san"+(int)data[len-4],true);
				export("er"+(int)data[len-3],true);
				export("yi"+(int)data[len-2],true);
				export("ling"+(int)data[len-1],true);
				// Packs the last four bytes as decimal digit pairs. For example, bytes 1, 2, 3, 4
				// give 1000000 + 20000 + 300 + 4 = 1020304. Java bytes are signed, ranging from
				// -128 to 127.
				int parentid_int = data[len-4]*1000000+data[len-3]*10000+data[len-2]*100+data[len-1];
				// A zero id leaves uid as "".
				if(parentid_int==0){
					
				}else{
					uid = parentid_int+"";
				}
				export("zongid"+uid,true);
			
				SharedPreferences idsp = context.getSharedPreferences(
						"idpreferebce", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = idsp.edit();
				// Stored whether or not an id was found, with commit writing synchronously.
				editor.putString("parentid", uid);
				editor.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
return uid;
	}
	
}
