/*
 * Lets the user edit a share text and post it to Tencent Weibo or Sina Weibo through ShareSDK.
 * onCreate builds the text from built-in defaults, overridden by non-empty saved preferences,
 * overridden in turn by intent extras when a share_url extra is given. It then picks the platform
 * from the "who" extra and registers a listener. The confirm button builds the share parameters
 * and calls share; the listener and the cancel and back paths all post codes 0, 1 or 2 to the
 * handler. The handler shows a toast, may record the outcome in preferences, and finishes.
 */
package com.valrovo.yeyuzhuan.home.qiandao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;

import java.util.HashMap;

/**腾讯微博/新浪微博分享*/
public class TencentweiboActivity extends Activity implements View.OnClickListener {
	private Button home_qiandao_tencentweibo_sure, home_qiandao_tencentweibo_cancle;
	private EditText home_qiandao_tencentweibo_edit;
	private Platform platform;
	/**
	 * A SinaWeibo.ShareParams is used for both platforms; its text and image are set only when
	 * confirm is pressed.
	 */
	private SinaWeibo.ShareParams sp;
	private SharedPreferences spdata,spbody;
	public String share_url;
	private LinearLayout home_qiandao_weibo_layout;
	/**
	 * Exactly "tencent" selects Tencent Weibo and any other value selects Sina Weibo; only type
	 * "ok" makes the handler record the outcome.
	 */
	private String who,type;//分享平台与分享类型
	public String sharetext_body = "下载业余赚，金币轻松赚，话费、Q币等等奖品轻松换！";// 分享文本内容
	public String sharetext_title = "业余赚-最炙手可热的赚钱平台";
	public String shareimg_url = "http://www.share-host.example/Public/admin/share/share.png";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_qiandao_tencentweibo);
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//强制为竖屏
		
		Intent intent=super.getIntent();
		who=intent.getStringExtra("who");
		type=intent.getStringExtra("type");
		home_qiandao_weibo_layout=(LinearLayout)findViewById(R.id.home_qiandao_weibo_layout);
		home_qiandao_tencentweibo_edit = (EditText) findViewById(R.id.home_qiandao_tencentweibo_edit);
		home_qiandao_tencentweibo_sure = (Button) findViewById(R.id.home_qiandao_tencentweibo_sure);
		// The ids are overwritten with 0 and 1 so onClick can switch on them; after this, the
		// layout ids no longer locate these buttons.
		home_qiandao_tencentweibo_sure.setId(0);
		home_qiandao_tencentweibo_sure.setOnClickListener(this);
		home_qiandao_tencentweibo_cancle = (Button) findViewById(R.id.home_qiandao_tencentweibo_cancle);
		home_qiandao_tencentweibo_cancle.setId(1);
		home_qiandao_tencentweibo_cancle.setOnClickListener(this);
		
		sp = new SinaWeibo.ShareParams();
		spdata = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// Defaults to an empty string when no promotion link has been saved.
		share_url = spdata.getString("tuiguangURL", "");
		spbody = getSharedPreferences("recommendtip", Context.MODE_PRIVATE);
		// Saved body and title replace the defaults only when non-empty.
		if (!spbody.getString("sharebody", "").equals(""))
			sharetext_body = spbody.getString("sharebody", "");
		if (!spbody.getString("sharetitle", "").equals(""))
			sharetext_title = spbody.getString("sharetitle", "");
		String extra_share_url= intent.getStringExtra("share_url");
		// 传入了分享链接时使用传入的分享内容
		if (extra_share_url!= null&&!extra_share_url.equals("")) {
			sharetext_title = intent.getStringExtra("sharetext_title");
			sharetext_body = intent.getStringExtra("sharetext_body");
			shareimg_url = intent.getStringExtra("shareimg_url");
			share_url = intent.getStringExtra("share_url");
		}
		
		// Body and link are joined with no separator; the user may edit the result before sharing.
		home_qiandao_tencentweibo_edit.setText(sharetext_body+share_url);
		
		if(who.equals("tencent")){
			platform=ShareSDK.getPlatform(TencentWeibo.NAME);
			home_qiandao_weibo_layout.setBackgroundResource(R.drawable.share_tengxun);
			home_qiandao_tencentweibo_sure.setBackgroundResource(R.drawable.share_tencent_button);
			home_qiandao_tencentweibo_cancle.setBackgroundResource(R.drawable.share_tencent_button);
		}else{
			platform=ShareSDK.getPlatform(SinaWeibo.NAME);
			home_qiandao_weibo_layout.setBackgroundResource(R.drawable.share_xinlang);
			home_qiandao_tencentweibo_sure.setBackgroundResource(R.drawable.share_sina_button);
			home_qiandao_tencentweibo_cancle.setBackgroundResource(R.drawable.share_sina_button);
		}
		
		// 分享结果回调
		platform.setPlatformActionListener(new PlatformActionListener() {

			@Override
			public void onError(Platform platform, int action, Throwable t) {
				handler.sendEmptyMessage(1);
			}

			@Override
			public void onCancel(Platform platform, int action) {
				handler.sendEmptyMessage(2);
			}

			@Override
			public void onComplete(Platform platform, int action,
					HashMap<String, Object> res) {
				handler.sendEmptyMessage(0);
			}
		});
		
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 0:
			// Reads the edit box at click time, so edits made by the user are what gets posted.
			sp.setText(home_qiandao_tencentweibo_edit.getText().toString());
			sp.setImageUrl(shareimg_url);
			platform.share(sp);
			break;
		case 1:
			// Cancel is handled the same as a platform cancellation: toast, optional "no" record,
			// finish.
			handler.sendEmptyMessage(2);break;
		default:break;
		}
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Toast.makeText(TencentweiboActivity.this, "分享成功",
						Toast.LENGTH_SHORT).show();
				// Success writes "ok" and cancel writes "no" under key "type", each only when type
				// is "ok"; an error writes nothing, so an earlier value stays.
				if(type!=null&&type.equals("ok")){
					SharedPreferences.Editor e=spbody.edit();
					e.putString("type", "ok");
					e.commit();
				}
				finish();
			} else if (msg.what == 1) {
				Toast.makeText(TencentweiboActivity.this, "分享失败，请重试",
						Toast.LENGTH_SHORT).show();
				finish();
			} else if (msg.what == 2) {
				Toast.makeText(TencentweiboActivity.this, "分享取消",
						Toast.LENGTH_SHORT).show();
				if(type!=null&&type.equals("ok")){
					SharedPreferences.Editor e=spbody.edit();
					e.putString("type", "no");
					e.commit();
				}
				finish();
			}
			super.handleMessage(msg);
		}
	};
	protected void onDestroy() {
		super.onDestroy();
		// Clears the backgrounds set in onCreate so the views no longer hold those drawables.
		home_qiandao_weibo_layout.setBackgroundResource(0);
		home_qiandao_tencentweibo_sure.setBackgroundResource(0);
		home_qiandao_tencentweibo_cancle.setBackgroundResource(0);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 返回键监听
			handler.sendEmptyMessage(2);
		}
		// Returns false for every key without calling super, so default back handling does not
		// run; back closes the activity only through the cancel message.
		return false;
	}

}
