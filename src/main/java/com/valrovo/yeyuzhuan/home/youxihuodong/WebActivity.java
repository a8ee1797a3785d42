/*
 * Shows an activity web page in a WebView, with a spinning loading image until the page ends,
 * after which the share icon appears. onCreate reads the share details from the Intent extras, and
 * init() uses them to set the title, wire the back and share controls, and load the page.
 * MyWebViewClient's load callbacks post messages to the handler, which runs on the main thread to
 * stop the spinner or show a no-network toast. A share click checks the "accesstask" preference
 * value. With "0" it opens NoAccessTaskActivity, and otherwise it passes the share extras on to
 * GainbeforeSHARE.
 */
package com.valrovo.yeyuzhuan.home.youxihuodong;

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
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebSettings.TextSize;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.Constants;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.home.qiandao.GainbeforeSHARE;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;

public class WebActivity extends Activity {
	private WebView webview;// 网页
	private LinearLayout backlayout;// 返回按钮
	private String share_id;// 分享id
	private String sharetext_title;// 分享标题
	private String sharetext_body;// 分享内容
	private String shareimg_url;// 分享图片地址
	private String share_url;// 分享网页地址
	private LinearLayout gameshare_sharetip_layout;
	private ImageView share;// 分享图标
	/**
	 * "0" means no share right. onCreate replaces it with the "accesstask" preference, and any
	 * other value lets a share click reach GainbeforeSHARE.
	 */
	private String canshare = "0";// 不可分享
	private TextView home_youxihuodong_toptext;// 标题
	private ImageView back;// 返回
	private ImageView home_youxihuodong_getloading_loadimg;// 加载标志
	private Animation animation;// 动画
	/**
	 * Set in onCreate and cleared in onDestroy, so it holds only the most recently created
	 * instance, or null once that one is destroyed.
	 */
	public static WebActivity webActivity;// 实例，用于其他类关闭

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_youxihuodong_webview);
		SysApplication.getInstance().addActivity(this);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		webActivity = this;
		Intent intent = super.getIntent();
		share_id = intent.getStringExtra("share_id");
		sharetext_title = intent.getStringExtra("sharetext_title");
		sharetext_body = intent.getStringExtra("sharetext_body");
		shareimg_url = intent.getStringExtra("shareimg_url");
		share_url = intent.getStringExtra("share_url");
		// Must run after the extras are read, because init() shows sharetext_title and loads
		// share_url.
		init();
		home_youxihuodong_getloading_loadimg = (ImageView) findViewById(R.id.home_youxihuodong_getloading_loadimg);
		animation = AnimationUtils.loadAnimation(WebActivity.this,// rotating
				R.anim.loading_rotate);
		animation.setInterpolator(new LinearInterpolator());
		// Stays hidden until handler message 0 reveals it, so sharing is offered only after the
		// page has finished or failed.
		share.setVisibility(View.GONE);
		// 开始有动画
		home_youxihuodong_getloading_loadimg.setVisibility(View.VISIBLE);
		home_youxihuodong_getloading_loadimg.startAnimation(animation);
		SharedPreferences preferences = getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		// Read once at creation; the click listeners check the field at click time, so a value
		// changed later in preferences is not seen while this page stays open.
		canshare = preferences.getString("accesstask", "0");// 获取任务权利以控制是否可以分享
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

	private void init() {
		backlayout = (LinearLayout) findViewById(R.id.backlayout);
		backlayout.setOnClickListener(new OnClickListener() {// 点击返回，关闭当前页面
					@Override
					public void onClick(View v) {
						WebActivity.this.finish();
					}
				});
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {// 点击返回，关闭当前页面
					@Override
					public void onClick(View v) {
						WebActivity.this.finish();
					}
				});
		share = (ImageView) findViewById(R.id.share);
		share.setOnClickListener(new OnClickListener() {// 点击分享按钮
					public void onClick(View v) {
						if (canshare.equals("0")) {// 判断是否有分享权利，如果没有转入未授权界面
							Intent intent = new Intent(WebActivity.this,
									NoAccessTaskActivity.class);
							startActivity(intent);
						} else {
							Intent intent = new Intent(WebActivity.this,
									GainbeforeSHARE.class);
							intent.putExtra("from", "gameshare");// 标识判断哪个界面用到分享权限
							intent.putExtra("share_id", share_id);// 下面放的内容为接下来界面要用到的东西
							intent.putExtra("sharetext_title", sharetext_title);
							intent.putExtra("sharetext_body", sharetext_body);
							intent.putExtra("shareimg_url", shareimg_url);
							intent.putExtra("share_url", share_url);
							startActivity(intent);
						}
					}
				});
		home_youxihuodong_toptext = (TextView) findViewById(R.id.home_youxihuodong_toptext);
		home_youxihuodong_toptext.setText(sharetext_title);
		home_youxihuodong_toptext.setSelected(true);
		webview = (WebView) findViewById(R.id.home_youxihuodong_webview);// 加载要显示的活动界面，放入web容器中显示
		webview.getSettings().setJavaScriptEnabled(true);
		// The appended part starts with "&", so share_url is expected to already carry a query
		// string.
		webview.loadUrl(share_url + "&type=yeyuzhuan"
				+ Constants.genal(WebActivity.this));
		webview.setWebViewClient(new MyWebViewClient());
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		// Only an exact 1080 px default display width gets the largest text; for example, 720 or
		// 1440 keeps the WebView default.
		if (width == 1080) {
			webview.getSettings().setTextSize(TextSize.LARGEST);
		}
		// The tip strip runs the same permission check and forwards the same extras as the share
		// icon.
		gameshare_sharetip_layout = (LinearLayout) findViewById(R.id.gameshare_sharetip_layout);
		gameshare_sharetip_layout.setOnClickListener(new OnClickListener() {// 点击分享按钮
					public void onClick(View v) {
						if (canshare.equals("0")) {// 判断是否有分享权利，如果没有转入未授权界面
							Intent intent = new Intent(WebActivity.this,
									NoAccessTaskActivity.class);
							startActivity(intent);
						} else {
							Intent intent = new Intent(WebActivity.this,
									GainbeforeSHARE.class);
							intent.putExtra("from", "gameshare");// 标识判断哪个界面用到分享权限
							intent.putExtra("share_id", share_id);// 下面放的内容为接下来界面要用到的东西
							intent.putExtra("sharetext_title", sharetext_title);
							intent.putExtra("sharetext_body", sharetext_body);
							intent.putExtra("shareimg_url", shareimg_url);
							intent.putExtra("share_url", share_url);
							startActivity(intent);
						}
					}
				});
	}

	public class MyWebViewClient extends WebViewClient {
		// 设置WebViewClient后，页面内的链接在本应用的WebView中打开，不调用系统浏览器

		public boolean shouldOverviewUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		public void onPageFinished(WebView view, String url) {
			// 网页加载结束时调用，在这里停止加载动画
			super.onPageFinished(view, url);
			// Message 0 stops the spinner and reveals the share icon on the main thread.
			handler.sendEmptyMessage(0);
		}

		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// 当网页装载出错时调用这个函数
			super.onReceivedError(view, errorCode, description, failingUrl);
			// On a load error the spinner is still stopped and the share icon shown (message 0),
			// then message 1 shows the no-network toast.
			handler.sendEmptyMessage(0);
			handler.sendEmptyMessage(1);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key first walks back through the WebView history and closes the page only
			// when no history is left.
			if (webview.canGoBack()) {// 点击回退返回上一次跳转界面
				webview.goBack();
			} else {
				finish();
			}
			return true;
		}
		return false;
	}

	/**
	 * Created as a field during construction on the main thread, so handleMessage runs on the UI
	 * thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {// 结束加载
				// The visibility check means repeated message 0s, for example an error followed by
				// a finish, do the hide-and-reveal only once.
				if (home_youxihuodong_getloading_loadimg.getVisibility() == View.VISIBLE) {
					home_youxihuodong_getloading_loadimg.clearAnimation();
					home_youxihuodong_getloading_loadimg
							.setVisibility(View.INVISIBLE);
					share.setVisibility(View.VISIBLE);// 分享可以显示
				}
			} else if (msg.what == 1) {// 无网提示
				Toast.makeText(WebActivity.this, getResources().getString(R.string.nonettips), Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);
		};
	};

	protected void onDestroy() {
		super.onDestroy();
		// Releases the static reference so other classes no longer reach this destroyed instance.
		webActivity = null;
	}
}
