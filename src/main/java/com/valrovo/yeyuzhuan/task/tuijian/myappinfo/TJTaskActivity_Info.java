/*
 * Shows the detail screen of one recommended app task and takes the user through downloading,
 * installing and opening that app, then rewards the use once it has lasted long enough. On first
 * window focus a background thread fetches the task JSON. The parse methods fill fields and post
 * numbered messages to updatehandler, which on the main thread builds the step list, loads
 * screenshots, sets the button state through handler and looks for files that mark the app as
 * already present. openApk stores a launch time in the tasknote preferences and starts
 * checkupservice. onResume later compares the elapsed seconds with tasktime and, on success,
 * finishtaskhandler saves the reward URL and starts GainAfterOnback.
 */
package com.valrovo.yeyuzhuan.task.tuijian.myappinfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.Constants;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.dialog.RecommendTip;
import com.valrovo.yeyuzhuan.home.answer.QandAActivity;
import com.valrovo.yeyuzhuan.home.qiandao.Qiandao_share;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;
import com.valrovo.yeyuzhuan.service.GainAfterOnback;
import com.valrovo.yeyuzhuan.task.cache.ImageLoader;
import com.valrovo.yeyuzhuan.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TJTaskActivity_Info extends Activity {

	/**
	 * Passed to every Constants.export call in this class and fixed at true.
	 */
	private final boolean output = true;
	// 初始化参数
	public static TJTaskActivity_Info tuijiantask;
	private ImageView back, share;
	private LinearLayout backlayout;
	private TextView app_name, app_size, app_promt;
	/**
	 * haspackage, canshare and tellhadresult start as non-null strings, so the equals checks on
	 * them work before the server reply arrives.
	 */
	private String account, name, size, promt, iconurl, data, url, packagename,
			haspackage = "", canshare = "0", tellhadresult = "";
	String picsjson;
	/**
	 * Parallel arrays filled by JSONAnalysis2: index n holds the intro text of step n and its coin
	 * text with a "+" prefix.
	 */
	private String[] taskdetail, taskdetailcoin;
	/**
	 * Set from the isfromanswer extra. When true, message 3 shows the answer dialog and a finished
	 * task is recorded in the Answer preferences.
	 */
	private boolean fromanswer = false;
	private LinearLayout app_pics;
	private LayoutParams app_pics_layoutParams;
	/**
	 * Static, so the value outlives this instance. When it is true and the install prompt has not
	 * run yet, onResume calls afterdownload. onDestroy resets it.
	 */
	static boolean downcompleted = false;
	private LinearLayout download_layout;
	// 提示用户点击判断
	static boolean clicked = false;
 
	/**
	 * One entry per task step, built in init1 and handed to App_Info_layouat to draw the step
	 * progress.
	 */
	public ArrayList<MyRequireAndCoins> Require_and_Coins;
	private TextView download;
	public LinearLayout app_info_detail_layout, app_require_layout;
	/**
	 * Spinning loading image started in init0. Message 2 hides it when the screenshots arrive, and
	 * message 6 hides it on a network failure.
	 */
	private ImageView task_tuijianrenwu_App_details_getloading_loadimg;
	// 保存在SharedPreferences
	private SharedPreferences tasksp;
	/**
	 * userInfo preferences: they hold the APPNAME+name package names and the accesstask and
	 * updatemytask flags. tasksp (tasknote) holds the pkgfirsttime+package launch times.
	 */
	private SharedPreferences sp;
	private String dlurl, task, downurl, common, packageName,
			activityName = "", Ntips, Ytips;
	// 加载图片
	private ImageLoader mImageLoader;
	private ImageView app_logo;
	private Animation animation;
	/**
	 * Both are set in onResume. holdtime is the number of whole seconds between the stored launch
	 * time and the return to this screen.
	 */
	private long outtime, holdtime;
	/**
	 * show holds back further notices until openApk clears it. in is true from the launch in
	 * openApk until onResume has judged that run. visited limits the detail fetch to the first
	 * window focus.
	 */
	private boolean show = false, timeok = false, in = false, installed = false,
			had = false, visited = false;
	// 任务时间
	private int tasktime, taskid, taskstep, softid;
	private PackageManager pmanager;
	// 拿对应apk地址
	private File apkfile;
	// 检查之前已经安装的应用集合
	private String[] hasfilename;
	/**
	 * hadtip is the prompt shown when a marker file from task_app_install_paths exists.
	 * taskfinishresult and taskfinishurl are set in onResume and read by finishtaskhandler.
	 */
	private String hadtip = "", taskfinishresult = "", taskfinishurl = "";
	/**
	 * Left at its default of 0 in this class, so each notification from this screen reuses one id
	 * and replaces the one before.
	 */
	private int NOTIFY_ID;
	/**
	 * Holds exactly five screenshot URLs, built by JSONAnalysis1.
	 */
	String picurls[];
	/**
	 * Each step's raw "task" string from task_app_detail. JSONAnalysis2 parses each entry as its
	 * own JSON array.
	 */
	public String tasknext[] = null;
	/**
	 * Launch time written under pkgfirsttime+packageName when openApk starts the app.
	 */
	private long intime;
	// 下载状态变量
	private int down = 0;

	/**
	 * Button states, used both as handler message codes and as values of down. No branch of the
	 * click listener in init1 matches state_cancle, so in that state clicks do nothing.
	 */
	private final int state_download = 0, state_install = 1, state_open = 2,
			state_cancle = 3;
	/**
	 * Kept as the server's string and sent unchanged to checkupservice and in the AddCoin URL.
	 */
	private String taskcoin;

	// 时时更新的handler
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Each branch sets the label and down together, so the click listener acts on the state
		// the user sees. Senders are message 3 and 4 of updatehandler, the package-added receiver,
		// afterdownload and tellhadJsonAnalysis.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case state_download:
				download.setText(getResources().getString(
						R.string.task_tuijianrenwu_detail_download));
				down = state_download;

				break;
			case state_install:
				download.setText(getResources().getString(
						R.string.task_tuijianrenwu_detail_install));
				down = state_install;
				break;
			case state_open:
				down = state_open;
				download.setText(getResources().getString(
						R.string.task_tuijianrenwu_detail_open));
				break;
			case state_cancle:
				down = state_cancle;
				// Only this case changes the background colour. Later states change the label but
				// leave the grey background in place.
				down_layout.setBackgroundColor(getResources().getColor(
						R.color.hui));
				download.setText(getResources().getString(
						R.string.task_tuijianrenwu_detail_download));
				break;
			default:
				break;
			}
		}
	};

	// 文字提示
	private void notifyshow(String content, int iconid) {
		// 创建一个NotificationManager的引用
		NotificationManager mNotifyManager;
		// 定义Notification的各种属性
		mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The title and ticker texts are fixed here, and only the body text and icon vary per
		// call.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(iconid).setContentTitle("业余赚温馨提醒您")
				.setContentText(content);

		// 设置通知显示的参数
		mBuilder.setTicker("业余赚温馨提示");

		Notification notification = mBuilder.getNotification();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotifyManager.notify(NOTIFY_ID, notification);
		// Setting show stops onResume and finishtaskhandler from repeating a notice until openApk
		// resets it for the next run.
		show = true;
	}

	/**
	 * Shows a long, centred toast with the icon placed ahead of the text. It adds an ImageView at
	 * index 0 of the toast's default view, which the cast requires to be a LinearLayout.
	 */
	private void toastshow(String content, int iconid) {
		Toast toast = Toast.makeText(getApplicationContext(), content,
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		LinearLayout toastView = (LinearLayout) toast.getView();
		ImageView iconView = new ImageView(getApplicationContext());
		iconView.setImageResource(iconid);
		toastView.addView(iconView, 0);
		toast.show();
	}

	// 任务详情UI更新
	@SuppressLint("HandlerLeak")
	Handler updatehandler = new Handler() {

		// Main-thread step machine for loading the details. Code 0 starts the fetch, 2 draws the
		// screenshots (posted by JSONAnalysis1), 1 builds the step list (posted by JSONAnalysis2)
		// and then queues 3, which sets the button and the dialog. Code 4 checks the marker files,
		// 5 reports them to the server and 6 reports a network failure.
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// The request runs off the main thread, and its results come back as further
				// messages to this handler.
				new Thread(Inforunnable).start();
			} else if (msg.what == 1) {
				init1(promt, taskdetail, taskdetailcoin);
				// Queued after init1 so that the button state set by message 3 overrides the
				// download label init1 writes.
				updatehandler.sendMessageDelayed(updatehandler.obtainMessage(3),0);
			} else if (msg.what == 2) {
				// Removes the scaled placeholder image that init0 added.
				app_pics.removeAllViews();
				// One ImageView per URL, each handed to ImageLoader to fill and added with the
				// margins set up in onCreate.
				for (int i = 0; i < picurls.length; i++) {
					ImageView view = new ImageView(TJTaskActivity_Info.this);
					mImageLoader.DisplayImage(picurls[i], view, false);
					app_pics.addView(view, app_pics_layoutParams);
				}
				if (task_tuijianrenwu_App_details_getloading_loadimg
						.getVisibility() == View.VISIBLE) {
					task_tuijianrenwu_App_details_getloading_loadimg
							.clearAnimation();
					task_tuijianrenwu_App_details_getloading_loadimg
							.setVisibility(View.INVISIBLE);
					share.setVisibility(View.VISIBLE);
				}
				// haspackage is the raw task_app_install_paths text, and a server value of "null"
				// counts as no paths.
				if (!haspackage.equals("") && !haspackage.equals("null")) {
					JSONAnalysis3(haspackage);
				}

			} else if (msg.what == 3) {
				dlurl = "http://" + downurl;
				apkfile = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/yeyuzhuan/download/"
						+ getFilePath(dlurl));
				// A saved package name means installApk already ran for this app name, and it
				// decides between open, install and download. With no saved name the button keeps
				// the download state that init1 set.
				packagename = sp.getString("APPNAME" + name, "");
				if (!packagename.equals("")) {
					if (isAvilible(TJTaskActivity_Info.this, packagename)) {
						Message message = handler.obtainMessage();
						message.what = state_open;
						handler.sendMessage(message);
					} else {
						if (apkfile.exists()) {
							Message message = handler.obtainMessage();
							message.what = state_install;
							handler.sendMessage(message);
						} else {
							// The saved package is neither installed nor present as a file. The
							// state goes back to downloading, and clicked is cleared so the button
							// can start a new download.
							down = state_download;
							clicked = false;
						}
					}
				}
				// Only when the screen was opened from the answer screen: a non-cancelable dialog
				// offers to continue the task or to go back.
				if (fromanswer) {
					final AlertDialog dialog = new AlertDialog.Builder(
							tuijiantask).create();
					dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							// Back without repeat dismisses the dialog. Returning false leaves the
							// key event to default handling as well.
							if (keyCode == KeyEvent.KEYCODE_BACK
									&& event.getRepeatCount() == 0) {
								dialog.dismiss();

							}
							return false;
						}
					});
					dialog.setCancelable(false);
					dialog.show();
					dialog.setContentView(R.layout.dialog_qiangda);
					TextView home_answer_dialog_tips = (TextView) dialog
							.findViewById(R.id.home_answer_dialog_tips);
					TextView home_datiqiangqian_nextbutton = (TextView) dialog
							.findViewById(R.id.home_datiqiangqian_nextbutton);
					home_datiqiangqian_nextbutton.setText(getResources()
							.getString(R.string.confirm));
					home_datiqiangqian_nextbutton
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
					// 点击返回答题界面
					TextView home_datiqiangqian_backbutton = (TextView) dialog
							.findViewById(R.id.home_datiqiangqian_backbutton);
					home_datiqiangqian_backbutton.setText(getResources()
							.getString(R.string.task_tuijianrenwu_downloadcancel));
					home_datiqiangqian_backbutton
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Cancel returns RESULT_OK with order=finish to the calling
									// screen and closes this one.
									dialog.dismiss();
									// 用setResult传送信息回当初的activity
									Intent intent = new Intent(
											TJTaskActivity_Info.tuijiantask,
											QandAActivity.class);
									intent.putExtra("order", "finish");
									TJTaskActivity_Info.this.setResult(
											RESULT_OK, intent);
									TJTaskActivity_Info.this.finish();
								}

							});
					SpannableString tiptext = new SpannableString(getResources()
							.getString(R.string.home_datiqiangqian_tasktip));
					// The span ranges 0–18 and 19–39 need the home_datiqiangqian_tasktip string to
					// be at least 39 characters long, or setSpan throws.
					tiptext.setSpan(
							new ForegroundColorSpan(getResources().getColor(
									R.color.fencheng)), 19, 39,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					WindowManager manager = (WindowManager) tuijiantask
							.getSystemService(Context.WINDOW_SERVICE);
					Display display = manager.getDefaultDisplay();
					int width = display.getWidth();
					// Sizes by screen width in pixels: 480–719 gets 28/18, 720–1080 gets 38/22,
					// above 1080 gets 60/38, and below 480 no size spans are set. A width of
					// exactly 1080 takes the middle branch because that branch is tested first.
					if (width >= 480 && width < 720) {
						tiptext.setSpan(new AbsoluteSizeSpan(28), 0, 18,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						tiptext.setSpan(new AbsoluteSizeSpan(18), 19, 39,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else if (width >= 720 && width <= 1080) {
						tiptext.setSpan(new AbsoluteSizeSpan(38), 0, 18,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						tiptext.setSpan(new AbsoluteSizeSpan(22), 19, 39,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else if (width >= 1080) {
						tiptext.setSpan(new AbsoluteSizeSpan(60), 0, 18,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						tiptext.setSpan(new AbsoluteSizeSpan(38), 19, 39,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					home_answer_dialog_tips.setText(tiptext);
					home_answer_dialog_tips.setGravity(Gravity.CENTER);

				}

			} else if (msg.what == 4) {
				// Each dir is taken relative to external storage. Every existing one greys the
				// button, opens the hadtip prompt and sends a server report, so two existing paths
				// give two prompts and two reports.
				for (int i = 0; i < hasfilename.length; i++) {
					File file = new File(Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ hasfilename[i]);
					if (file.exists()) {
						had = true;
					} else {
						had = false;
					}
					if (had) {
						Message message = handler.obtainMessage();
						message.what = state_cancle;
						handler.sendMessage(message);
						String buttondetail2[] = { "一键接受", "取消" }; // 按钮
						// RecommendTip receives a title, the detail text, the button count and the
						// button labels in the buttondetail extra.
						Intent tips = new Intent(TJTaskActivity_Info.this,
								RecommendTip.class);
						tips.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						tips.putExtra("title", "提示");
						tips.putExtra("detail", hadtip);
						tips.putExtra("buttonnum", 2);
						Bundle buttondetails2 = new Bundle();
						buttondetails2.putStringArray("buttondetail",
								buttondetail2);
						tips.putExtras(buttondetails2);
						startActivity(tips);
						updatehandler.sendEmptyMessage(5);
					}
				}
			} else if (msg.what == 5) {
				// tellhadrunnable may post 5 again, so this branch keeps sending the report until
				// the server returns a submit value.
				new Thread(tellhadrunnable).start();
			} else if(msg.what==6){
				// Posted by getURLResponse on any request failure and by tellhadJsonAnalysis on an
				// unreadable reply. It stops the spinner so the screen does not stay in its
				// loading look.
				Toast.makeText(TJTaskActivity_Info.this, getResources().getString(R.string.nonettips), Toast.LENGTH_SHORT).show();
				task_tuijianrenwu_App_details_getloading_loadimg.clearAnimation();
				task_tuijianrenwu_App_details_getloading_loadimg.setVisibility(View.INVISIBLE);
			}
			super.handleMessage(msg);
		}

	};

	// 开始任务检测
	@SuppressLint("HandlerLeak")
	Handler finishtaskhandler = new Handler() {
		// Runs on the main thread once onResume has judged a run successful. Code 0 does nothing.
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {

			} else if (msg.what == 1) {
				// Set to "true" only in onResume, right before message 1 is posted.
				if (taskfinishresult.equals("true")) {
					// 矫正参数
					canshare = "1";// 完成任务即有分享权利
					SharedPreferences.Editor editor = sp.edit();
					// Storing accesstask=1 in userInfo records that the user may now share, since
					// a task was finished.
					editor.putString("accesstask", canshare);
					editor.commit();
					// The AddCoin URL is saved through SaveToGainlate, and GainAfterOnback is
					// started. A failed save is only logged, and the service is started anyway.
					SaveToGainlate savedata = new SaveToGainlate();
					try {
						savedata.CreateText(tuijiantask, taskfinishurl);
					} catch (Exception e) {
						e.printStackTrace();
					}
					Intent intent = new Intent(TJTaskActivity_Info.this,
							GainAfterOnback.class);
					tuijiantask.startService(intent);
					// Tells the answer screen, through Answer/Task_COMPLETE, that the task it sent
					// the user to is done.
					if (fromanswer) {
						SharedPreferences qiangdasp = tuijiantask
								.getSharedPreferences("Answer",
										MODE_PRIVATE);
						SharedPreferences.Editor editor0 = qiangdasp.edit();
						editor0.putBoolean("Task_COMPLETE", true);
						editor0.commit();
					}
					// With an empty activityName the stock success text is shown. Otherwise Ytips
					// is shown, unless it is empty or "null". A null activityName, or a non-empty
					// one with null Ytips, shows nothing.
					if (!show) {
						if (null != activityName) {
							if (activityName.equals("")) {
								notifyshow(
										getResources()
												.getString(
														R.string.task_tuijianrenwu_task_notification1),
										R.drawable.task_tuijian_finishok);
								toastshow(
										getResources()
												.getString(
														R.string.task_tuijianrenwu_task_notification1),
										R.drawable.task_tuijian_finishok);
							} else if (Ytips != null) {
								if(!Ytips.equals("")&&!Ytips.equals("null")){
								notifyshow(Ytips,
										R.drawable.task_tuijian_finishok);
								toastshow(Ytips,
										R.drawable.task_tuijian_finishok);
							}else{
								notifyshow(
										getResources()
												.getString(
														R.string.task_tuijianrenwu_task_notification1),
										R.drawable.task_tuijian_finishok);
								toastshow(
										getResources()
												.getString(
														R.string.task_tuijianrenwu_task_notification1),
										R.drawable.task_tuijian_finishok);
							}
							}
						}
					}
					// The steps are redrawn with taskstep+1 so the finished step shows as done.
					// The taskstep field itself is not changed.
					app_require_layout.removeAllViews();
					// 重新生成进度条
					new App_Info_layouat(Require_and_Coins.size(), TJTaskActivity_Info.this,
							app_require_layout, Require_and_Coins,
							taskstep + 1);
					
					// 矫正参数
					SharedPreferences.Editor hp=sp.edit();
					hp.putBoolean("updatemytask", true);
					hp.commit();
				}
			}
		}

	};

	/**
	 * Fetches the task details off the main thread and parses them there. The parse methods pass
	 * all view work to updatehandler.
	 */
	Runnable Inforunnable = new Runnable() {
		@Override
		public void run() {
			try {
				SharedPreferences userinfo = getSharedPreferences("userInfo",Context.MODE_PRIVATE);
				String UserName = userinfo.getString("USER_NAME", "");
				// Adds the username from userInfo to url, which onCreate already built with the
				// account name and the common parameters.
				String newurl = url + "&username=" + UserName;
				data = getURLResponse(newurl);
				Constants.export("任务——推荐——详情——>接口："+newurl, output);
				Constants.export("任务——推荐——详情——>数据："+data, output);
				if (data == null) {
						data = "";
					}
				JSONAnalysis(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Reports the server's package name under action first_AddToSoftList, followed by the string
	 * from Constants.genal. The reply goes to tellhadJsonAnalysis.
	 */
	Runnable tellhadrunnable = new Runnable() {
		@Override
		public void run() {
			try {
				String tellurl = "http://api.taskreward.example/androidAPI.php?action=first_AddToSoftList&newsoft="
						+ packageName + common;
				String telldata = getURLResponse(tellurl);
				Constants.export("任务——推荐——详情——不再推荐——>接口："+tellurl, output);
				Constants.export("任务——推荐——详情——不再推荐——>数据："+telldata, output);
				if (telldata == null) {
						telldata = "";
					}
				tellhadJsonAnalysis(telldata);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Started by the package-added receiver. It tells the server an install happened, sending the
	 * account, the URL-encoded app name and softid. The reply is only logged.
	 */
	Runnable installedrunnable = new Runnable() {
		@Override
		public void run() {
			try {
				StringBuilder sb = new StringBuilder();
				try {
					sb.append(URLEncoder.encode(name, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String callstarurl = "http://api.taskreward.example/androidAPI.php?action=Main_task_sendtoInstallNote&username="
						+ account
						+ "&software="
						+ sb
						+ "&softid="
						+ softid
						+ common;
				String xdata = getURLResponse(callstarurl);
				Constants.export("任务——推荐——详情——安装后发送——>接口："+callstarurl, output);
				Constants.export("任务——推荐——详情——安装后发送——>数据："+xdata, output);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public TJTaskActivity_Info() {
	}

	/**
	 * Reads the task from the intent and builds url with the user name and common parameters, then
	 * sets up the views. The network fetch waits for the first window focus.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_tuijian_itemdetail);
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		SharedPreferences userinfo=getSharedPreferences("userInfo",Context.MODE_PRIVATE);
		account = userinfo.getString("USER_NAME", "");
		common = Constants.genal(this);
		// Static handle used by the dialog code and finishtaskhandler. It is cleared in onDestroy.
		tuijiantask = this;
		Intent intent = super.getIntent();
		url = intent.getStringExtra("url");
		// Example: a url extra "…?id=7" becomes "…?id=7&username=<account>" followed by the common
		// string.
		url = url + "&username=" + account + common;
		Constants.export(url, output);
		fromanswer = intent.getBooleanExtra("isfromanswer", false);
		name = intent.getStringExtra("name");
		size = intent.getStringExtra("size");
		iconurl = intent.getStringExtra("iconurl");
		mImageLoader = new ImageLoader(this);
		tasksp = getSharedPreferences("tasknote", Context.MODE_PRIVATE);
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		init0(name, size);
		// Layout for each screenshot view that message 2 adds.
		app_pics_layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		app_pics_layoutParams.leftMargin = 4;
		app_pics_layoutParams.rightMargin = 4;
		app_pics_layoutParams.topMargin = 8;
		app_pics_layoutParams.bottomMargin = 12;
		pmanager = getPackageManager();

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Only the first focus starts the fetch. visited keeps later focus changes, such as the
		// return from a dialog or another screen, from fetching again.
		if (hasFocus && !visited) {
			Message message = new Message();
			message.what = 0;
			updatehandler.sendMessage(message);
			visited = true;
		}
		
	}

	private RelativeLayout down_layout;

	/**
	 * Binds the views that need no server data. It sets the name and size, wires both back
	 * controls, shows a placeholder icon and a scaled placeholder screenshot, and starts the
	 * loading spin. Share stays hidden until screenshots arrive.
	 */
	private void init0(String name, String size) {
		down_layout = (RelativeLayout) findViewById(R.id.down_layout);
		app_name = (TextView) findViewById(R.id.app_name);
		app_name.setText(name);
		app_size = (TextView) findViewById(R.id.app_size);
		app_size.setText(size);

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both back controls clear the image cache before finishing.
				mImageLoader.clearCache();
				finish();
			}

		});
		backlayout = (LinearLayout) findViewById(R.id.backlayout);
		backlayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mImageLoader.clearCache();
				finish();
			}

		});
		app_promt = (TextView) findViewById(R.id.app_promt);

		app_logo = (ImageView) findViewById(R.id.app_logo);
		Bitmap bm = Utils.readBitMap(this, R.drawable.task_tuijian_itemicon);
		BitmapDrawable bd = new BitmapDrawable(bm);
		app_logo.setImageDrawable(bd);
		// 设置几个loading图
		app_pics = (LinearLayout) findViewById(R.id.app_pics_layout);
		LayoutParams loadingpic = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		loadingpic.bottomMargin = 12;
		loadingpic.leftMargin = 50;
		ImageView view0 = new ImageView(this);
		Bitmap b1 = Utils.readBitMap(this, R.drawable.task_tuijian_detailpic);
		Matrix matrix = new Matrix();
		// Scales the placeholder to 80 percent, so a 200×100 bitmap becomes 160×80.
		matrix.postScale(0.8f, 0.8f);
		Bitmap resizeBmp = Bitmap.createBitmap(b1, 0, 0, b1.getWidth(),
				b1.getHeight(), matrix, true);
		view0.setImageBitmap(resizeBmp);
		app_pics.addView(view0, loadingpic);
		download = (TextView) findViewById(R.id.download);
		task_tuijianrenwu_App_details_getloading_loadimg = (ImageView) findViewById(R.id.task_tuijianrenwu_App_details_getloading_loadimg);
		task_tuijianrenwu_App_details_getloading_loadimg
				.setVisibility(View.VISIBLE);
		animation = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
		animation.setInterpolator(new LinearInterpolator());
		task_tuijianrenwu_App_details_getloading_loadimg
				.startAnimation(animation);

		share = (ImageView) findViewById(R.id.share);
		share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(tuijiantask, Qiandao_share.class);
				intent.putExtra("which", "qiandao");
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left, R.anim.slide_left);
			}

		});
		share.setVisibility(View.INVISIBLE);
	}

	/**
	 * Hands checkupservice the package and activity to watch, the user, and the step, time and
	 * coin of the task. taskstep and taskid are sent as strings and tasktime as an int.
	 */
	private void startcheckup() {
		Intent checkup = new Intent(this, checkupservice.class);
		checkup.putExtra("package", packageName);
		checkup.putExtra("activity", activityName);
		checkup.putExtra("username", account);
		checkup.putExtra("taskstep", "" + taskstep);
		checkup.putExtra("tasktime", tasktime);
		checkup.putExtra("taskcoin", taskcoin);
		checkup.putExtra("taskid", "" + taskid);
		startService(checkup);
	}

	/**
	 * Runs on the main thread once the steps are parsed. It wires the download button, shows the
	 * description and icon, builds Require_and_Coins from the parallel arrays and draws the steps
	 * at taskstep.
	 */
	private void init1(String promt, String[] detail, String[] coin) {
		download_layout = (LinearLayout) findViewById(R.id.download_layout);
		// 刚开始显示下载
		download.setText(getResources().getString(
				R.string.task_tuijianrenwu_detail_download));
		download_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// clicked blocks a second download screen while one is pending. It is static and
				// is reset by message 3 and by onDestroy.
				if (down == state_download && !clicked) {
					clicked = true;
					// The access URL is not requested here. It is passed to DownloadActivity as
					// sendurl.
					String callstarurl = "http://api.taskreward.example/androidAPI.php?action=main_task_access_writeprocess&os=android&username="
							+ account + "&taskid=" + taskid + common;
					Intent intent = new Intent(TJTaskActivity_Info.this,
							DownloadActivity.class);
					intent.putExtra("downloadurl", dlurl);
					intent.putExtra("apkname", name);
					intent.putExtra("sendurl", callstarurl);
					startActivity(intent);
					Constants.export(dlurl, output);
				} else if (down == state_install) {
					installApk();
				} else if (down == state_open) {
					openApk(TJTaskActivity_Info.this, dlurl);

				}

			}
		});
		// 设置应用详情内容
		app_promt.setText(promt);
		app_logo.setBackgroundDrawable(null);
		mImageLoader.DisplayImage(iconurl, app_logo, false);
		Require_and_Coins = new ArrayList<MyRequireAndCoins>();
		// 获各类任务的具体详情和金币数
		for (int n = 0; n < taskdetail.length; n++) {
			// taskdetailcoin must be at least as long as taskdetail, and JSONAnalysis2 creates
			// both with the same length.
			MyRequireAndCoins requireAndCoins = new MyRequireAndCoins();
			requireAndCoins.SetRequire(taskdetail[n]);
			requireAndCoins.SetCoins(taskdetailcoin[n]);
			Require_and_Coins.add(requireAndCoins);
		}
		app_require_layout = (LinearLayout) findViewById(R.id.app_require_layout);
		app_info_detail_layout = (LinearLayout) findViewById(R.id.app_info_detail);
		new App_Info_layouat(Require_and_Coins.size(), TJTaskActivity_Info.this,
				app_require_layout, Require_and_Coins, taskstep);
	}

	/**
	 * Performs a GET and returns the body. Calling getResponseCode sends the request before the
	 * stream is read, and an error status makes getInputStream throw into the catch. On any
	 * failure it posts 6 to updatehandler and returns "", so the result is never null.
	 */
	private String getURLResponse(String urlString) {
		String sResult = "";
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			URL url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(true);
			// 设置请求方式
			conn.setRequestMethod("GET");
			// 获取服务器响应
			conn.getResponseCode();
			// 得到输入流
			is = conn.getInputStream();
			// 获取字符串
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader bufferReader = new BufferedReader(isr);
			String inputLine = "";
			// Each line gets a "\n" appended, so a body "a\nb" comes back as "a\nb\n".
			while ((inputLine = bufferReader.readLine()) != null) {
				sResult += inputLine + "\n";
			}
			return sResult;
		} catch (Exception e) {
			// Message 6 reaches the main thread even though this runs on a worker thread, because
			// updatehandler was created with the activity.
			e.printStackTrace();
			updatehandler.sendEmptyMessage(6);
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return "";
	}

	// 第一次解析数据
	protected void JSONAnalysis(String json) {
		try {
			// Each element of the top-level array overwrites the same fields, so with several
			// elements the last one wins. A missing key makes getString or getInt throw, which
			// ends the whole parse. Screenshots are handled before steps, so message 2 is posted
			// before message 1.
			JSONArray arr = new JSONArray(json);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject detail = (JSONObject) arr.get(i);
				//应获取到的数据
				task = detail.getString("task_app_detail");
				haspackage = detail.getString("task_app_install_paths");
				hadtip = detail.getString("task_app_install_paths_note");
				promt = detail.getString("task_app_infor");
				picsjson = detail.getString("task_app_picture");
				downurl = detail.getString("task_app_download");
				packageName = detail.getString("task_app_packagename");
				activityName = detail.getString("task_app_activity");
				Ytips = detail.getString("task_app_Ytips");
				Ntips = detail.getString("task_app_Ntips");
				taskstep = detail.getInt("task_app_nextstep");
				tasktime = detail.getInt("task_app_acttime");
				taskcoin = detail.getString("task_app_actcoin");
				taskid = detail.getInt("task_id");
				softid = detail.getInt("soft_id");
			}
			// With an empty array, task is still null on first load, so this line throws and the
			// catch ends the parse. A task of "" or "null" stops here with no steps shown.
			if (task.equals("") || task.equals("null")) {
				return;
			}
			if (picsjson != null) {
				JSONAnalysis1(picsjson);
			}
			JSONAnalysis0(task);
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * task_app_detail is an array of objects whose "task" value is itself JSON text. The values
	 * are collected and passed to JSONAnalysis2. An empty array makes tasknext[0] throw into the
	 * catch.
	 */
	protected void JSONAnalysis0(String json) {
		try {
			JSONArray arr1 = new JSONArray(json);
			tasknext = new String[arr1.length()];
			for (int i1 = 0; i1 < arr1.length(); i1++) {
				JSONObject step = (JSONObject) arr1.get(i1);
				tasknext[i1] = step.getString("task");
			}
			if (tasknext[0].equals("")||tasknext[0].equals("null")) {
				return;
			}
			JSONAnalysis2(tasknext);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void JSONAnalysis1(String json) {
		try {
			JSONTokener object = new JSONTokener(json);
			JSONObject picture = (JSONObject) object.nextValue();
			picurls = new String[5];
			picurls[0] = "http://" + picture.getString("pic1");
			picurls[1] = "http://" + picture.getString("pic2");
			picurls[2] = "http://" + picture.getString("pic3");
			picurls[3] = "http://" + picture.getString("pic4");
			picurls[4] = "http://" + picture.getString("pic5");
			if (picurls[0].equals("")) {
				return;
			}
			Message message = new Message();
			message.what = 2;
			updatehandler.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 解析嵌套json
	protected void JSONAnalysis2(String[] nextJson) {
		// Each nextJson entry is an array of {intro, coin} objects, and the inner loop overwrites,
		// so only its last object counts. Example: [{"intro":"Open it","coin":"5"}] gives "Open
		// it" and "+5". A first intro of "" or "null" stops before message 1.
		try {
			taskdetail = new String[nextJson.length];
			taskdetailcoin = new String[nextJson.length];
			for (int i0 = 0; i0 < nextJson.length; i0++) {
				JSONArray arr0 = new JSONArray(nextJson[i0]);
				for (int j = 0; j < arr0.length(); j++) {
					JSONObject step = (JSONObject) arr0.get(j);
					taskdetail[i0] = step.getString("intro");
					taskdetailcoin[i0] = "+" + step.getString("coin");
				}
			}
			if (taskdetail[0].equals("")||taskdetail[0].equals("null")) {
				return;
			}
			Message message = new Message();
			message.what = 1;
			updatehandler.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Collects the dir of each entry, a path relative to external storage, and posts message 4 to
	 * look for them. A first dir of "" or "null" stops the check.
	 */
	protected void JSONAnalysis3(String json) {
		try {
			JSONArray arr = new JSONArray(json);
			hasfilename = new String[arr.length()];
			for (int i = 0; i < arr.length(); i++) {
				JSONObject entry = (JSONObject) arr.get(i);
				hasfilename[i] = entry.getString("dir");
			}
			if (hasfilename[0].equals("")||hasfilename[0].equals("null")) {
				return;
			}
			updatehandler.sendEmptyMessage(4);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects an object with a submit value, and an empty or "null" value re-posts 5 to send the
	 * report again. A reply that is not such an object resets the button to downloading and shows
	 * the network-failure toast.
	 */
	protected void tellhadJsonAnalysis(String json) {
		try {
			JSONTokener object = new JSONTokener(json);
			JSONObject states = (JSONObject) object.nextValue();
			tellhadresult = states.getString("submit");
			if (tellhadresult.equals("")||tellhadresult.equals("null")) {
				updatehandler.sendEmptyMessage(5);
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(state_download);
			e.printStackTrace();
			updatehandler.sendEmptyMessage(6);
		}
	}

	/**
	 * Any PACKAGE_ADDED broadcast received here reports the install, switches the button to open
	 * and launches the app through openApk.
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			new Thread(installedrunnable).start();
			Message message = handler.obtainMessage();
			message.what = state_open;
			handler.sendMessage(message);
			openApk(context, dlurl);
		}
	};

	/**
	 * Registers the receiver each time the screen starts. onDestroy unregisters it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
		intentFilter.addDataScheme("package");
		registerReceiver(broadcastReceiver, intentFilter);
	}

	/**
	 * A stored launch time for packageName means the app was already opened once, so the button
	 * shows open. Otherwise it shows install. Setting installed keeps onResume from running this
	 * again.
	 */
	private void afterdownload() {
		String installname = "pkgfirsttime" + packageName;
		long installdata = tasksp.getLong(installname, 0);
		Message message = handler.obtainMessage();
		if (installdata != 0) {
			message.what = state_open;
		} else {
			message.what = state_install;
		}
		handler.sendMessage(message);
		installed = true;
		
	}

	/**
	 * Reads the package name from the downloaded archive and saves it under APPNAME+name so
	 * message 3 and openApk can find it later. It then opens the system installer on apkfile.
	 */
	private void installApk() {
		// A file that is not a package (such as an error page) has no package name to keep.
		PackageInfo archive = pmanager.getPackageArchiveInfo(
				Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/yeyuzhuan/download"
						+ getFilePath(dlurl), PackageManager.GET_ACTIVITIES);
		packagename = archive != null ? archive.packageName : "";
		Constants.export(packagename, output);
		// 安装完后将包名级取APK名字写入sharedpreferences
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("APPNAME" + name, packagename);
		editor.commit();
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setDataAndType(Uri.fromFile(apkfile),"application/vnd.android.package-archive");
		startActivity(i);
	}

	/**
	 * If the saved package is installed, launches it and starts timing. The launch time is stored
	 * for onResume, in is set and show cleared so the run gets one verdict and one notice, and
	 * checkupservice is started.
	 */
	private void openApk(Context context, String url) {
		// 验证是否已安装
		packagename = sp.getString("APPNAME" + name, "");
		// When the server gave no package name, the saved one is used, so the timing keys still
		// carry a name.
		if (packageName.equals("") || packageName.equals("null")) {
			packageName = packagename;
		}
		if (isAvilible(this, packagename)) {
			Intent intent = pmanager.getLaunchIntentForPackage(packagename);
			startActivity(intent);
			// Without any package name no launch time is stored, so onResume cannot reward this
			// run.
			if (!packageName.equals("") && !packageName.equals("null")) {
				intime = System.currentTimeMillis();
				SharedPreferences.Editor editor = tasksp.edit();
				editor.putLong("pkgfirsttime" + packageName, intime);
				editor.commit();
				in = true;
				show = false;
				startcheckup();
			}
		}
	}

	private String getFilePath(String url) {
		return url.substring((url.lastIndexOf("/")), url.length());
	}

	/**
	 * Scans every installed package and compares names ignoring case. It returns true on the first
	 * match.
	 */
	private boolean isAvilible(Context context, String packageName) {
		final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
		// 逐个比较包名，忽略大小写
		for (int i = 0; i < pinfo.size(); i++) {
			if (pinfo.get(i).packageName.equalsIgnoreCase(packageName)) {
				return true;
			}
		}
		return false;
	}

	/** 保存的默认根目录 */
	String SDCardRoot = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + File.separator;

	/**
	 * Creates SDCardRoot+dir if it is absent. mkdir makes only the last level, so the parent
	 * directory must already exist.
	 */
	public void isDirExist(String dir) {
		File file = new File(SDCardRoot + dir + File.separator);
		if (!file.exists()) {
			file.mkdir();
		}
	}

	/**
	 * Judges a run of the app on return. The seconds since the stored launch must reach tasktime,
	 * the actopen+activityName flag in tasknote must be true, and in must show the run began in
	 * openApk. Example: launch at 1,000,000 ms and return at 1,065,000 ms gives holdtime 65, which
	 * passes when tasktime is 60.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); // 统计时长
		outtime = System.currentTimeMillis();
		long firsttime = tasksp.getLong("pkgfirsttime" + packageName, 0);
		boolean actok = tasksp.getBoolean("actopen" + activityName, false);
		// Integer division truncates, so 59,999 ms counts as 59 seconds.
		holdtime = (outtime - firsttime) / 1000;
		if (firsttime != 0) {
			Constants.export("开始时间" + firsttime, output);
			Constants.export("结束时间" + outtime, output);
			Constants.export("持续时间" + holdtime, output);
			// Each return is timed afresh, and one open of the app from here gives one reward: a
			// later return needs the app opened again.
			timeok = false;
			if (holdtime == tasktime || holdtime > tasktime) {
				timeok = true;
			}
			if (timeok && actok && in) {
				in = false;
				taskfinishresult = "true";
				// The URL carries the step just finished. finishtaskhandler saves it for
				// GainAfterOnback.
				taskfinishurl = "http://api.taskreward.example/androidAPI.php?action=AddCoin&type=task&username="
						+ account
						+ "&taskid="
						+ taskid
						+ "&coin="
						+ taskcoin
						+ "&nextstep=" + taskstep + common;
				Message message = new Message();
				message.what = 1;
				finishtaskhandler.sendMessage(message);
				Constants.export("成功", output);
			} else {
				// A failed run gives one notice, chosen as in finishtaskhandler but with Ntips and
				// the failure icon. Clearing in afterwards stops a later return from being judged
				// again.
				if (in) {
					if (!show) {
						if (null != activityName) {
							if (activityName.equals("")) {
								notifyshow(
										getResources()
												.getString(
														R.string.task_tuijianrenwu_task_notification0),
										R.drawable.exchange_choosedetail_false);
								toastshow(
										getResources()
												.getString(
														R.string.task_tuijianrenwu_task_notification0),
										R.drawable.exchange_choosedetail_false);
							} else if (Ntips != null) {
								if(!Ntips.equals("")&&!Ntips.equals("null")){
								notifyshow(Ntips,
										R.drawable.exchange_choosedetail_false);
								toastshow(Ntips,
										R.drawable.exchange_choosedetail_false);
								}else{
									notifyshow(
											getResources()
													.getString(
															R.string.task_tuijianrenwu_task_notification0),
											R.drawable.exchange_choosedetail_false);
									toastshow(
											getResources()
													.getString(
															R.string.task_tuijianrenwu_task_notification0),
											R.drawable.exchange_choosedetail_false);
								}
							}
						}
					}
					in = false;
				}
				Constants.export("失败", output);
			}
		}
		// A finished download that has not been acted on yet sets the install or open state once.
		if(downcompleted&&!installed){
		    	afterdownload();
		    } 
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}

	/**
	 * Resets the static flags so the next instance starts fresh. It also zeroes the stored launch
	 * time so a later screen does not judge a run begun from this one.
	 */
	@Override
	protected void onDestroy() {
		tuijiantask = null;// DownloadActivity then reports to the update dialogs
		down = state_download;
		downcompleted = false;
		installed = false;
		clicked = false;
		SharedPreferences.Editor editor = tasksp.edit();
		editor.putLong("pkgfirsttime" + packageName, 0);
		editor.commit();
		// Removes the receiver that onStart registered.
		if (null != broadcastReceiver) {
			unregisterReceiver(broadcastReceiver);
		}
		Constants.export("死了吗", output);
		super.onDestroy();
	}
}
