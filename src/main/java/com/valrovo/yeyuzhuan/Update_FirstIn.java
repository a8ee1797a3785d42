/*
 * Shows an update prompt built from the tip, url, force and from extras of its starting intent,
 * and starts DownloadActivity with that url when the user confirms. In force mode the cancel
 * button reads 离开, and both it and the back key shut the application down through SysApplication;
 * otherwise they only close this screen. The static clicked flag blocks a second download launch
 * and is cleared in onDestroy only after downcompleted has been set.
 */
package com.valrovo.yeyuzhuan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;
import com.valrovo.yeyuzhuan.task.tuijian.myappinfo.DownloadActivity;

public class Update_FirstIn extends Activity implements View.OnClickListener {
	/**
	 * Holds the live instance from onCreate and is set back to null in onDestroy.
	 */
	public static Update_FirstIn updatefdialog;
	
	/**
	 * Static, so it outlasts this activity: once set, later prompts also skip the download launch
	 * until onDestroy resets it.
	 */
	public static boolean clicked = false;
	public static boolean downcompleted = false;
	
	private String updateTIP;
	private String updateURL;
	private TextView more_shengji_tip;
	private Button more_shengji_btnsure;
	private Button more_shengji_btncancle;
	private String force;
	private boolean installed = false;
	private boolean close = false;
	
	private String from;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_update_first_in);
		SysApplication.getInstance().addActivity(this);
		//固定竖屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		updatefdialog = this;
		
		Intent it = super.getIntent();
		updateTIP = it.getStringExtra("tip");
		updateURL = it.getStringExtra("url");
		force = it.getStringExtra("force");
		from = it.getStringExtra("from");
		
		// Touches outside the dialog-styled window do not close it; only the two buttons or the
		// back key do.
		setFinishOnTouchOutside(false);
		init();
		
		// force is compared by calling equals on it directly, so the intent must carry it; any
		// value other than "force" leaves close false.
		if(force.equals("force")){
			close = true;
			more_shengji_btncancle.setText("离开");
			if(from != null){
				System.err.println(from+"");
				
				if(from.equals("flaglimit")){
					more_shengji_btnsure.setText(getResources().getString(R.string.logindownload));
				}
			}
		}
		
	}
	
	private void init(){
		more_shengji_tip = (TextView) findViewById(R.id.shengji_tip);
		more_shengji_tip.setText(updateTIP);
		
		more_shengji_btnsure = (Button) findViewById(R.id.shengji_btnsure);
		more_shengji_btnsure.setOnClickListener(this);
		// Ids 0 and 1 replace the layout ids so that onClick can switch on them.
		more_shengji_btnsure.setId(0);
		
		more_shengji_btncancle = (Button) findViewById(R.id.shengji_btncancle);
		more_shengji_btncancle.setOnClickListener(this);
		more_shengji_btncancle.setId(1);
	}
	
	public String getVersion() {
		String versionName;
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			versionName = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			// Falls back to "1.0.0" when the package info lookup throws.
			versionName = "1.0.0";
		}
		
		return versionName;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 0:
			//更新
			if(!clicked){
				Intent ud = new Intent(Update_FirstIn.this,DownloadActivity.class);
				ud.putExtra("downloadurl", updateURL);
				ud.putExtra("apkname", getResources().getString(R.string.app_name)); 
				startActivity(ud);  
				clicked = true;
			}
			break;

		case 1:
			//取消
			if(close){
				SysApplication.getInstance().exit();
			}else{
				finish();
			}
			
			break;
		}
		
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        if(downcompleted){
        }
        MobclickAgent.onResume(this);
    }
    
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    @Override
    protected void onDestroy() {
    	updatefdialog = null;
    	// Both flags are reset only after a completed download; otherwise clicked stays true for
    	// the next prompt.
    	if(downcompleted){
			downcompleted = false;
			clicked = false;
		}
        super.onDestroy();  
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if(close){
				SysApplication.getInstance().exit();
			}else{
				finish();
			}
			break;
		}
		// Returns false, so the key is reported as unhandled even after finish or exit.
		return false;
    }
}
