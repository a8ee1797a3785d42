/*
 * Shows three share targets (WeChat Moments, QZone, and Sina Weibo through a separate activity),
 * then asks the backend for a reward and logs a per-platform statistic once a share is reported
 * done. Completion comes either from ShareSDK listener callbacks or from a "type" flag in the
 * "recommendtip" preferences that onResume checks; both paths post message 0 and a platform code
 * to the handler. Message 0 starts a worker that picks a reward request by the "from" extra and
 * parses the JSON reply. A parsed reply posts message 2, which opens a RecommendTip result dialog
 * and finishes. The "from" extra must be present, because many branches call equals on it.
 */
package com.valrovo.yeyuzhuan.home.qiandao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.Constants;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.dialog.RecommendTip;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 分享到哪里。
 * 统计消息：
 * 新浪：3
 * qq空间：4
 * 朋友圈：5
 */
public class GainbeforeSHARE extends Activity implements View.OnClickListener {
	
	/**
	 * 微信分享的appid
	 */
	private static final String APP_ID = "wx888888";

	private LinearLayout gainbeforeshare_moments;//朋友圈
	
	private LinearLayout gainbeforeshare_qqzone;//QQ空间
	
	private LinearLayout gainbeforeshare_xinlangweibo;//新浪微博
	
	/**
	 * Preferences named "userInfo", read once in onCreate for the account name and the promotion
	 * URL.
	 */
	private SharedPreferences spdata;
	
	/**
	 * Preferences named "recommendtip", holding saved share copy plus the "type" and "youxitype"
	 * flags that this screen reads and writes.
	 */
	private SharedPreferences spbody;
	
	/**
	 * Source tag compared against "gameshare", "qiandao", "youxi" and "share"; it picks the share
	 * content, the reward request and the dialog text.
	 */
	private String from;
	
	private String account;
	
	/**
	 * Set only when from is "gameshare"; it is joined into the game reward URL as detailid.
	 */
	private String share_id;
	
	private String share_url;
	
	/**
	 * Holds the "submit" field of the game reward reply; message 2 compares it with "true".
	 */
	private String shareresult;
	
	/**
	 * Passed as the flag to Constants.export and gates the debug dump in onCreate.
	 */
	private final boolean output = true;
	
	/**
	 * Handler message codes for the per-platform statistic requests; codes 0, 1, 2 and 6 carry
	 * other meanings, so these must stay distinct from them.
	 */
	private final int xinlang = 3,qqzone=4,moment=5;
	
	//要保存的文件名
	private String mFileName = "sharebig.png";
	//保存的目录
	private String path=Environment.getExternalStorageDirectory() + "/yeyuzhuan/sharepic/";
	//分享正文
	private String sharetext_body = "下载业余赚，金币轻松赚，话费、Q币等等奖品轻松换！";
	//分享标题
	private String sharetext_title = "业余赚-最炙手可热的赚钱平台";
	//分享大图片连接
	private String shareimg_url = "http://www.appsite.example/Public/admin/share/share.png";
	//分享本地图片路径
	private String shareimg_path = path + mFileName;
	
	/**
	 * Holds the "result" field of the sign-in reply; the value "false" selects the failure dialog
	 * in message 2.
	 */
	private String onlived = "";//是否签到成功
	
