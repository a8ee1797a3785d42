/*
 * Drives the home screen: a rotating banner, a recommended-task grid, shortcut tiles that open
 * other screens, and a chain of background HTTP requests. Two main-thread Handlers coordinate the
 * work: handler runs banner, update-check and badge requests in order (0 starts the banner thread,
 * 1 applies it, 6 starts the update check, 3 shows update and notice screens, 4 starts the badge
 * request, 5 applies the badge, 7 toasts a failure), while ghandler fetches and shows the
 * recommended grid. Worker threads fill shared fields through getURLResponse and the JSONAnalysis
 * methods, then post a message so views are touched only on the main thread. Preference flags such
 * as needrefresh and Reflash_tuijian decide when each chain restarts.
 */
package com.valrovo.yeyuzhuan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dalvanor.cjy.ImageAdapter;
import com.valrovo.yeyuzhuan.dialog.ChangeUserFlag;
import com.valrovo.yeyuzhuan.dialog.RecommendTip;
import com.valrovo.yeyuzhuan.home.answer.FirstActivity;
import com.valrovo.yeyuzhuan.home.qiandao.QiandaoActivity;
import com.valrovo.yeyuzhuan.home.qiandao.Qiandao_share;
import com.valrovo.yeyuzhuan.home.woderenwu.MyTask_main;
import com.valrovo.yeyuzhuan.home.youxihuodong.GameActivity;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;
import com.valrovo.yeyuzhuan.screenlock.StartLockChoose;
import com.valrovo.yeyuzhuan.service.GetMyTask;
import com.valrovo.yeyuzhuan.service.GetNewTask;
import com.valrovo.yeyuzhuan.service.GetRecommendTipData;
import com.valrovo.yeyuzhuan.service.GetTodayGain;
import com.valrovo.yeyuzhuan.task.moretask.SDK_DuoMengActivity;
import com.valrovo.yeyuzhuan.task.moretask.SDK_LiMeiActivity;
import com.valrovo.yeyuzhuan.task.moretask.SDK_MiDiActivity;
import com.valrovo.yeyuzhuan.task.moretask.SDK_WanPuActivity;
import com.valrovo.yeyuzhuan.task.moretask.SDK_YouMiActivity;
import com.valrovo.yeyuzhuan.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

public class HomeActivity extends Activity
{
	public LinearLayout home_youxihuodong;
	private LinearLayout home_notice_layout;
	public View v1, home_qiandao;
	private View home_nothing;
	private LinearLayout home_moretask_layout1, home_moretask_layout2, home_moretask_layout3, home_moretask_layout4;
	private LinearLayout home_moretask_layout5;
	private ImageView home_moretask_image1, home_moretask_image2, home_moretask_image3, home_moretask_image4;
	private ImageView home_moretask_image5;
	public LinearLayout home_woderenwu_tiplayout, home_woderenwu;
	public TextView home_woderenwu_tipnumber;
	private ImageView share;
	public LinearLayout home_datiqiangqian;
	private LinearLayout loadinglayout;
	private WebView loadingView;
	/**
	 * Parallel arrays indexed by banner slot: entry i of each describes the same banner item;
	 * JSONAnalysis replaces all six together and ImageAdapter receives them as a set.
	 */
	private String[] taskiconurl, taskurl, bannerimage, taskname, tasksize, activity;
	private ViewFlow viewFlow;
	private String gurl, gdata;
	private TextView reloadtip;
	private String redtip = "";
	private AnimationDrawable qiangjin_anim, dati_anim;
	private ImageView home_qiangjin_hotanimal, home_notice_img, home_dati_hotanimal;
	private AnimationDrawable notice_anim;
	private SharedPreferences sp, spbody;
	/**
	 * data holds the banner JSON cached in preferences at startup, banner the freshly fetched
	 * copy; bannerrunnable compares the two to decide whether to re-parse.
	 */
	private String data = "", banner = "", updatedata = "", updateurl = "", url = "", account = "";
	/**
	 * Written by JSONAnalysis_update on a worker thread and read by handler message 3 on the main
	 * thread.
	 */
	private String updateFORCE = "", updateCHECK = "", updateURL = "", updateTIP = "";
	private boolean changeflag = false;
	/**
	 * Text read from an asset file in onCreate; only the value "1" enables the change-user prompt
	 * in handler message 3.
	 */
	private String flag = "";
	private MyGridView gridView1;
	private RecommendAdapter adapter;
	private final boolean output = true;
	/**
	 * Set once the chain has reached message 3; after that onResume posts message 4 directly to
	 * refresh only the badge.
	 */
	private boolean ismyturn = false;
	/**
	 * Limits the reload tip to a single retry of the recommended grid; nothing in this class sets
	 * it back to false.
	 */
	private boolean clicktoreload = false;
	/**
	 * Parallel lists for the recommended grid: index i of every list belongs to the same task, so
	 * JSONAnalysis_tuijian adds to all seven together.
	 */
	private ArrayList<String> ICON_URLS = null,
			allDetails_name = null,
			allDetails_size = null,
			allDetails_canget = null,
			allDetails_minidetail = null,
			dturl = null,
			isvisited = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		account = getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("USER_NAME", "");
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		// An empty string means no banner has been cached yet, so the banner stays on placeholders
		// until a refresh fetches one.
		data = sp.getString("banner", "");
		flag = getFromAssets("version_flag.txt", this);
		spbody = getSharedPreferences("recommendtip", MODE_PRIVATE);
		viewFlow = (ViewFlow) this.findViewById(R.id.viewflow);
		viewFlow.setmSideBuffer(5);
		CircleFlowIndicator indic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
		viewFlow.setFlowIndicator(indic);
		viewFlow.setTimeSpan(3000);
		viewFlow.setSelection(5000);

