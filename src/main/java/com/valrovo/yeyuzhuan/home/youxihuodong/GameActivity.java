/*
 * Shows a fixed menu of five rows, each opening its own screen. onCreate copies the names, info
 * strings and visit URLs into five-slot arrays and then calls init, which wires the back and share
 * buttons and attaches MyAdapter with a count of 5. A row tap resolves a class name from
 * home_youxihuodong_gameactivity by position and starts that activity with the row's info string
 * and URL. A static field exposes the running instance between onCreate and onDestroy, and the
 * resume and pause hooks report to MobclickAgent.
 */
package com.valrovo.yeyuzhuan.home.youxihuodong;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.Constants;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.home.qiandao.Qiandao_share;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;
import com.valrovo.yeyuzhuan.utils.Utils;

public class GameActivity extends Activity implements View.OnClickListener {

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null before creation and after
	 * destruction.
	 */
	public static GameActivity gameActivity = null;
	private LinearLayout backlayout;
	private ImageView back;
	private ImageView share;

	private String[] home_youxihuodong_gamename;
	private String[] home_youxihuodong_gameinfo;
	private ListView home_youxihuodong_List;
	/**
	 * Entry 0 names a distinct class, while entries 1 to 4 share one class and differ only in the
	 * extras they receive.
	 */
	private String[] home_youxihuodong_gameactivity = { "com.valrovo.yeyuzhuan.home.youxihuodong.GuaJiangActivity", // 刮奖
			"com.valrovo.yeyuzhuan.home.youxihuodong.GameItemListActivity", // 笑话
			"com.valrovo.yeyuzhuan.home.youxihuodong.GameItemListActivity", // 星座
			"com.valrovo.yeyuzhuan.home.youxihuodong.GameItemListActivity", // 头条
			"com.valrovo.yeyuzhuan.home.youxihuodong.GameItemListActivity" }; // 奇闻

	/**
	 * Passed as the "visiturl" extra; slot 0 stays the empty string.
	 */
	private String[] visiturl = null;
	/**
	 * getView indexes this array directly by position, so its length must cover the adapter count
	 * of 5.
	 */
	private int[] background = { R.drawable.home_youxihuodong_guajiang,
			R.drawable.home_youxihuodong_xiaohua,
			R.drawable.home_youxihuodong_xingzuo,
			R.drawable.home_youxihuodong_toutiao,
			R.drawable.home_youxihuodong_qiwen

	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_youxihuodong_main);
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		gameActivity = this;
		String[] gamenames = { getResources().getString(R.string.home_youxihuodong_gamename1),
				getResources().getString(R.string.home_youxihuodong_gamename2),
				getResources().getString(R.string.home_youxihuodong_gamename3),
				getResources().getString(R.string.home_youxihuodong_gamename4),
				getResources().getString(R.string.home_youxihuodong_gamename5) };

		String[] gameinfos = { getResources().getString(R.string.home_youxihuodong_gameinfo1),
				getResources().getString(R.string.home_youxihuodong_gameinfo2),
				getResources().getString(R.string.home_youxihuodong_gameinfo3),
				getResources().getString(R.string.home_youxihuodong_gameinfo4),
				getResources().getString(R.string.home_youxihuodong_gameinfo5) };
		// Each entry after the first appends Constants.genal(this) to a fixed query, with cate
		// values 2, 4, 1 and 3 for rows 1 to 4.
		String[] visiturls = {
				"",
				"http://api.service.example/androidAPI.php?action=Main_home_articalshare&cate=2" + Constants.genal(GameActivity.this),
				"http://api.service.example/androidAPI.php?action=Main_home_articalshare&cate=4" + Constants.genal(GameActivity.this),
				"http://api.service.example/androidAPI.php?action=Main_home_articalshare&cate=1" + Constants.genal(GameActivity.this),
				"http://api.service.example/androidAPI.php?action=Main_home_articalshare&cate=3" + Constants.genal(GameActivity.this) };