	private String signgaindatail = "";//签到描述
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_gainbeforeshare);
		SysApplication.getInstance().addActivity(this);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Intent intent = super.getIntent();
		// A missing "from" extra leaves this null, and the equals call below then throws.
		from = intent.getStringExtra("from");// 来源
		spdata = getSharedPreferences("userInfo", MODE_PRIVATE);
		account = spdata.getString("USER_NAME", "");//账号
		share_url = spdata.getString("tuiguangURL", "");//分享地址
		spbody = getSharedPreferences("recommendtip", MODE_PRIVATE);
		//本地保存了分享文案则使用保存的
		if (!spbody.getString("sharebody", "").equals("")) {
			sharetext_body = spbody.getString("sharebody", "");//分享正文
		}
		if (!spbody.getString("sharetitle", "").equals("")) {
			sharetext_title = spbody.getString("sharetitle", "");//分享标题
		}
		// For game shares, every text, image and link comes from the extras, including share_url;
		// a missing extra becomes null.
		if (from.equals("gameshare")) {//游戏
			share_id = intent.getStringExtra("share_id");//游戏id
			sharetext_title = intent.getStringExtra("sharetext_title");
			sharetext_body = intent.getStringExtra("sharetext_body");
			shareimg_url = intent.getStringExtra("shareimg_url");
			share_url = intent.getStringExtra("share_url");

		}
		// Must run before onClick calls ShareSDK.getPlatform.
		ShareSDK.initSDK(this);
		init();
		// 调试输出分享内容
		if (output) {
			// Debug dump of the raw extras and then of the values actually used, so an override
			// from preferences or extras can be seen.
			System.err.println("1" + intent.getStringExtra("sharetext_title"));
			System.err.println("1" + intent.getStringExtra("sharetext_body"));
			System.err.println("1" + intent.getStringExtra("shareimg_url"));
			System.err.println("1" + intent.getStringExtra("share_url"));
			Constants.export(sharetext_title, true);
			Constants.export(sharetext_body, true);
			Constants.export(shareimg_url, true);
			Constants.export(share_url, true);
		
		}
	}

	private void init() {
		// -----------------布局相关代码
		gainbeforeshare_moments = (LinearLayout) this
				.findViewById(R.id.gainbeforeshare_moments);// 朋友圈
		// The activity itself handles all three target clicks and tells them apart by view id in
		// onClick.
		gainbeforeshare_moments.setOnClickListener(this);
		
		gainbeforeshare_qqzone = (LinearLayout) this
				.findViewById(R.id.gainbeforeshare_qqzone);// QQ空间
		gainbeforeshare_qqzone.setOnClickListener(this);

		gainbeforeshare_xinlangweibo = (LinearLayout) this
				.findViewById(R.id.gainbeforeshare_xinlangweibo);// 新浪微博
		gainbeforeshare_xinlangweibo.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		// onResume also runs right after onCreate, so unless "type" is already "ok" the not-shared
		// toast from message 1 appears when the screen first shows.
		super.onResume();
		//分享完成
		if (spbody.getString("type", "").equals("ok")) {
			// Message 0 requests the reward and message xinlang sends the Weibo statistic; each
			// runs on its own worker thread.
			handler.sendEmptyMessage(0);
			//分享统计
			handler.sendEmptyMessage(xinlang);
		} else {// 分享未完成
				handler.sendEmptyMessage(1);
		}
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
		// When the stored flag is still "no" and the screen was opened with from "share", a
		// three-button reminder dialog is launched as the screen closes.
		if (spbody.getString("type", "").equals("no") && (from.equals("share"))) {
			String[] buttondetail = { "一键接受","分享", "取消" };
			Intent intent = new Intent(GainbeforeSHARE.this,
					RecommendTip.class);
			// NEW_TASK lets the dialog start even though this activity is being destroyed.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("title", "送钱啦");
			intent.putExtra("detail",
					getResources().getString(R.string.home_sharetip));
			intent.putExtra("buttonnum", 3);
			intent.putExtra("no", "no");
			intent.putExtra("yes", "yes");
			Bundle bundle = new Bundle();
			bundle.putStringArray("buttondetail", buttondetail);
			intent.putExtras(bundle);
			startActivity(intent);
		}
		// Resetting the flag to "no" makes the next instance start as not shared; commit writes
		// synchronously before destruction finishes.
		SharedPreferences.Editor editor = spbody.edit();
		editor.putString("type", "no");
		editor.commit();
	}

	@Override
	public void onClick(View v) {
	     // One SinaWeibo.ShareParams object serves as the parameter holder for both the Moments
	     // and QZone shares.
	     SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
		switch (v.getId()) {
		case R.id.gainbeforeshare_moments://朋友圈
			// Without the WeChat package, a toast is shown and the WeChat website opens in a
			// browser instead of sharing.
			if (!isAvilible(this, "com.tencent.mm")) {
				Toast.makeText(GainbeforeSHARE.this, "请下载微信，然后再分享！", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
	            intent.setAction("android.intent.action.VIEW");
	            intent.setData(Uri.parse("http://weixin.qq.com/"));
	            startActivity(intent);
	            return;
			}
		    sp.setShareType(Platform.SHARE_WEBPAGE);
		
			sp.setTitle(sharetext_title);
			sp.setText(sharetext_body);
			// Non-game shares prefer the local image file when hadpic finds it and otherwise fall
			// back to the remote image URL; game shares always use the URL.
			if (!from.equals("gameshare")) {//首页签到
				if (hadpic()) {//图片存在
					sp.setImagePath(shareimg_path);
				}else {//图片不存在
					sp.setImageUrl(shareimg_url);
				}
			}else {//游戏
				sp.setImageUrl(shareimg_url);
			}
	        sp.setUrl(share_url);
	        Platform pengyouquan = ShareSDK.getPlatform(WechatMoments.NAME);
	        // The callbacks may arrive off the main thread, so they only post messages: onComplete
	        // posts 0 and moment, onCancel posts 1, and onError posts nothing.
	        pengyouquan.setPlatformActionListener(new PlatformActionListener() {
				
				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
				}
				
				@Override
				public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
					handler.sendEmptyMessage(0);
					//分享统计
					handler.sendEmptyMessage(moment);
		
				}
				
				@Override
				public void onCancel(Platform arg0, int arg1) {
					handler.sendEmptyMessage(1);
				}
			});
        	pengyouquan.share(sp);
			break;

		case R.id.gainbeforeshare_qqzone://QQ空间
			 
		     // QZone needs a title link, so share_url goes into setTitleUrl here rather than
		     // setUrl.
		     sp.setTitle(sharetext_title);
	         sp.setTitleUrl(share_url);
	         sp.setText(sharetext_body);
	         sp.setImageUrl(shareimg_url);
		     Platform qzone = ShareSDK.getPlatform(QZone.NAME); 
		     qzone.setPlatformActionListener(new PlatformActionListener() {
				
				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
				}
				
				@Override
				public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
					handler.sendEmptyMessage(0);
					//分享统计
					handler.sendEmptyMessage(qqzone);
				}
				
				@Override
				public void onCancel(Platform arg0, int arg1) {
					handler.sendEmptyMessage(1);
				}
			});
		     qzone.share(sp);
			break;

	       case R.id.gainbeforeshare_xinlangweibo://新浪微博分享
	        // Weibo sharing is handed to TencentweiboActivity with who "sina" and type "ok"; the
	        // game texts and links are forwarded only for gameshare.
	        Intent intent = new Intent(GainbeforeSHARE.this,TencentweiboActivity.class);
            intent.putExtra("who", "sina");
            intent.putExtra("type", "ok");//ok
            if (from.equals("gameshare")) {
            	intent.putExtra("sharetext_title",sharetext_title);
 				intent.putExtra("sharetext_body",sharetext_body);
 				intent.putExtra("shareimg_url",shareimg_url);
 				intent.putExtra("share_url",share_url);
 			}
            startActivityForResult(intent, 0);
			}
		}
	
	/** 
	 *  
	判断应用是否已安装 
	 *  
	 * @param context 
	 *            
	 * @param packageName 
	 *            ：包名 
	 *  
	 * @return 是否已安装 
	 */  
	private boolean isAvilible(Context context, String packageName) {  
	    // 获取packagemanager  
	    final PackageManager packageManager = context.getPackageManager();  
	    // 获取所有已安装程序的包信息  
	    List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);  
	    // Scans every installed package and compares names without regard to case; an empty list
	    // returns false.
	    for (int i = 0; i < pinfo.size(); i++) {  
	        if (pinfo.get(i).packageName.equalsIgnoreCase(packageName)) {  
	            return true;  
	        }  
	    }  
		return false;  
	}  
	
	/**
	 * 判断本地是否有分享图片
	 * @return
	 */
	private boolean hadpic() {
		// The directory is created if absent, but mkdir builds only the last level and its result
		// is ignored; the return value depends only on whether the image file exists.
		File dirFile = new File(path);
		File picFile = new File(path+mFileName);
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}
		return picFile.exists();
	}
		
	/**
	 * 主线程用来更新UI，和开线程获取网络数据
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		// The handler is built during field initialisation on the main thread, so this runs on the
		// UI thread while the workers post back to it.
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				new Thread(runnable).start();
			} else if (msg.what == 1) {
				// Clears the game-centre flag so the caller sees the share as not done.
				if (from.equals("youxi")) {// 判断是否来自游戏中心
					SharedPreferences.Editor editor = spbody.edit();
					editor.putString("youxitype", "no");
					editor.commit();
				}
				Toast.makeText(GainbeforeSHARE.this, "分享后才可以领取奖励哦",
						Toast.LENGTH_SHORT).show();

			} else if (msg.what == 2) {
				String[] buttondetail = { "一键接受", "确定" };
				Intent intent = new Intent(GainbeforeSHARE.this,
						RecommendTip.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// A sign-in result other than "false" marks "type" as "ok" in preferences and
				// shows the server's tips text; "false" shows the fixed failure text.
				if (from.equals("qiandao")) {
					if (onlived.equals("false")) {
						intent.putExtra("title", getResources().getString(R.string.signup_fail));
						intent.putExtra("detail", "抱歉,签到失败.\n请重试!");
					} else {
						SharedPreferences.Editor editor = spbody.edit();
						editor.putString("type", "ok");
						editor.commit();
						intent.putExtra("title", getResources().getString(R.string.signup_success));
						intent.putExtra("detail", signgaindatail);
					}					
				} else if (from.equals("gameshare")) {
					intent.putExtra("title", "提示");
					// shareresult is non-null here, because JSONAnalysis1 posts message 2 only for
					// a non-empty value.
					if (shareresult.equals("true")) {
						intent.putExtra("detail", "分享成功\n恭喜获得1000金币");
					} else {
						intent.putExtra("detail", "分享失败\n请重试!");
					}
				}
				intent.putExtra("buttonnum", 2);
				Bundle bundle = new Bundle();
				bundle.putStringArray("buttondetail", buttondetail);
				intent.putExtras(bundle);
				startActivity(intent);
				// The dialog is launched first and then this screen closes; for any other "from"
				// value the dialog gets no title or detail.
				finish();
			} else if (msg.what == xinlang) {
				new Thread(runnable_xinlang).start();
			} else if (msg.what == qqzone) {
				new Thread(runnable_qqzone).start();
			} else if (msg.what == moment) {
				new Thread(runnable_moment).start();
			}
			 else if (msg.what == 6) {
					Toast.makeText(GainbeforeSHARE.this, getResources().getString(R.string.nonettips), Toast.LENGTH_LONG).show();
			}
			// Message 6 is the shared network or parse error notice, posted from getURLResponse
			// and from both JSON parsers.
			super.handleMessage(msg);
		}
	};

	/**
	 * 线程用来获取网络数据
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// 分享成功通知后台
			try {
				String newur;
				// Sign-in reward request built from the account name plus the Constants.genal
				// suffix; network work must stay on this worker thread.
				if (from.equals("qiandao")) {
					newur = "http://api.appsite.example/androidAPI.php?"
							+ "action=main_home_qiandao_getcoin&username="
							+ account + Constants.genal(GainbeforeSHARE.this);
					String data = getURLResponse(newur);
					Constants.export("首页——点击签到——>接口：" + newur, true);
					Constants.export("首页——点击签到——>数据：" + data, true);
					// An empty reply makes the JSON parse throw, which posts message 6 instead of
					// a result dialog.
					if (data == null) {
						data = "";
					}
					JSONAnalysis2(data);
				} else if (from.equals("youxi")) {// 来自游戏中心
					// Game-centre shares make no request: the "yes" flag is stored and the screen
					// closes.
					SharedPreferences.Editor editor = spbody.edit();
					editor.putString("youxitype", "yes");
					editor.commit();
					finish();
				} else if (from.equals("gameshare")) {
					newur = "http://api.appsite.example/androidAPI.php?" + "action=AddCoin&type=youxi&detailid="
							+ share_id + "&username=" + account+ Constants.genal(GainbeforeSHARE.this);
					String data = getURLResponse(newur);
					Constants.export("首页——游戏活动——文章分享——>接口：" + newur, true);
					Constants.export("首页——游戏活动——文章分享——>数据：" + data, true);
					if (data == null) {
						data = "";
					}
					JSONAnalysis1(data);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * 分享完成发送新浪的统计
	 */
	Runnable runnable_xinlang = new Runnable() {
		@Override
		public void run() {
			try {
				// A fire-and-forget statistic request; its reply is only logged and never affects
				// the UI.
				String url = "http://api.appsite.example/androidAPI.php?action=First_shareData&type=xinlang"+Constants.genal(GainbeforeSHARE.this);
				String data = getURLResponse(url);
				Constants.export("分享统计—新浪微博——>接口："+ url, output);
				Constants.export("分享统计—新浪微博——>数据："+ data, output);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};
	
	/**
	 * 分享完成发送QQ空间的统计
	 */
	Runnable runnable_qqzone = new Runnable() {
		@Override
		public void run() {
			try {
				// Same as the Weibo statistic request, but with type qzone.
				String url = "http://api.appsite.example/androidAPI.php?action=First_shareData&type=qzone"+Constants.genal(GainbeforeSHARE.this);
				String data = getURLResponse(url);
				Constants.export("分享统计—QQ空间——>接口："+ url, output);
				Constants.export("分享统计—QQ空间——>数据："+ data, output);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};
	
	/**
	 * 分享完成发送朋友圈的统计
	 */
	Runnable runnable_moment = new Runnable() {
		@Override
		public void run() {
			try {
				// Same as the Weibo statistic request, but with type moment.
				String url = "http://api.appsite.example/androidAPI.php?action=First_shareData&type=moment"+Constants.genal(GainbeforeSHARE.this);
				String data = getURLResponse(url);
				Constants.export("分享统计—朋友圈——>接口："+ url, output);
				Constants.export("分享统计—朋友圈——>数据："+ data, output);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	/**
	 * 获得网络数据的通用方法
	 * 
	 * @param urlString
	 * @return
	 */
	private String getURLResponse(String urlString) {
		URL url;
		HttpURLConnection conn = null;
		InputStream is = null;
		String resultData = "";
		try {
			url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(true);
			conn.setRequestMethod("GET");
			// Connecting and reading each time out after 30 seconds.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			int code = conn.getResponseCode();
			Constants.export(code + "", output);
			is = conn.getInputStream();
			BufferedReader bufferReader = new BufferedReader(
					new InputStreamReader(is));
			String inputLine = "";
			// Each line is appended with a trailing newline, so a body "a\nb" becomes "a\nb\n".
			while ((inputLine = bufferReader.readLine()) != null) {
				resultData += inputLine + "\n";
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure it posts the no-network toast and returns whatever text was read so
			// far, often "".
			handler.sendEmptyMessage(6);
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

	/**
	 * 游戏活动的分享解析
	 * 
	 * @param json
	 */
	protected void JSONAnalysis1(String json) {
		try {
			JSONTokener tokener = new JSONTokener(json);
			// A non-object reply fails the cast and a missing "submit" key throws; both end in
			// message 6.
			JSONObject reply = (JSONObject) tokener.nextValue();
			shareresult = reply.getString("submit");
			if (shareresult != null && !shareresult.equals("")) {
				// A zero delay posts message 2 at once, so the dialog reads shareresult after it
				// is set.
				handler.sendMessageDelayed(handler.obtainMessage(2), 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(6);

		}
	}

	/**
	 * 页面右上角签到解析
	 * 
	 * @param json
	 */
	protected void JSONAnalysis2(String json) {
		try {
			JSONTokener tokener = new JSONTokener(json);
			JSONObject reply = (JSONObject) tokener.nextValue();
			onlived = reply.getString("result");
			// Both "result" and "tips" must be present; a missing "tips" throws before message 2
			// is posted.
			signgaindatail = reply.getString("tips");

			if (onlived != null && !onlived.equals("")) {
				handler.sendMessageDelayed(handler.obtainMessage(2), 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(6);
		}
	}
}
