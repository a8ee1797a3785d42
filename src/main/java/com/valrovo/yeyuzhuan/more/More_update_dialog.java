/*
 * Shows an update prompt: while a loading image spins, a worker thread asks the server about the
 * installed version name, parses the JSON reply into four string fields and hands control back to
 * the UI thread through numbered handler messages. Message 0 starts the worker, 1 fills the tip
 * text and chooses 3 (no update, a single close button), 4 (forced update) or 5 (optional update),
 * and 6 reports a network or parse failure and closes the page. The confirm button opens
 * DownloadActivity with the download address, guarded by the static clicked flag that every
 * instance shares. In a forced update the close flag makes both the cancel button and Back exit
 * the whole app through SysApplication instead of closing only this page.
 */
package com.valrovo.yeyuzhuan.more;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.Constants;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;
import com.valrovo.yeyuzhuan.task.tuijian.myappinfo.DownloadActivity;
import com.valrovo.yeyuzhuan.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.json.JSONTokener;

public class More_update_dialog extends Activity implements View.OnClickListener{
	//升级软件提示用后台
	private Animation animation;
	private LinearLayout more_update_tiplayout,more_shengji_btnlayout;
	private ImageView more_update_getloading_loadimg;
	/**
	 * Static, so it outlives this page: once a download has started, later instances will not
	 * start another until onDestroy clears it, which it does only when downcompleted is true.
	 */
	public static boolean clicked = false;
	private TextView more_shengji_tip;//提示信息，是否升级
	private Button more_shengji_btnsure,more_shengji_btncancle;
	/**
	 * Static flag read by onDestroy; when true, onDestroy clears both it and clicked so that a new
	 * download can be started.
	 */
	public static boolean downcompleted = false;
	private boolean installed = false;//标记是否已经安装过
	private String data , url;
	/**
	 * Set only by message 4; when true, the cancel button and the Back key exit the whole app
	 * instead of only this page.
	 */
	private boolean close = false;
	private final boolean output = true;
	/**
	 * Becomes true only after a response body has been read to the end; the worker parses the
	 * reply only when it is set.
	 */
	private boolean cannext = false;
	private String updateFORCE;//是否强制升级
	private String updateCHECK;//是否启动更新模块
	private String updateURL;//下载地址
	private String updateTIP;//提示内容
	/**
	 * Makes the request start on the first window focus only; focus may be gained again after a
	 * dialog or another activity, and that must not send a second request.
	 */
	private boolean visited = false;
	/**
	 * Created while the activity is built on the main thread, so handleMessage runs on the UI
	 * thread; the worker thread reaches the views only by sending messages here.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what==0){//发起网络请求
				new Thread(runnable).start();
			}else if(msg.what ==1){
				Message message = new Message();
				// Example: updatecheck "1" with force "0" gives 5, updatecheck "1" with force "1"
				// gives 4, and any other updatecheck value gives 3.
				if(updateCHECK.equals("1")){
					if(updateFORCE.equals("1")){
						message.what=4;//强制升级
					}else{
						message.what=5;//非强制升级
					}
				}else{
					message.what = 3;
				}
				if(updateURL.equals("0")){
				}
				//设置提示内容
				if(updateTIP.equals("0")){
					
					// A tips value of "0" is replaced by the localized no-update text.
					more_shengji_tip.setText(getResources().getString(R.string.more_update_not));
				}else{
					more_shengji_tip.setText(updateTIP);
				}
				more_update_getloading_loadimg.clearAnimation();
				more_update_getloading_loadimg.setVisibility(View.GONE);
				more_update_tiplayout.setVisibility(View.VISIBLE);
				// The outcome message is queued behind the current one, so the tip layout is
				// visible before its buttons are changed.
				handler.sendMessage(message);
			}else if(msg.what==2){
				more_shengji_btnsure.setText("安装");
			}else if(msg.what==3){
				// No update: the confirm and cancel buttons are removed and a single button that
				// only closes the page is added.
				more_shengji_tip.setGravity(Gravity.CENTER);
				more_shengji_btnlayout.removeAllViews();
				Button button = new Button(More_update_dialog.this);
				button.setWidth(dip2px(70));
				button.setHeight(dip2px(43));
				button.setBackgroundColor(getResources().getColor(R.color.hui));
				button.setText("确  定");
				button.setTextColor(getResources().getColor(R.color.baise));
				button.setOnClickListener(new View.OnClickListener() {//修改按钮
					@Override
					public void onClick(View v) {
						finish();//关闭页面
					}
				});
				// These params are set on the button container, not on the new button, so that the
				// container is centred in its parent.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.gravity = Gravity.CENTER;
				more_shengji_btnlayout.addView(button);
				more_shengji_btnlayout.setLayoutParams(layoutParams);
			}else if(msg.what==4){//强制升级
				close = true;
				more_shengji_btnsure.setVisibility(View.VISIBLE);
				more_shengji_btncancle.setVisibility(View.VISIBLE);
				more_shengji_btncancle.setText("离开");
			}else if(msg.what==5){//非强制升级
				more_shengji_btnsure.setVisibility(View.VISIBLE);
				more_shengji_btncancle.setVisibility(View.VISIBLE);
			}else if(msg.what==6){//无网络
				Toast.makeText(More_update_dialog.this, getResources().getString(R.string.nonettips), Toast.LENGTH_SHORT).show();
				finish();
			}
			super.handleMessage(msg);
		}
	};
/**
 * Rounds dp to whole pixels by adding 0.5 before truncating: at density 1.5, 70dp gives 105 + 0.5
 * = 105.5 and so 105, and 43dp gives 64.5 + 0.5 = 65.
 */
public int dip2px(float dpValue) {
	final float scale = getResources().getDisplayMetrics().density;
	return (int) (dpValue * scale + 0.5f);
}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_update_dialog);
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Keeps a touch outside the window from closing the prompt, so the user must answer
		// through the buttons or Back.
		this.setFinishOnTouchOutside(false);
		init();
		animation = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
		animation.setInterpolator(new LinearInterpolator());
		// init must have run before this, because the loading image is looked up there.
		more_update_getloading_loadimg.setVisibility(View.VISIBLE);
		more_update_getloading_loadimg.startAnimation(animation);
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			// The request is started here rather than in onCreate, so the window with the spinner
			// is shown before any network work begins.
			if(!visited){
				Message message = new Message();
				message.what = 0;
				handler.sendMessage(message);
				visited = true;
			}
		}
	}
	/**
	 * 控件的初始化
	 */
	private void init() {
		more_update_tiplayout = (LinearLayout)this.findViewById(R.id.more_update_tiplayout);
		more_shengji_btnlayout = (LinearLayout)this.findViewById(R.id.more_shengji_btnlayout);
		more_update_getloading_loadimg = (ImageView)this.findViewById(R.id.more_update_getloading_loadimg);
		Bitmap bm=Utils.readBitMap(this, R.drawable.task_tuijian_loadimg);    
	    BitmapDrawable bd= new BitmapDrawable(bm);     
	    more_update_getloading_loadimg.setBackground(bd);
	    more_shengji_tip = (TextView)this.findViewById(R.id.more_shengji_tip);
		more_shengji_btnsure = (Button)this.findViewById(R.id.more_shengji_btnsure);
		more_shengji_btnsure.setOnClickListener(this);
		// The ids are replaced with 0 and 1 so that onClick can tell the two buttons apart with a
		// plain switch; the fields keep the references, since findViewById with the layout ids
		// will no longer find them.
		more_shengji_btnsure.setId(0);
		more_shengji_btncancle = (Button)this.findViewById(R.id.more_shengji_btncancle);
		more_shengji_btncancle.setOnClickListener(this);
		more_shengji_btncancle.setId(1);
	}
	/**
	 * 获取版本号
	 */
	public String getVersion() {
		// Returned when the package lookup throws, so the request always carries some version.
		String versionName = "1.0.0";
		try {
			// ---get the package info---  
            PackageManager pm = this.getPackageManager();  
            PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);  
            versionName = pi.versionName; 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}
	/**
	 * 发送请求
	 * @param uri 请求地址
	 * @return 响应内容
	 */
	private String getURLResponse(String uri) {
        HttpURLConnection conn = null; 
        InputStream is = null;
        String resultData = ""; 
        try {
            URL url = new URL(uri);
            conn = (HttpURLConnection)url.openConnection(); 
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(true);
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            // A non-success status makes getInputStream throw, which lands in the catch below as a
            // network failure.
            int code = conn.getResponseCode();
            Constants.export(code+"",output);
            // 接收数据 
            is = conn.getInputStream(); 
            InputStreamReader isr = new InputStreamReader(is); 
            @SuppressWarnings("resource")
			BufferedReader bufferReader = new BufferedReader(isr); 
            String inputLine  = "";
            while((inputLine = bufferReader.readLine()) != null)
            {
                // Each line is appended with a trailing newline, so an empty body gives "" and a
                // one-line body gives that line plus "\n".
                resultData += inputLine + "\n";
            }
            cannext = true;
        } catch (Exception e) {
        	e.printStackTrace();
        	// On any failure the UI thread shows the no-network toast and closes the page, cannext
        	// stays unset and the method returns whatever was read so far, often "".
        	handler.sendEmptyMessage(6);
        } finally {
            try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
            if (conn != null) {
                conn.disconnect();
            }
        }
       // Stream and connection are released in finally on both success and failure before the text
       // is returned.
       return resultData;
    }
    /**
     * 网络请求
     */
    Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				// The query carries the installed version name and then whatever Constants.genal
				// appends for this activity.
				url = "http://api.example/androidAPI.php?action=ApkUpdate&version="+getVersion()+Constants.genal(More_update_dialog.this);;
				data = getURLResponse(url);
				Constants.export("更多——软件升级——>接口："+url, output);
				Constants.export("更多——软件升级——>数据："+data, output);
				if(data==null){
					data ="";
				}
				// When the request failed, message 6 has already been sent and parsing is skipped.
				if(cannext){//正常情况
					/**
					 * 解析数据
					 */
					JSONAnalysis(data);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};   
	/**
	 * JSON数据的解析
	 */
	protected void JSONAnalysis(String string) {
		try {
			JSONTokener jsonParser = new JSONTokener(string);
			// The reply must be a JSON object; an array or non-JSON text throws here and is
			// reported as message 6.
			JSONObject json = (JSONObject) jsonParser.nextValue();
			// getString throws when a key is missing, so all four keys (force, updatecheck, URL,
			// tips) are required; a missing one ends in message 6.
			updateFORCE = json.getString("force");//是否强制升级（0为否）
			updateCHECK = json.getString("updatecheck");//是否启动更新模块
			updateURL = json.getString("URL");//下载地址
			updateTIP = json.getString("tips");//提示内容
			// Either branch posts message 1; the choice among outcomes 3, 4 and 5 is made in the
			// handler.
			if(updateCHECK.equals("")||updateCHECK.equals("null")||updateCHECK.equals("0")){//应该不强制升级(可略过)
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}else{
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(6);
		}
		
	}
	//按钮监听事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 0:
			// Because clicked is static, a second tap, or a tap on another instance of this page,
			// starts no second download while it is true.
			if(!clicked){
				/**
				 * 下载
				 */
				Intent intent = new Intent(this, DownloadActivity.class);
				// DownloadActivity receives the address from the reply and the app name under the
				// keys downloadurl and apkname.
				intent.putExtra("downloadurl", updateURL);
				intent.putExtra("apkname", getResources().getString(R.string.app_name));
				startActivity(intent);
				clicked = true;
			}
			break;
		case 1:
			if(close){//强制升级时“离开”同返回键，退出应用
				SysApplication.getInstance().exit();
			}else{
				finish();
			}
			break;
		default:
			break;
		}
	}
	/**
	 * 截取url，获取名字
	 * @param string
	 * @return
	 */
	private String getFilePath(String string) {
		return string.substring(string.lastIndexOf("/"), string.length());
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if(downcompleted){
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onDestroy() {
		// Both flags are reset only after a finished download, so leaving during a download still
		// blocks a new one.
		if(downcompleted){
			downcompleted = false;
			clicked = false;
		}
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back follows the same rule as the cancel button: in a forced update it quits the app,
		// otherwise it closes this page.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(close){//意味着强制性升级
				SysApplication.getInstance().exit();
			}else{
				finish();
			}
		}
		return false;
	}
}