		// Fixed five-slot arrays, while the loop runs to gamenames.length, so a sixth name without larger
		// arrays throws ArrayIndexOutOfBoundsException.
		home_youxihuodong_gamename = new String[5];
		home_youxihuodong_gameinfo = new String[5];
		visiturl = new String[5];
		for (int i = 0; i < gamenames.length; i++) {
			home_youxihuodong_gamename[i] = gamenames[i];
			home_youxihuodong_gameinfo[i] = gameinfos[i];
			visiturl[i] = visiturls[i];
		}

		init();
	}

	private void init() {

		backlayout = (LinearLayout) findViewById(R.id.backlayout);
		backlayout.setOnClickListener(this);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		share = (ImageView) findViewById(R.id.share);
		// Opens Qiandao_share with "which" set to "qiandao", using slide_left as both the enter
		// and exit animation.
		share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(GameActivity.this,
						Qiandao_share.class);
				intent.putExtra("which", "qiandao");
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left, R.anim.slide_left);
			}
		});
		home_youxihuodong_List = (ListView) findViewById(R.id.home_youxihuodong_List);
		home_youxihuodong_List.setDividerHeight(0);
		// The count of 5 is fixed here, so each row index from 0 to 4 reads background, visiturl
		// and home_youxihuodong_gameinfo.
		home_youxihuodong_List.setAdapter(new MyAdapter(GameActivity.this, 5));
	}

	/**
	 * Holds no data of its own: getItem returns null, getItemId returns 0, and every row is drawn
	 * from the activity's arrays by position.
	 */
	private class MyAdapter extends BaseAdapter {

		private ViewHolder viewholder = null;
		private int count;
		private Context mcontext;

		public MyAdapter(Context context, int count) {
			this.count = count;
			this.mcontext = context;

		}

		public int getCount() {
			return count;
		}

		public Object getItem(int i) {
			return null;
		}

		public long getItemId(int i) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A new row is inflated only when there is no recycled view; otherwise the holder
			// cached in the tag is reused.
			if (null == convertView) {
				convertView = LayoutInflater.from(GameActivity.this).inflate(
						R.layout.home_youxihuodong_listitem, null);
				viewholder = new ViewHolder();
				viewholder.gamename = (TextView) convertView
						.findViewById(R.id.home_youxihuodong_list_itemname);
				viewholder.gamelayout = (RelativeLayout) convertView
						.findViewById(R.id.home_youxihuodong_list_itemlayout);
				convertView.setTag(viewholder);
			} else {
				viewholder = (ViewHolder) convertView.getTag();
			}

			// Utils.readBitMap runs for this row's drawable on every getView call, recycled views
			// included, and its result becomes the row background.
			Bitmap bm = Utils.readBitMap(GameActivity.this,
					background[position]);
			BitmapDrawable bd = new BitmapDrawable(bm);
			convertView.setBackground(bd);
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {

					try {
						// Class.forName loads this row's class name, and newInstance builds an
						// Activity object only so its Class can go into the Intent. If the class
						// is missing or construction fails, the exception is caught and printed,
						// and the tap does nothing.
						Activity target = (Activity) Class
								.forName(
										home_youxihuodong_gameactivity[position])
								.newInstance();
						Intent intent = new Intent(mcontext, target
								.getClass());
						// The "title" extra carries the info string rather than the game name.
						intent.putExtra("title",
								home_youxihuodong_gameinfo[position]);
						intent.putExtra("visiturl", visiturl[position]);
						mcontext.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			});
			return convertView;
		}
	}

	/**
	 * Of these fields, getView assigns only gamename and gamelayout.
	 */
	class ViewHolder {

		TextView gamecoin;
		TextView gamename;
		RelativeLayout gamelayout;
		TextView gameinfo;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause, so the analytics library sees when this screen enters
		// and leaves the foreground.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * backlayout and back both route their clicks here, and either one closes the activity.
	 */
	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static handle so it does not point at this instance after destruction.
		gameActivity = null;
	}

}
