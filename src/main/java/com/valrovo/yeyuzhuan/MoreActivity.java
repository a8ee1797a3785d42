/*
 * Shows the "more" tab as a grid of image tiles, each opening another screen when tapped. onCreate
 * loads the tile backgrounds through Utils.readBitMap and attaches click listeners. The
 * lock-screen tile is handled differently: onResume reads the stored lock state into openlock and
 * picks its background, and onClick uses that same flag to open either the close-lock or the
 * start-lock screen. The back key returns the host to its first tab through MainActivity's static
 * TabHost.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.home.qiandao.Qiandao_share;
import com.valrovo.yeyuzhuan.more.More_about;
import com.valrovo.yeyuzhuan.more.More_jinriyizhuan_dialog;
import com.valrovo.yeyuzhuan.more.More_tuiguangmiji;
import com.valrovo.yeyuzhuan.more.More_xinshougonglve;
import com.valrovo.yeyuzhuan.more.More_xitonggonggao;
import com.valrovo.yeyuzhuan.more.Paihangbang.PaiHangBang_main;
import com.valrovo.yeyuzhuan.more.Zhanghushezhi.Zhanghushezhi_main;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;
import com.valrovo.yeyuzhuan.utils.Utils;

public class MoreActivity extends Activity implements OnClickListener
{
	/**
	 * Tile views looked up in onCreate; each one is null before then.
	 */
	public View gengduo_gaoshoupaihangbang;
	public View gengduo_jinriyizhuan;
	public View gengduo_zhanghaoshezhi;
	public View gengduo_tuiguangmiji;
	public View gengduo_xinshougonglve;
	public View gengduo_fenxiangyeyuzhuan;
	public View gengduo_xitonggonggao;
	public View gengduo_guanyuyeyuzhuan;
	public View gengduo_suopingshezhi;
	/**
	 * Copy of the "OPEN" preference, refreshed on every onResume, so the tile image and the screen
	 * opened on click always agree with the state read last.
	 */
	public boolean openlock = false;
	/*
	 * 分享
	 */
	private ImageView share;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		/*
		 * 标题栏分享按钮
		 */
		
		share = (ImageView) findViewById(R.id.share);
		
		share.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				// The share screen opens from here and from gengduo_fenxiangyeyuzhuan; only the "which"
				// extra tells the two sources apart.
				Intent intent = new Intent(MoreActivity.this, Qiandao_share.class);
				//which表明是从签到来分享的
				intent.putExtra("which","qiandao");
				startActivity(intent);
				//在界面切换时添加动画
				overridePendingTransition(R.anim.slide_left,R.anim.slide_left);
				
			}
		});
		
		// 高手排行榜
		gengduo_gaoshoupaihangbang = findViewById(R.id.gengduo_gaoshoupaihangbang);
		// Each tile gets its image as a background: the bitmap loaded by Utils.readBitMap is
		// wrapped in a BitmapDrawable, and the same steps repeat for every tile below.
		Bitmap bm = Utils.readBitMap(this, R.drawable.more_gaoshoupaihangbang);
		gengduo_gaoshoupaihangbang.setBackground(new BitmapDrawable(bm));
		gengduo_gaoshoupaihangbang.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(MoreActivity.this,
						PaiHangBang_main.class);
				startActivity(intent);
			}
		});
		// 每日一赚
		gengduo_jinriyizhuan = findViewById(R.id.gengduo_jinriyizhuan);
		bm = Utils.readBitMap(this, R.drawable.more_jinriyizhuan);
		gengduo_jinriyizhuan.setBackground(new BitmapDrawable(bm));
		gengduo_jinriyizhuan.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(MoreActivity.this,
						More_jinriyizhuan_dialog.class);
				startActivity(intent);
			}
		});
		// 账号设置
		gengduo_zhanghaoshezhi = findViewById(R.id.gengduo_zhanghaoshezhi);
		bm = Utils.readBitMap(this, R.drawable.more_zhanghaoshezhi);
		gengduo_zhanghaoshezhi.setBackground(new BitmapDrawable(bm));
		gengduo_zhanghaoshezhi.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(MoreActivity.this,
						Zhanghushezhi_main.class);
				startActivity(intent);
			}
		});
		// 推广秘籍
		gengduo_tuiguangmiji = findViewById(R.id.gengduo_tuiguangmiji);
		bm = Utils.readBitMap(this, R.drawable.more_tuiguangmiji);
		gengduo_tuiguangmiji.setBackground(new BitmapDrawable(bm));
		gengduo_tuiguangmiji.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(MoreActivity.this,
						More_tuiguangmiji.class);
				startActivity(intent);
			}
		});
		// 新手攻略
		gengduo_xinshougonglve = findViewById(R.id.gengduo_xinshougonglve);
		bm = Utils.readBitMap(this, R.drawable.more_xinshougonglve);
		gengduo_xinshougonglve.setBackground(new BitmapDrawable(bm));
		gengduo_xinshougonglve.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(MoreActivity.this,
						More_xinshougonglve.class);
				startActivity(intent);
			}
		});
		// 分享叶子赚
		gengduo_fenxiangyeyuzhuan = findViewById(R.id.gengduo_fenxiangyeyuzhuan);
		bm = Utils.readBitMap(this, R.drawable.more_fenxiangyeyuzhuan);
		gengduo_fenxiangyeyuzhuan.setBackground(new BitmapDrawable(bm));
		gengduo_fenxiangyeyuzhuan.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(MoreActivity.this, Qiandao_share.class);
				//which表明是从更多分享来的
				intent.putExtra("which", "more");
				startActivity(intent);
				//在界面切换时添加动画
				overridePendingTransition(R.anim.slide_left,R.anim.slide_left);
			}
		});
		// 系统公告
		gengduo_xitonggonggao = findViewById(R.id.gengduo_xitonggonggao);
		bm = Utils.readBitMap(this, R.drawable.more_xitonggonggao);
		gengduo_xitonggonggao.setBackground(new BitmapDrawable(bm));
		gengduo_xitonggonggao.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(MoreActivity.this,
						More_xitonggonggao.class);
				startActivity(intent);
			}
		});
		// 关于叶子赚
		gengduo_guanyuyeyuzhuan = findViewById(R.id.gengduo_guanyuyeyuzhuan);
		bm = Utils.readBitMap(this, R.drawable.more_guanyuyeyuzhuan);
		gengduo_guanyuyeyuzhuan.setBackground(new BitmapDrawable(bm));
		gengduo_guanyuyeyuzhuan.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(MoreActivity.this, More_about.class);
				startActivity(intent);
			}
		});
		// 锁屏设置
		gengduo_suopingshezhi = findViewById(R.id.gengduo_ruanjianshengji);
		gengduo_suopingshezhi.setOnClickListener(this);

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Paired with the call in onPause so the analytics library sees when this screen is in the
		// foreground.
		MobclickAgent.onResume(this);
		// 读取锁屏状态，是否打开
		SharedPreferences sharedPreferences = getSharedPreferences(
				"LockScreen_setting", Context.MODE_PRIVATE);
		// Defaults to false when the preference is missing, so a fresh install shows the tile for
		// turning the lock on.
		openlock = sharedPreferences.getBoolean("OPEN", false);
		Bitmap bm;
		// When the lock is on, the tile shows the image for turning it off, and the other way
		// round; reading this on each resume picks up any value stored while another screen was in
		// front.
		if (openlock)
			bm = Utils.readBitMap(this,
					R.drawable.more_locksetting_tounlock);
		else
			bm = Utils.readBitMap(this,
					R.drawable.more_locksetting_tolock);
		gengduo_suopingshezhi.setBackground(new BitmapDrawable(bm));
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Closes the foreground period opened in onResume.
		MobclickAgent.onPause(this);

	}

	// 按返回键时返回主界面
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// Switching to tab 0 shows the home screen; this works only once MainActivity has
			// built its tabs, because mTabHost is null before then.
			MainActivity.mTabHost.setCurrentTab(0);
		}
		// Every key, including back, is reported as unhandled.
		return false;
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.gengduo_ruanjianshengji:
		{
			// Uses the flag cached in onResume, so the choice matches the image currently shown on
			// the tile.
			if (openlock)
			{
				// 跳转到关闭锁屏栏目
				Intent intent = new Intent(this,
						com.valrovo.yeyuzhuan.screenlock.CloseLockChoose.class);
				startActivity(intent);
			} else
			{
				Intent intent = new Intent(this,
						com.valrovo.yeyuzhuan.screenlock.StartLockChoose.class);
				startActivity(intent);
			}
			break;
		}
		}
	}
}
