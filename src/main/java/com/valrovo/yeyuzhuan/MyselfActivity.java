/*
 * Shows the signed-in user's profile summary: level, sign-in days, three coin totals and an
 * avatar. onCreate reads the account from the "userInfo" preferences and builds the views through
 * init. Each onResume posts message 0 to the handler, which starts VisitWebThresd. That thread
 * fetches the data through getURLResponse, and JSONAnalysis then fills result and posts message 1,
 * or message 5 on failure. Message 1 writes the texts, hides the spinner and posts 2 (remote
 * avatar) or 4 (default logo); needload and first are reset in onPause so the next resume fetches
 * again.
 */
package com.valrovo.yeyuzhuan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.home.qiandao.Qiandao_share;
import com.valrovo.yeyuzhuan.myself.Myself_main;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;
import com.valrovo.yeyuzhuan.task.cache.ImageLoader;
import com.valrovo.yeyuzhuan.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyselfActivity extends Activity implements View.OnClickListener {

	/**
	 * Five display strings in the order level, sign-in days, total earned, redeemed and
	 * redeemable; the worker thread fills them and handler message 1 reads them.
	 */
	private String[] result;
	private String account;

	private ImageView share;
	private TextView myself_main_textdengji,myself_main_textqiandao,myself_main_textgongzhuan,
	myself_main_textyidui,myself_main_textkedui,myself_main_imggeren,myself_main_imgrenwu,
	myself_main_imgduihuan,myself_main_imgyaoqing;
	
	private ImageView myslef_main_userimg;
	private Bitmap bitmap;
	

	private String url;//请求地址
	private String data;

	/**
	 * Keeps the spinner from being restarted more than once per resume cycle; onPause sets it back
	 * to false.
	 */
	private boolean first = false;
	/**
	 * The handler sets it to false once message 1 or 5 has been handled, and onPause sets it back
	 * to true.
	 */
	private boolean needload = true;// 为 true 时请求线程发出请求
	
	private ImageView myself_getloading_loadimg;
	
	/**
	 * Passed to Constants.export with each logged request address and response.
	 */
	private final boolean output = true;
	
	private Animation animation;
	
	private ImageLoader mImageLoader;
	/**
	 * Raw coin counts taken from the parsed JSON; JSONAnalysis divides them by 10000 for display.
	 */
	private double allcoins, yidui, kedui;
	private String imgurl;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myself);	
		
		SysApplication.getInstance().addActivity(this);    

		this.setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 强制竖屏

		SharedPreferences sp_loginname = getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		// Falls back to "" when no name was stored, and the value is appended to the request
		// unchanged.
		account = sp_loginname.getString("USER_NAME", "");
		
		mImageLoader = new ImageLoader(this);
		// Must run before onResume, because onResume uses share, myself_getloading_loadimg and
		// animation, which init assigns.
		init();
	}

	@Override
	protected void onResume() {
		// Going through the queue means the worker thread starts only after onResume has returned;
		// each resume starts a new thread, and needload inside it decides whether a request is
		// made.
		handler.sendMessageDelayed(handler.obtainMessage(0), 0);
		if (!first) {
			share.setVisibility(View.GONE);
			myself_getloading_loadimg.startAnimation(animation);
			first = true;
		}
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Created on the main thread without a Looper argument, so it runs there and may touch views.
	 * Codes: 0 start the fetch, 1 show data, 2 load the remote avatar, 4 show the default logo, 5
	 * report failure.
	 */
	Handler handler = new Handler() { 
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				VisitWebThresd thread = new VisitWebThresd();
				thread.start();
			}else if(msg.what == 1){
				myself_main_textdengji.setText(result[0]);
				myself_main_textqiandao.setText(result[1]);
				myself_main_textgongzhuan.setText(result[2]);
				myself_main_textyidui.setText(result[3]);
				myself_main_textkedui.setText(result[4]);
				
				myself_getloading_loadimg.clearAnimation();
		    	myself_getloading_loadimg.setVisibility(View.INVISIBLE);
		    	
		    	share.setVisibility(View.VISIBLE);
		    	
		    	// Both an empty address and the literal text "null" fall back to the bundled logo
		    	// through message 4.
		    	if (imgurl.equals("")) {
		    		Message message = new Message();
					message.what = 4;
					handler.sendMessage(message);
				}else if(imgurl.equals("null")){
		    		Message message = new Message();
					message.what = 4;
					handler.sendMessage(message);
				}else {
					Message message = new Message();
					message.what = 2;
					handler.sendMessage(message);
				}
				
				needload = false;
			}else if (msg.what == 2) {
				// Removes the placeholder background that init set, so it is not drawn behind the
				// loaded avatar.
				myslef_main_userimg.setBackgroundResource(0);
				mImageLoader.DisplayImage(imgurl, myslef_main_userimg,false);
			}else if(msg.what == 4){
				bitmap = Utils.readBitMap(MyselfActivity.this,
						R.drawable.myself_main_logo);
				myslef_main_userimg.setImageBitmap(bitmap);
			}else if(msg.what ==5){
				// Resets the spinner and share button the same way message 1 does, but leaves the
				// texts as they were.
				Toast.makeText(MyselfActivity.this, getResources().getString(R.string.nonettips), Toast.LENGTH_SHORT).show();
				myself_getloading_loadimg.clearAnimation();
				myself_getloading_loadimg.setVisibility(View.INVISIBLE);
				share.setVisibility(View.VISIBLE);
				needload = false;
			}
			super.handleMessage(msg);
		}
	};

	private void init() {
		
		myself_main_textdengji = (TextView) findViewById(R.id.myself_main_textdengji);
		myself_main_textqiandao = (TextView) findViewById(R.id.myself_main_textqiandao);
		myself_main_textgongzhuan = (TextView) findViewById(R.id.myself_main_textgongzhuan);
		myself_main_textyidui = (TextView) findViewById(R.id.myself_main_textyidui);
		myself_main_textkedui = (TextView) findViewById(R.id.myself_main_textkedui);
		
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.myself_main_bg);
		Bitmap bm = Utils.readBitMap(this, R.drawable.myself_main_bg);
        rl.setBackground(new BitmapDrawable(bm));
        
		myself_main_imggeren = (TextView) findViewById(R.id.myself_main_imggeren);
		bm = Utils.readBitMap(this, R.drawable.myself_gerenziliao);
        myself_main_imggeren.setBackground(new BitmapDrawable(bm));
        // These ids replace the layout ids, and onClick sends them as "number", so the order 0 to
        // 3 decides which page Myself_main is asked for.
        myself_main_imggeren.setId(0);
        myself_main_imggeren.setOnClickListener(this);
        
        myself_main_imgrenwu = (TextView) findViewById(R.id.myself_main_imgrenwu);
        bm = Utils.readBitMap(this, R.drawable.myself_renwujilu_bg);
        myself_main_imgrenwu.setBackground(new BitmapDrawable(bm));
        myself_main_imgrenwu.setId(1);
        myself_main_imgrenwu.setOnClickListener(this);
        
        myself_main_imgduihuan = (TextView) findViewById(R.id.myself_main_imgduihuan);
        bm = Utils.readBitMap(this, R.drawable.myself_duihuanjilu);
        myself_main_imgduihuan.setBackground(new BitmapDrawable(bm));
        myself_main_imgduihuan.setId(2);
        myself_main_imgduihuan.setOnClickListener(this);
        
        myself_main_imgyaoqing = (TextView) findViewById(R.id.myself_main_imgyaoqing);
        bm = Utils.readBitMap(this, R.drawable.myself_yaoqingjilu);
        myself_main_imgyaoqing.setBackground(new BitmapDrawable(bm));
        myself_main_imgyaoqing.setId(3);
        myself_main_imgyaoqing.setOnClickListener(this);
        

        myslef_main_userimg = (ImageView) findViewById(R.id.myself_main_userimg);
        // Placeholder avatar set as the background; message 2 clears it before loading the real
        // image.
        myslef_main_userimg.setBackgroundResource(R.drawable.myself_main_logo);

		
		myself_getloading_loadimg = (ImageView) findViewById(R.id.myself_getloading_loadimg);
    	myself_getloading_loadimg.setVisibility(View.VISIBLE);
		
    	//分享
    	
    	share = (ImageView) findViewById(R.id.share);
    	
    	share.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(MyselfActivity.this, Qiandao_share.class);
				intent.putExtra("which", "qiandao");
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left, R.anim.slide_left);
			}
		});
		
		// Stays hidden until message 1 or 5 arrives.
		share.setVisibility(View.INVISIBLE);
		
		
		animation = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
		// A linear interpolator keeps the rotation speed constant instead of easing in and out.
		animation.setInterpolator(new LinearInterpolator());
		
	}

	@Override
	public void onClick(View v) {
		// Only the four tiles use this listener; share has its own anonymous listener.
		Intent intent = new Intent(MyselfActivity.this, Myself_main.class);   
		Bundle bundle = new Bundle();
		bundle.putInt("number", v.getId());
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Switches the host tab back to index 0. False is returned for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MainActivity.mTabHost.setCurrentTab(0);
		}
		return false;
	}

	class VisitWebThresd extends Thread {
		public void run() {
			super.run();
			try {
				if (needload) {
					url = "http://api.moneytask.example/androidAPI.php?action=Main_myself_PersonInfo&username="
							+ account+Constants.genal(MyselfActivity.this);//请求地址
					// getURLResponse returns "" rather than null on failure, so the null check
					// below is only a guard.
					data = getURLResponse(url);
					Constants.export("个人中心——主界面——>接口："+url,output);
					Constants.export("个人中心——主界面——>数据："+data,output);
					if(data==null){
						data = "";
					}
					// cannext becomes true only after a body has been fully read; a failed read
					// leaves data as "", which JSONAnalysis cannot parse.
					if (cannext) {
						JSONAnalysis(data);
					}else {
						handler.sendEmptyMessage(5);
					}
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Reads the whole body line by line, adding "\n" after each line, including the last. It
	 * returns "" if anything throws, and the stream and connection are closed in finally on every
	 * path.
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
			is = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);

			BufferedReader bufferReader = new BufferedReader(isr);
			String inputLine = "";

			while ((inputLine = bufferReader.readLine()) != null) {
				resultData += (inputLine + "\n");
			}
			cannext = true;
		} catch (Exception e) {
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

	private boolean cannext = false;

	/**
	 * Expects a JSON array of objects, and each iteration overwrites the fields, so the last
	 * element wins. An empty array leaves result[0] null, and a missing key throws; both end in
	 * the catch, which posts message 5.
	 */
	protected void JSONAnalysis(final String string) {
		try {
			JSONArray arr = new JSONArray(string);
			result = new String[5];
			for (int i = 0; i < arr.length(); i++) {

				JSONObject temp = (JSONObject) arr.get(i);
				result[0] = temp.getString("level");//等级
				result[1] = temp.getString("days");//签到
				allcoins = temp.getDouble("allcoins");//共赚
				yidui = temp.getDouble("yidui");//已兑
				kedui = temp.getDouble("kedui");//可兑
				imgurl = temp.getString("userimg");
			}

			DecimalFormat df = new DecimalFormat("0.00");
			// Example: allcoins 123456 gives 12.3456, formatted with two decimals as "12.35" and
			// shown as "12.35万".
			double d1 = allcoins/10000;
			String db1 = df.format(d1);
			double d2 = yidui/10000;
			String db2 = df.format(d2);
			double d3 = kedui/10000;
			String db3 = df.format(d3);
			
			result[2] = db1+ "万";//共赚
			result[3] = db2+ "万";//已兑
			result[4] = db3+ "万";//可兑 
			
			// An empty level posts no message, so the spinner keeps running.
			if (!result[0].equals("")) {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(5);
		}
	}
	@Override
	protected void onPause() {
		// Lets the next onResume fetch again and restart the spinner.
		needload = true;
		first = false;
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