		viewFlow.startAutoFlowTimer();
		// One-element placeholder arrays (five for images) give ImageAdapter non-null data before
		// any JSON is parsed; JSONAnalysis later swaps in arrays sized to the response.
		activity = new String[1];
		activity[0] = "";
		taskname = new String[1];
		taskname[0] = "";
		tasksize = new String[1];
		tasksize[0] = "";
		taskiconurl = new String[1];
		taskiconurl[0] = "";
		taskurl = new String[1];
		taskurl[0] = "";
		bannerimage = new String[5];
		for (int i = 0; i < bannerimage.length; i++)
		{
			bannerimage[i] = "";
		}
		viewFlow.setAdapter(new ImageAdapter(this, bannerimage, taskname, tasksize, taskiconurl, taskurl, activity));

		share = (ImageView) findViewById(R.id.share);
		share.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(HomeActivity.this, Qiandao_share.class);
				intent.putExtra("which", "qiandao");
				HomeActivity.this.startActivity(intent);
				overridePendingTransition(R.anim.slide_left, R.anim.slide_left);
			}

		});
		home_notice_layout = (LinearLayout) findViewById(R.id.home_notice_layout);
		home_notice_layout.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(HomeActivity.this, StartLockChoose.class);
				HomeActivity.this.startActivity(intent);
			}

		});
		home_notice_img = (ImageView) findViewById(R.id.home_notice_img);
		notice_anim = (AnimationDrawable) home_notice_img.getBackground();

		home_qiandao = findViewById(R.id.home_qiandao);
		home_qiandao.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(HomeActivity.this, QiandaoActivity.class);
				HomeActivity.this.startActivity(intent);
			}

		});
		home_youxihuodong = (LinearLayout) findViewById(R.id.home_youxihuodong);
		home_youxihuodong.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(HomeActivity.this, GameActivity.class);
				HomeActivity.this.startActivity(intent);
			}

		});
		home_qiangjin_hotanimal = (ImageView) findViewById(R.id.home_qiangjin_hotanimal);
		qiangjin_anim = (AnimationDrawable) home_qiangjin_hotanimal.getBackground();

		home_dati_hotanimal = (ImageView) findViewById(R.id.home_dati_hotanimal);
		dati_anim = (AnimationDrawable) home_dati_hotanimal.getBackground();

		home_woderenwu = (LinearLayout) findViewById(R.id.home_woderenwu);
		home_woderenwu.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(HomeActivity.this, MyTask_main.class);
				HomeActivity.this.startActivity(intent);
			}

		});
		home_woderenwu_tiplayout = (LinearLayout) findViewById(R.id.home_woderenwu_tiplayout);
		home_woderenwu_tipnumber = (TextView) findViewById(R.id.home_woderenwu_tipnumber);
		home_datiqiangqian = (LinearLayout) findViewById(R.id.home_datiqiangqian);
		home_datiqiangqian.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(HomeActivity.this, FirstActivity.class);
				HomeActivity.this.startActivity(intent);
			}

		});
		// With a cached banner, JSONAnalysis posts handler message 1 and it shows at once; banner
		// is still empty here, so message 1 does not rewrite the cache, and bannerget is false, so
		// no update check starts from this path.
		if (!data.equals(""))
		{
			JSONAnalysis(data);
		}
		// init has to follow setContentView because it looks up the grid, loading and tile views;
		// it also creates the recommended lists that ghandler and JSONAnalysis_tuijian use.
		this.init();
	}

	/**
	 * Main-thread handler for the recommended grid: 0 starts grunnable on a new thread, 1 shows
	 * the parsed lists, 2 swaps the loading view for the reload tip.
	 */
	Handler ghandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 0)
			{
				// 启动子线程
				new Thread(grunnable).start();
			}
			else if (msg.what == 1)
			{
				// 取消推荐页刷新
				getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putBoolean("Reflash_tuijian", false).commit();
				// 显示推荐信息
				if (!ICON_URLS.isEmpty() && (!ICON_URLS.get(0).equals("") && !ICON_URLS.get(0).equals("null")))
				{
					// Clearing Reflash_tuijian above means the next focus gain does not refetch
					// until another screen sets it again. The grid is shown only when the first
					// icon is a real value; an empty list or a first icon of "" or "null" leaves
					// it untouched, though the loading view and placeholder are still hidden.
					gridView1.setVisibility(View.VISIBLE);
					adapter = new RecommendAdapter(ICON_URLS.size(), HomeActivity.this, ICON_URLS, allDetails_name, allDetails_size, allDetails_canget,
							allDetails_minidetail, dturl, isvisited);
					gridView1.setAdapter(adapter);
				}
				loadinglayout.setVisibility(View.GONE);
				home_nothing.setVisibility(View.GONE);
			}
			else if (msg.what == 2)
			{// 联网失败
				// Posted by getURLResponse only when the failed request was gurl, so other failed
				// requests never show this tip.
				loadingView.setVisibility(View.GONE);
				reloadtip.setVisibility(View.VISIBLE);
			}
			super.handleMessage(msg);
		}

	};

	// 异步加载数据
	Runnable grunnable = new Runnable()
	{

		@Override
		public void run()
		{
			try
			{
				// gurl is set in onWindowFocusChanged before message 0 is posted; a successful
				// parse posts ghandler message 1.
				gdata = HomeActivity.this.getURLResponse(gurl);
				Constants.export("首页——推荐任务——>接口：" + gurl, output);
				Constants.export("首页——推荐任务——>数据：" + gdata, output);
				if (gdata == null)
				{
					gdata = "";
				}
				JSONAnalysis_tuijian(gdata);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	/**
	 * Looks up the grid, loading and tile views and wires their clicks; the seven lists it creates
	 * start empty and are replaced in onWindowFocusChanged before each refetch.
	 */
	private void init()
	{
		gridView1 = (MyGridView) findViewById(R.id.home_tuijiantask_gridview);
		ICON_URLS = new ArrayList<String>();
		allDetails_name = new ArrayList<String>();
		allDetails_size = new ArrayList<String>();
		allDetails_canget = new ArrayList<String>();
		allDetails_minidetail = new ArrayList<String>();
		dturl = new ArrayList<String>();
		isvisited = new ArrayList<String>();
		loadinglayout = (LinearLayout) findViewById(R.id.home_loading_tuijian);
		reloadtip = (TextView) findViewById(R.id.home_unloadtip);
		reloadtip.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Only the first click retries: it swaps the tip for the loading view and posts
				// ghandler message 0 again, which reuses the last gurl.
				if (clicktoreload == false)
				{
					reloadtip.setVisibility(View.GONE);
					loadinglayout.setVisibility(View.VISIBLE);
					ghandler.sendEmptyMessage(0);
					clicktoreload = true;
				}
			}

		});
		// The loading animation page runs in a WebView with JavaScript on and a software layer,
		// and is made visible only after a 900 ms delay.
		loadingView = (WebView) findViewById(R.id.home_loading_view);
		loadingView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		WebSettings wSet = loadingView.getSettings();
		wSet.setJavaScriptEnabled(true);
		wSet.setLoadWithOverviewMode(true);
		wSet.setUseWideViewPort(true);
		loadingView.loadUrl("file:///android_asset/loading.html");
		new Handler().postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				loadingView.setVisibility(View.VISIBLE);
			}

		}, 900);
		home_nothing = findViewById(R.id.home_nothing);

		home_moretask_image1 = (ImageView) findViewById(R.id.home_moretask_image1);
		// Each tile gets a background bitmap from Utils.readBitMap, alternating between two
		// drawables, and opens its own task screen with a name and coin figure passed as extras.
		Bitmap bm = Utils.readBitMap(this, R.drawable.home_moretask1);
		home_moretask_image1.setBackground(new BitmapDrawable(bm));
		home_moretask_layout1 = (LinearLayout) findViewById(R.id.home_mortask_layout1);
		home_moretask_layout1.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(HomeActivity.this, SDK_DuoMengActivity.class);
				intent.putExtra("qudaoname", "多多");
				intent.putExtra("qudaocoin", "89万+");
				HomeActivity.this.startActivity(intent);
			}

		});
		home_moretask_image2 = (ImageView) findViewById(R.id.home_moretask_image2);
		bm = Utils.readBitMap(this, R.drawable.home_moretask2);
		home_moretask_image2.setBackground(new BitmapDrawable(bm));
		home_moretask_layout2 = (LinearLayout) findViewById(R.id.home_mortask_layout2);
		home_moretask_layout2.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(HomeActivity.this, SDK_MiDiActivity.class);
				intent.putExtra("qudaoname", "迪迪");
				intent.putExtra("qudaocoin", "78万+");
				HomeActivity.this.startActivity(intent);
			}

		});
		home_moretask_image3 = (ImageView) findViewById(R.id.home_moretask_image3);
		bm = Utils.readBitMap(this, R.drawable.home_moretask1);
		home_moretask_image3.setBackground(new BitmapDrawable(bm));
		home_moretask_layout3 = (LinearLayout) findViewById(R.id.home_mortask_layout3);
		home_moretask_layout3.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(HomeActivity.this, SDK_YouMiActivity.class);
				intent.putExtra("qudaoname", "蜜蜜");
				intent.putExtra("qudaocoin", "97万+");
				HomeActivity.this.startActivity(intent);
			}

		});
		home_moretask_image4 = (ImageView) findViewById(R.id.home_moretask_image4);
		bm = Utils.readBitMap(this, R.drawable.home_moretask2);
		home_moretask_image4.setBackground(new BitmapDrawable(bm));
		home_moretask_layout4 = (LinearLayout) findViewById(R.id.home_mortask_layout4);
		home_moretask_layout4.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(HomeActivity.this, SDK_WanPuActivity.class);
				intent.putExtra("qudaoname", "万万");
				intent.putExtra("qudaocoin", "88万+");
				HomeActivity.this.startActivity(intent);
			}

		});
		home_moretask_image5 = (ImageView) findViewById(R.id.home_moretask_image5);
		bm = Utils.readBitMap(this, R.drawable.home_moretask1);
		home_moretask_image5.setBackground(new BitmapDrawable(bm));
		home_moretask_layout5 = (LinearLayout) findViewById(R.id.home_mortask_layout5);
		home_moretask_layout5.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(HomeActivity.this, SDK_LiMeiActivity.class);
				intent.putExtra("qudaoname", "美美");
				intent.putExtra("qudaocoin", "85万+");
				HomeActivity.this.startActivity(intent);
			}

		});

	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// needrefresh restarts the whole chain: message 0 refetches the banner and the
		// recommend-tip service runs once; the flag is cleared right away so later resumes skip
		// this branch.
		if (sp.getBoolean("needrefresh", false))
		{
			// 刷新banner
			handler.sendEmptyMessage(0);
			// Service：刷新推荐提示数据
			Intent intent = new Intent(this, GetRecommendTipData.class);
			startService(intent);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("needrefresh", false);
			editor.commit();
		}
		else if (ismyturn)
		{
			// After the first full pass, a resume without needrefresh refreshes only the badge
			// count.
			handler.sendEmptyMessage(4);
		}

		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		MobclickAgent.onPause(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Account and changeflag are re-read on each focus change, so values another screen wrote
		// apply to the next request URLs and to handler message 3.
		account = getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("USER_NAME", "");
		changeflag = sp.getBoolean("changeflag", false);
		if (hasFocus)
		{
			// 返回推荐页刷新功能
			if (getSharedPreferences("userInfo", Context.MODE_PRIVATE).getBoolean("Reflash_tuijian", false))
			{
				gurl = "http://api.service.example/androidAPI.php?action=Main_task_GetSoftwarelist&type=0&os=android&num=&username=" + account + Constants.genal(this);
				// The lists are replaced after this post but before it runs: this method and
				// ghandler both run on the main thread, so grunnable starts only after this method
				// returns and appends to the fresh lists.
				ghandler.sendEmptyMessage(0);
				ICON_URLS = new ArrayList<String>();
				allDetails_name = new ArrayList<String>();
				allDetails_size = new ArrayList<String>();
				allDetails_canget = new ArrayList<String>();
				allDetails_minidetail = new ArrayList<String>();
				dturl = new ArrayList<String>();
				isvisited = new ArrayList<String>();
			}

			// A true OPEN value in the lock-screen settings hides the notice entry; otherwise it
			// is shown and animated.
			if (getSharedPreferences("LockScreen_setting", Context.MODE_PRIVATE).getBoolean("OPEN", false))
			{
				home_notice_layout.setVisibility(View.GONE);
			}
			else
			{
				home_notice_layout.setVisibility(View.VISIBLE);
				notice_anim.start();
			}

			// All three animations run only while the window has focus and are stopped when it
			// loses it.
			qiangjin_anim.start();
			dati_anim.start();
		}
		else
		{
			qiangjin_anim.stop();
			dati_anim.stop();
			notice_anim.stop();
		}
	}

	/**
	 * Returns the installed versionName, or "1.0.0" if the lookup throws; updaterunnable sends it
	 * as the version parameter.
	 */
	public String getVersion()
	{
		String name = "1.0.0";
		try
		{
			// 获取packagemanager的实例
			PackageManager manager = getPackageManager();
			// getPackageName()是你当前类的包名，0代表是获取版本信息
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			name = info.versionName;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return name;
	}

	/**
	 * Messages 0, 4 and 6 only start worker threads; messages 1, 3, 5 and 7 touch views or start
	 * activities, which is why the workers post here rather than acting directly.
	 */
	Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 0)
			{
				// 启动子线程
				new Thread(bannerrunnable).start();
			}
			else if (msg.what == 1)
			{
				// Rebuilds the adapter from the field arrays that JSONAnalysis has just replaced.
				viewFlow.setAdapter(new ImageAdapter(HomeActivity.this, bannerimage, taskname, tasksize, taskiconurl, taskurl, activity));
				// 保存接口数据
				if (!banner.equals(""))
				{
					// Caches the fetched banner only when non-empty, so the next onCreate can show
					// it before any network call and bannerrunnable can spot an unchanged
					// response.
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("banner", banner);
					editor.commit();
				}
				// Service：刷新页面数据 推荐页与我的任务页
				startService(new Intent(HomeActivity.this, GetMyTask.class));
				startService(new Intent(HomeActivity.this, GetNewTask.class));
				startService(new Intent(HomeActivity.this, GetTodayGain.class));
				// 启动软件升级检查
				if (bannerget == true)
				{
					// bannerget is true only after a changed banner was fetched, so the startup
					// pass from cached data never starts the update check.
					handler.sendEmptyMessage(6);
				}
			}
			else if (msg.what == 3)
			{
				// 根据判断执行更新Activity
				if (updateCHECK.equals("1"))
				{
					// updateCHECK of "1" opens the update screen; force "1" passes "force", any
					// other value passes "no".
					Intent intent = new Intent(HomeActivity.this, Update_FirstIn.class);
					intent.putExtra("tip", updateTIP);
					intent.putExtra("url", updateURL);
					if (updateFORCE.equals("1"))
					{// 强制更新
						intent.putExtra("force", "force");
					}
					else
					{
						intent.putExtra("force", "no");
					}
					startActivity(intent);
				}
				// 更改用户判断登录
				if (flag.equals("1") && changeflag == false)
				{
					// changeflagtimes counts qualifying passes as text: "" becomes "1", "1"
					// becomes "2", and once it is "2" every later pass opens ChangeUserFlag
					// without changing it, so the prompt first appears on the third pass.
					if (sp.getString("changeflagtimes", "").equals(""))
					{
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("changeflagtimes", "1");
						editor.commit();
					}
					else if (sp.getString("changeflagtimes", "").equals("1"))
					{
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("changeflagtimes", "2");
						editor.commit();
					}
					else if (sp.getString("changeflagtimes", "").equals("2"))
					{
						Intent intent = new Intent(HomeActivity.this, ChangeUserFlag.class);
						startActivity(intent);
					}
				}
				// 新版本规则提示
				if (!spbody.getBoolean("newversiontip", false))
				{
					// Shown once: newversiontip is stored as true right after the dialog starts,
					// so later passes skip it.
					String[] buttondetail = { "确定" };
					Intent intent = new Intent(HomeActivity.this, RecommendTip.class);
					intent.putExtra("title", "好消息");
					intent.putExtra("detail", getResources().getString(R.string.newversiontip));
					intent.putExtra("buttonnum", 1);
					intent.putExtra("no", "no");
					intent.putExtra("yes", "newversiontip");
					Bundle bundle = new Bundle();
					bundle.putStringArray("buttondetail", buttondetail);
					intent.putExtras(bundle);
					startActivity(intent);
					spbody.edit().putBoolean("newversiontip", true).commit();
				}
				// 启动红点请求
				handler.sendEmptyMessage(4);
				// From here on onResume posts message 4 itself instead of waiting for this chain.
				ismyturn = true;
			}
			else if (msg.what == 4)
			{
				new Thread(redtiprunnable).start();
			}
			else if (msg.what == 5)
			{
				// 刷新我的任务
				if (mytask == 0)
				{
					// A zero count hides the badge with INVISIBLE, which keeps its layout space;
					// any other count, negative included, shows it with the number as text.
					if (home_woderenwu_tiplayout.getVisibility() == View.VISIBLE)
					{
						home_woderenwu_tiplayout.setVisibility(View.INVISIBLE);
					}
				}
				else
				{
					// 设置我的任务红点信息
					if (home_woderenwu_tiplayout.getVisibility() != View.VISIBLE)
					{
						home_woderenwu_tiplayout.setVisibility(View.VISIBLE);
					}
					home_woderenwu_tipnumber.setText(mytask + "");
				}
			}
			else if (msg.what == 6)
			{
				// 启动软件升级
				new Thread(updaterunnable).start();
			}
			else if (msg.what == 7)
			{// 联网失败
				// Posted by getURLResponse on any request failure and by JSONAnalysis_redtip when
				// the badge reply cannot be parsed.
				Toast.makeText(HomeActivity.this, getResources().getString(R.string.nonettips), Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Set by bannerrunnable when the fetched banner differs from the cached one; nothing resets
	 * it, so every later message 1 also starts the update check.
	 */
	private boolean bannerget = false;

	Runnable bannerrunnable = new Runnable()
	{

		@Override
		public void run()
		{
			try
			{
				// 获取banner
				url = "http://api.service.example/androidAPI.php?action=Main_home_bannerad&username=" + account + Constants.genal(HomeActivity.this);
				// url and banner are fields written from this worker thread; handler message 1
				// later reads banner to cache it.
				banner = HomeActivity.this.getURLResponse(url);
				Constants.export("首页——banner——>接口：" + url, output);
				Constants.export("首页——banner——>数据：" + banner, output);
				if (banner == null)
					banner = "";
				// An unchanged response skips parsing and goes straight to the update check
				// (message 6); a changed one is parsed, and the check then runs only if
				// JSONAnalysis posts message 1.
				if (!banner.equals(data))
				{
					bannerget = true;
					JSONAnalysis(banner);
				}
				else
				{
					handler.sendMessageDelayed(handler.obtainMessage(6), 0);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	// 红点runnable
	Runnable redtiprunnable = new Runnable()
	{

		@Override
		public void run()
		{
			try
			{
				String redtipurl = "http://api.service.example/androidAPI.php?action=Main_home_Tasknum&username=" + account + Constants.genal(HomeActivity.this);
				redtip = HomeActivity.this.getURLResponse(redtipurl);
				Constants.export("首页——红点——>接口：" + redtipurl, output);
				Constants.export("首页——红点——>数据：" + redtip, output);
				if (redtip == null)
					redtip = "";
				// The parsed mytask count is shown as the badge by handler message 5.
				JSONAnalysis_redtip(redtip);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	// runnable（软件升级）
	Runnable updaterunnable = new Runnable()
	{

		@Override
		public void run()
		{
			try
			{
				updateurl = "http://api.service.example/androidAPI.php?action=ApkUpdate&version=" + getVersion() + Constants.genal(HomeActivity.this);
				updatedata = HomeActivity.this.getURLResponse(updateurl);
				Constants.export("开始——软件升级——>接口：" + updateurl, output);
				Constants.export("开始——软件升级——>数据：" + updatedata, output);
				if (updatedata == null)
					updatedata = "";
				// JSONAnalysis_update stores the four update fields and posts message 3, which
				// carries the chain on to the badge request.
				JSONAnalysis_update(updatedata);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	/**
	 * 
	 * @param urlString
	 *            考虑到请求超时机制的问题，需要在调用时开启子线程，统一更新UI。
	 */
	private String getURLResponse(String urlString)
	{
		String resultData = "";
		URL url = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		try
		{
			// A blocking GET with 50-second connect and read timeouts, so callers run it on worker
			// threads. Each body line gets a trailing newline, e.g. lines "a" and "b" give
			// "a\nb\n"; on any exception the text read so far is returned, "" if nothing was read.
			url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(true);
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(50000);
			conn.setReadTimeout(50000);

			// The status code is only logged; for error codes getInputStream throws, which lands
			// in the catch below.
			int code = conn.getResponseCode();
			Constants.export(code + "", output);
			is = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader bufferReader = new BufferedReader(isr);

			String inputLine = "";
			while ((inputLine = bufferReader.readLine()) != null)
			{
				resultData += inputLine + "\n";
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Every failure shows the no-network toast; a failed gurl request also switches the
			// grid to its reload tip. Prefixing "" lets the comparison run while gurl is still
			// null.
			handler.sendEmptyMessage(7);
			if (urlString.equals("" + gurl))
			{
				ghandler.sendEmptyMessage(2);
			}
		}
		finally
		{
			// Stream and connection are released whether or not the read succeeded.
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (conn != null)
			{
				conn.disconnect();
			}
		}
		return resultData;
	}

	// JSON解析 （推荐）
	protected void JSONAnalysis_tuijian(String json)
	{
		try
		{
			// Expects a JSON array of objects; a missing key throws and abandons the whole parse,
			// and entries whose icon is the text "null" are skipped.
			JSONArray arr = new JSONArray(json);
			for (int i = 0; i < arr.length(); i++)
			{
				JSONObject temp = (JSONObject) arr.get(i);
				if (!temp.getString("task_tuijian_icon").equals("null"))
				{
					ICON_URLS.add(temp.getString("task_tuijian_icon"));
					allDetails_name.add(temp.getString("task_tuijian_name"));
					allDetails_size.add(temp.getString("task_tuijian_size"));
					allDetails_canget.add(temp.getString("task_tuijian_gold"));
					allDetails_minidetail.add(temp.getString("task_tuijian_intro"));
					dturl.add(temp.getString("task_tuijian_json"));
					isvisited.add(temp.getString("is_visited"));
				}

				// After the last entry an odd count is padded to even by repeating the middle
				// item: with 3 kept items, index 3 / 2 = 1 is appended, giving 4. Each list uses
				// its own size, but the sizes are equal, so the same item is copied into all
				// seven.
				if (i == arr.length() - 1 && ICON_URLS.size() % 2 != 0)
				{
					ICON_URLS.add(ICON_URLS.get(ICON_URLS.size() / 2));
					allDetails_name.add(allDetails_name.get(allDetails_name.size() / 2));
					allDetails_size.add(allDetails_size.get(allDetails_size.size() / 2));
					allDetails_canget.add(allDetails_canget.get(allDetails_canget.size() / 2));
					allDetails_minidetail.add(allDetails_minidetail.get(allDetails_minidetail.size() / 2));
					dturl.add(dturl.get(dturl.size() / 2));
					isvisited.add(isvisited.get(isvisited.size() / 2));
				}

			}
			// Posted even for an empty array; the grid is then left as it was while the loading
			// view is hidden.
			Message message = new Message();
			message.what = 1;
			ghandler.sendMessage(message);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ghandler.sendEmptyMessage(3);
		}
	}

	// JSON解析 （软件升级）
	protected void JSONAnalysis_update(String json)
	{
		try
		{
			// Expects an object with force, updatecheck, URL and tips; a missing key throws and no
			// message 3 is posted, so the chain stops before the badge request.
			JSONTokener tokener = new JSONTokener(json);
			JSONObject reply = (JSONObject) tokener.nextValue();
			updateFORCE = reply.getString("force");
			updateCHECK = reply.getString("updatecheck");
			updateURL = reply.getString("URL");
			updateTIP = reply.getString("tips");
			if (updateCHECK.equals("") || updateCHECK.equals("null") || updateCHECK.equals("0"))
			{
				Message message = new Message();
				message.what = 3;
				handler.sendMessage(message);
			}
			else
			{
				Message message = new Message();
				message.what = 3;
				handler.sendMessage(message);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the six banner arrays with ones of the response's length; entries whose activity is
	 * empty or "null" stay null in all of them. Message 1 is posted only when the first entry was
	 * filled, e.g. a first entry with activity "" posts nothing, and an empty array throws on
	 * bannerimage[0] and is caught. Runs on the main thread at startup and on a worker thread from
	 * bannerrunnable.
	 */
	protected void JSONAnalysis(String json)
	{
		try
		{
			JSONArray arr = new JSONArray(json);
			activity = new String[arr.length()];
			taskname = new String[arr.length()];
			tasksize = new String[arr.length()];
			taskiconurl = new String[arr.length()];
			taskurl = new String[arr.length()];
			bannerimage = new String[arr.length()];

			for (int i = 0; i < arr.length(); i++)
			{
				JSONObject temp = (JSONObject) arr.get(i);
				if (!temp.getString("activity").equals("null") && !temp.getString("activity").equals(""))
				{
					activity[i] = temp.getString("activity");
					taskname[i] = temp.getString("name");
					tasksize[i] = temp.getString("size");
					taskiconurl[i] = temp.getString("icon");
					taskurl[i] = temp.getString("detail");
					bannerimage[i] = temp.getString("img");
				}
			}
			if (bannerimage[0] != null)
			{
				handler.sendMessageDelayed(handler.obtainMessage(1), 0);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Badge count written by JSONAnalysis_redtip on a worker thread and read by handler message 5.
	 */
	private int mytask;

	// JSON解析 （红点信息）
	protected void JSONAnalysis_redtip(String json)
	{
		try
		{
			JSONTokener tokener = new JSONTokener(json);
			JSONObject reply = (JSONObject) tokener.nextValue();
			// tjtask must also be present as an int, or the parse fails and the no-network toast
			// is posted instead of the badge update.
			mytask = reply.getInt("mytask");
			reply.getInt("tjtask");
			Message message = new Message();
			message.what = 5;
			handler.sendMessage(message);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			handler.sendEmptyMessage(7);
		}
	}

	/**
	 * 从assets 文件夹中读取文本文件内容
	 */
	public static String getFromAssets(String fileName, Context context)
	{
		try
		{
			// Lines are joined without separators, so lines "1" and "2" give "12"; if opening or
			// reading fails the file name itself is returned, which onCreate then holds as the
			// flag and which does not equal "1".
			InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open(fileName));
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line = "";
			String result = "";
			while ((line = bufReader.readLine()) != null)
			{
				result += line;
			}
			return result;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return fileName;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		// 触发onKeyDown表示按了手机上某个键，keyCode变量值就是按键值
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The back key opens a three-button dialog; returning false reports the key as not
			// handled by this method.
			String[] buttondetail = { "一键接受", "分享", "退出" };
			Intent intent = new Intent(HomeActivity.this, RecommendTip.class);
			intent.putExtra("title", "提示");
			intent.putExtra("detail", getResources().getString(R.string.exit_tip));
			intent.putExtra("buttonnum", 3);
			Bundle bundle = new Bundle();
			bundle.putStringArray("buttondetail", buttondetail);
			intent.putExtras(bundle);
			startActivity(intent);
		}

		return false;
	}

}
