/*
 * Shows a dialog-styled screen that offers up to three recommended apps, read as a JSON array from
 * the "recommendtip" preferences, and lets the user tick which ones to download in one step.
 * onCreate reads the caller's extras and wires the buttons in init, then posts message 0 so the
 * handler parses the stored JSON in JSONAnalysis, which posts message 1 to pick and show the rows.
 * The ticked apps live in the parallel final_*_before arrays, which the row checkboxes grow and
 * shrink. The install button writes the unticked entries back to the store and posts message 2,
 * which hands the ticked apps to the OneKeydownloadinstall service, while the share and cancel
 * buttons branch on the "yes" extra and the button count.
 */
package com.valrovo.yeyuzhuan.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.home.qiandao.GainbeforeSHARE;
import com.valrovo.yeyuzhuan.home.qiandao.Qiandao_share;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;
import com.valrovo.yeyuzhuan.service.OneKeydownloadinstall;
import com.valrovo.yeyuzhuan.task.cache.ImageLoader;
import com.valrovo.yeyuzhuan.task.tuijian.myappinfo.TJTaskActivity_Info;
import com.valrovo.yeyuzhuan.utils.Utils;

import java.text.DecimalFormat;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendTip extends Activity {
	// 自定义信息
	private String title, detail;
	/**
	 * Number of buttons the caller asked for: 3 keeps the share button and any other value hides
	 * it; it must be at least 1, since onCreate reads buttondetail[buttonnum - 1].
	 */
	private int buttonnum;
	/**
	 * Parsed-array indexes of the shown rows, one per row; it stays {0, 1, 2} for exactly three
	 * entries, becomes three random distinct indexes for more and becomes 0..n-1 for fewer.
	 */
	private int[] finalnum = { 0, 1, 2 };
	private String[] buttondetail;
	// 获取的存储在xml中的json信息
	private String data, no, yes;
	// 存放在json中的软件的下载链接，积分，名称，简介,taskid,还有总的JSONArray
	private String[] sw_dlurl, final_url_before, final_url_after, sw_icon,
			final_taskid_before, final_taskid_after, final_apkname_before,
			final_apkname_after, final_softid_before, final_softid_after,
			final_jsonarr_before, final_jsonarr_after, task_id, software_id;
	/**
	 * Coin reward per parsed entry; message 1 also uses its length as the entry count when it
	 * copies the JSON texts.
	 */
	public int[] sw_coin;
	private String[] sw_name, sw_intro;
	// 控件
	private TextView recommendtip_title, recommendtip_detail, recommendtip_cancelbutton;
	private Button recommendtip_share, recommendtip_cancel, recommendtip_install;
	private SharedPreferences recommendtip_sp, user_sp;
	private MyAdapter adapter;
	private ListView recommendtip_list;
	/**
	 * Set once the install button has acted, so a second tap can neither store the list again nor
	 * start a second download.
	 */
	private boolean click = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_recommendtip);
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Intent intent = super.getIntent();
		Bundle extras = intent.getExtras();
		// 获取自定义信息
		title = intent.getStringExtra("title");
		detail = intent.getStringExtra("detail");
		buttonnum = intent.getIntExtra("buttonnum", 0);
		buttondetail = extras.getStringArray("buttondetail");
		no = intent.getStringExtra("no");
		yes = intent.getStringExtra("yes");

		// 点击窗口外部不关闭
		this.setFinishOnTouchOutside(false);
		recommendtip_sp = this.getSharedPreferences("recommendtip",
				Context.MODE_PRIVATE);
		user_sp = this.getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		// Empty when nothing was stored; JSONAnalysis then fails to parse it and the list is
		// hidden.
		data = recommendtip_sp.getString("json", "");
		init();

		// Either way the cancel button takes the last label, so buttondetail needs at least
		// buttonnum entries.
		if (buttonnum == 3) {
			recommendtip_cancel.setText(buttondetail[buttonnum - 1]);
		} else {
			recommendtip_share.setVisibility(View.GONE);
			recommendtip_cancel.setText(buttondetail[buttonnum - 1]);
		}
		// Parsing runs from the handler, after init has bound the list and buttons that message 1
		// touches.
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void init() {
		recommendtip_title = (TextView) findViewById(R.id.recommendtip_title);
		recommendtip_title.setText(title);
		recommendtip_detail = (TextView) findViewById(R.id.recommendtip_detail);
		recommendtip_detail.setText(detail);

		// 设置推荐任务提示文字颜色
		if (yes != null) {
			if (yes.equals("yes")) {
				SpannableString detailspan = new SpannableString(detail);
				// Colours characters 21 and 22 of detail red; detail must hold at least 23
				// characters or setSpan throws.
				detailspan.setSpan(new ForegroundColorSpan(Color.RED), 21, 23,
						SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
				recommendtip_detail.setText(detailspan);
			}
		}

		recommendtip_list = (ListView) findViewById(R.id.recommendtip_list);
		recommendtip_list.setDividerHeight(0);
		recommendtip_cancelbutton=(TextView) findViewById(R.id.recommendtip_cancelbutton);
		recommendtip_cancelbutton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		recommendtip_install = (Button) findViewById(R.id.recommendtip_install);
		recommendtip_install.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Acts only when message 1 has picked apps and at least one row is ticked, since
				// ticking adds to final_apkname_before, and only once.
				if (final_apkname_before.length > 0 && !click) {
					// Rebuilds a JSON array text from the unticked entries, so ticked apps drop
					// out of the stored list; e.g. after = [A, "null", B] builds "[A,B," and the
					// last pass trims it to "[A,B]", while an all-"null" array gives "[]".
					String json = "[";
					for (int i = 0; i < final_jsonarr_after.length; i++) {
						if (!final_jsonarr_after[i].equals("null")) {
							json = json + final_jsonarr_after[i] + ",";
						}
						// 去掉末尾多余的逗号
						if (i == final_jsonarr_after.length - 1 && json.endsWith(",")) {
							json = json.substring(0, json.length() - 1);
						}
					}
					json = json + "]";
					SharedPreferences.Editor editor = recommendtip_sp.edit();
					editor.putString("json", json);
					editor.commit();
					// Message 2 starts the download service with the ticked apps and closes this
					// screen.
					handler.sendEmptyMessage(2);
					click = true;
				}

			}
		});
		recommendtip_share = (Button) findViewById(R.id.recommendtip_share);
		recommendtip_share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opens GainbeforeSHARE when yes is "yes", otherwise the check-in share screen
				// with a slide animation; this screen closes in both cases.
				if (yes != null) {
					if (yes.equals("yes")) {
						Intent intent = new Intent(RecommendTip.this,
								GainbeforeSHARE.class);
						intent.putExtra("from", "share");
						startActivity(intent);
					} else {
						Intent intent = new Intent(RecommendTip.this,
								Qiandao_share.class);
						intent.putExtra("which", "qiandao");
						startActivity(intent);
						overridePendingTransition(R.anim.slide_left,
								R.anim.slide_left);
					}
				} else {
					Intent intent = new Intent(RecommendTip.this,
							Qiandao_share.class);
					intent.putExtra("which", "qiandao");
					startActivity(intent);
					overridePendingTransition(R.anim.slide_left,
							R.anim.slide_left);
				}
				finish();
			}
		});
		recommendtip_cancel = (Button) findViewById(R.id.recommendtip_cancel);
		recommendtip_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// With three buttons, a yes of "yes" only closes this screen, any other non-null
				// yes ends the app through SysApplication, and a null yes flags the recommendation
				// list in userInfo for a refresh and sends the task to the background before
				// closing.
				if (buttonnum == 3) {
					if(yes!=null){
						if(yes.equals("yes")){
							finish();
						}else{
							SysApplication.getInstance().exit();
						}
					}else{
						// 设置推荐任务刷新
						SharedPreferences.Editor editor = user_sp.edit();
						editor.putBoolean("needrefresh", true);
						editor.putBoolean("Reflash_tuijian", true);
						editor.commit();
						moveTaskToBack(true);
						finish();
					}
				} else {
					finish();
				}
			}
		});
	}

	/**
	 * Message 0 parses the stored JSON, message 1 picks and shows the rows or hides the list, and
	 * message 2 starts the download service.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				JSONAnalysis(data);
			} else if (msg.what == 1) {
				// The "no" extra forces the no-app branch by blanking the first URL.
				if (no != null) {
					if (no.equals("no")) {
						sw_dlurl[0] = "";
					}
				}
				// 没有软件时隐藏列表和一键下载按钮
				if (!sw_dlurl[0].equals("")) {
					// 复制json数组，不足3个时按顺序选取全部软件
					final_jsonarr_after = new String[final_jsonarr_before.length];
					// For 1 or 2 entries finalnum becomes 0..n-1: each pass reallocates it
					// zero-filled and sets slot i, e.g. n = 2 gives [0, 0] and then [0, 1].
					for (int i = 0; i < sw_coin.length; i++) {
						final_jsonarr_after[i] = final_jsonarr_before[i];
						if (final_jsonarr_before.length < 3) {
							finalnum = new int[final_jsonarr_before.length];
							finalnum[i] = i;
						}
					}

					final_url_before = new String[finalnum.length];
					final_taskid_before = new String[finalnum.length];
					final_apkname_before = new String[finalnum.length];
					final_softid_before = new String[finalnum.length];
					// Each shown row starts ticked: its JSON text becomes "null" in
					// final_jsonarr_after and its URL, task id, name and software id enter the
					// before arrays, so with no change the install button downloads every shown
					// app.
					for (int i = 0; i < finalnum.length; i++) {
						final_jsonarr_after[finalnum[i]] = "null";
						final_url_before[i] = sw_dlurl[finalnum[i]];

						// 一键下载需要的软件的taskid,软件名称,产品id
						final_taskid_before[i] = task_id[finalnum[i]];
						final_apkname_before[i] = sw_name[finalnum[i]];
						final_softid_before[i] = software_id[finalnum[i]];
					}
					adapter = new MyAdapter(finalnum.length, RecommendTip.this);
					recommendtip_list.setAdapter(adapter);
				} else {
					// Reached for no entries, a failed parse or the "no" extra.
					recommendtip_list.setVisibility(View.GONE);
					recommendtip_install.setVisibility(View.GONE);
				}
			} else if (msg.what == 2) {
				// The four arrays are parallel: index i of each describes the same ticked app.
				Intent intent = new Intent(RecommendTip.this,
						OneKeydownloadinstall.class);
				Bundle bundle = new Bundle();
				bundle.putStringArray("downloadurl", final_url_before);
				bundle.putStringArray("taskid", final_taskid_before);
				bundle.putStringArray("apkname", final_apkname_before);
				bundle.putStringArray("softid", final_softid_before);
				intent.putExtras(bundle);

				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startService(intent);
				finish();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Fills parallel arrays indexed like the JSON array of the named entries. An entry whose
	 * tuijian_name is "null" or empty is no app: it is left out, so it is neither shown, nor
	 * downloaded, nor written back.
	 */
	protected void JSONAnalysis(String json) {
		try {
			// jsonArr keeps only entries with a real tuijian_name; an entry without that key makes
			// getString throw, which lands in the catch and hides the list.
			JSONArray all = new JSONArray(json), jsonArr = new JSONArray();
			for (int i = 0; i < all.length(); i++) {
				if (!all.getJSONObject(i).getString("tuijian_name").equals("null")
						&& !all.getJSONObject(i).getString("tuijian_name").equals("")) {
					jsonArr.put(all.get(i));
				}
			}
			sw_coin = new int[jsonArr.length()];
			sw_dlurl = new String[jsonArr.length()];
			sw_icon = new String[jsonArr.length()];
			task_id = new String[jsonArr.length()];
			software_id = new String[jsonArr.length()];
			sw_intro = new String[jsonArr.length()];
			sw_name = new String[jsonArr.length()];
			final_jsonarr_before = new String[jsonArr.length()];
			for (int i = 0; i < jsonArr.length(); i++) {
				// Each entry's JSON text is kept so that unticked apps can be written back to the
				// store as they were.
				final_jsonarr_before[i] = jsonArr.get(i) + "";
				// 从json中获取所有地址链接
				JSONObject json2 = (JSONObject) jsonArr.get(i);
				if (!json2.getString("tuijian_name").equals("null")
						&& !json2.getString("tuijian_name").equals("")) {
					sw_coin[i] = json2.getInt("tuijian_coin");
					sw_dlurl[i] = json2.getString("tuijian_downloadurl");
					sw_icon[i] = json2.getString("tuijian_icon");
					task_id[i] = json2.getString("tuijian_id");
					software_id[i] = json2.getString("software_id");
					sw_intro[i] = json2.getString("tuijian_intro");
					sw_name[i] = json2.getString("tuijian_name");
				}
			}
			// More than three entries gives three distinct random indexes; three or fewer leave
			// finalnum for message 1 to set.
			if (sw_dlurl.length > 3) {
				finalnum = getrandom(sw_dlurl.length);
			}
			// With no entries sw_name[0] is out of range; the exception is caught below and the
			// list is hidden.
			if (sw_name[0] != null) {
				handler.sendMessageDelayed(handler.obtainMessage(1), 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// 解析失败时隐藏推荐列表
			sw_dlurl = new String[1];
			sw_dlurl[0] = "";
			handler.sendMessageDelayed(handler.obtainMessage(1), 0);
		}
	}
	// 从0到max-1中取3个不重复的随机数
	public int[] getrandom(int max){
		// Draws until three distinct values in 0..max-1 are kept, so max must be at least 3 or the
		// loop never ends. A fresh Random seeded from the clock is made on each pass, so draws
		// within the same millisecond repeat one value and are rejected until the clock moves on.
		int intRd = 0;    //存放随机数
		int count = 0;    //记录生成的随机数个数
		int flag = 0;    //是否已经生成过标志
		int[] intRet=new int[3];    //返回的值
		while(count<3){
			Random rdm = new Random(System.currentTimeMillis());
			intRd = Math.abs(rdm.nextInt()) % max;
			// flag becomes 1 when the draw matches a kept value; with count 0 it is still its
			// initial 0, so the first draw is always kept.
			for(int i = 0; i < count; i++){
				if(intRet[i] == intRd){
					flag = 1;
					break;
				}else
					flag = 0;
			}
			if(flag == 0){
				intRet[count] = intRd;
				count++;
			}
		}
		return intRet;
	}
	/**
	 * Shows one row per shown app; row position p maps to parsed index finalnum[p], and each row's
	 * checkbox edits the activity's ticked-app arrays.
	 */
	class MyAdapter extends BaseAdapter {
		private int mCount;
		private Context mContext;
		private boolean mBusy = false;
		private ImageLoader mImageLoader;

		public MyAdapter(int count, Context ctx) {
			mCount = count;
			mContext = ctx;
			mImageLoader = new ImageLoader(ctx);
		}

		public void setFlagBusy(boolean busy) {
			this.mBusy = busy;
		}

		public ImageLoader getImageLoader() {
			return mImageLoader;
		}

		@Override
		public int getCount() {
			return mCount;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
							ViewGroup parent) {
			final ViewHolder viewHolder;
			// Views are inflated and the checkbox listener is attached only once per row view;
			// reused views keep both through the ViewHolder tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.recommendtip_tuijian_item, null);
				viewHolder = new ViewHolder();
				viewHolder.recommendtip_tuijian_name = (TextView) convertView
						.findViewById(R.id.recommendtip_name);
				viewHolder.recommendtip_tuijian_name.setSingleLine();
				viewHolder.recommendtip_tuijian_name
						.setEllipsize(TextUtils.TruncateAt.END);
				viewHolder.recommendtip_tuijian_coin = (TextView) convertView
						.findViewById(R.id.recommendtip_coin);
				viewHolder.recommendtip_tuijian_choose = (CheckBox) convertView
						.findViewById(R.id.recommendtip_choose);

				// The listener reads its row from the checkbox tag, because a reused view may now
				// show another position than the one it was built for.
				viewHolder.recommendtip_tuijian_choose
						.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							public void onCheckedChanged(
									CompoundButton buttonview, boolean state) {
								// The row the view shows now: a reused view shows another position.
								int position = (Integer) buttonview.getTag();
								if (state == final_jsonarr_after[finalnum[position]].equals("null")) {
									return;// getView only shows the row's selection
								}
								// Write position in the shrunk arrays when a row is unticked.
								int num = 0;
								// Ticking appends the row's four values after the existing ones,
								// copying through the after arrays; e.g. two ticked apps grow to
								// three, with the new one last.
								if (state) {
									final_url_after = new String[final_url_before.length + 1];
									final_taskid_after = new String[final_taskid_before.length + 1];
									final_apkname_after = new String[final_apkname_before.length + 1];
									final_softid_after = new String[final_softid_before.length + 1];
									for (int i = 0; i < final_url_before.length; i++) {
										final_url_after[i] = final_url_before[i];
										final_taskid_after[i] = final_taskid_before[i];
										final_apkname_after[i] = final_apkname_before[i];
										final_softid_after[i] = final_softid_before[i];
									}
									// 在干净数组后面增加一个
									// checked部分需要的软件的下载链接，taskid,apkname,softid
									final_url_after[final_url_before.length] = sw_dlurl[finalnum[position]];
									final_taskid_after[final_taskid_before.length] = task_id[finalnum[position]];
									final_apkname_after[final_apkname_before.length] = sw_name[finalnum[position]];
									final_softid_after[final_softid_before.length] = software_id[finalnum[position]];
									// 对原始json数组剔除一个
									final_jsonarr_after[finalnum[position]] = "null";
									final_url_before = new String[final_url_after.length];
									final_taskid_before = new String[final_taskid_after.length];
									final_apkname_before = new String[final_apkname_after.length];
									final_softid_before = new String[final_softid_after.length];
									for (int i = 0; i < final_url_after.length; i++) {
										final_url_before[i] = final_url_after[i];
										final_taskid_before[i] = final_taskid_after[i];
										final_apkname_before[i] = final_apkname_after[i];
										final_softid_before[i] = final_softid_after[i];
									}
								} else {
									// Unticking keeps each entry whose URL differs from the row's
									// URL; the after arrays are one shorter, so that URL must
									// appear exactly once in final_url_before.
									final_url_after = new String[final_url_before.length - 1];
									final_taskid_after = new String[final_taskid_before.length - 1];
									final_apkname_after = new String[final_apkname_before.length - 1];
									final_softid_after = new String[final_softid_before.length - 1];
									for (int i = 0; i < final_url_before.length; i++) {
										if (!final_url_before[i]
												.equals(sw_dlurl[finalnum[position]])) {
											final_url_after[num] = final_url_before[i];
											final_taskid_after[num] = final_taskid_before[i];
											final_apkname_after[num] = final_apkname_before[i];
											final_softid_after[num] = final_softid_before[i];
											num++;
										}
									}
									// 对原始json数组还原
									final_jsonarr_after[finalnum[position]] = final_jsonarr_before[finalnum[position]];
									final_url_before = new String[final_url_after.length];
									final_taskid_before = new String[final_taskid_after.length];
									final_apkname_before = new String[final_apkname_after.length];
									final_softid_before = new String[final_softid_after.length];
									for (int i = 0; i < final_url_after.length; i++) {
										final_url_before[i] = final_url_after[i];
										final_taskid_before[i] = final_taskid_after[i];
										final_apkname_before[i] = final_apkname_after[i];
										final_softid_before[i] = final_softid_after[i];
									}
								}
							}
						});
				viewHolder.recommendtip_tuijian_intro = (TextView) convertView
						.findViewById(R.id.recommendtip_intro);
				viewHolder.recommendtip_tuijian_intro.setSingleLine();
				viewHolder.recommendtip_tuijian_intro
						.setEllipsize(TextUtils.TruncateAt.END);
				viewHolder.recommendtip_tuijian_icon = (ImageView) convertView
						.findViewById(R.id.recommendtip_icon);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// A shown row is selected while its JSON entry is marked "null".
			viewHolder.recommendtip_tuijian_choose.setTag(position);
			// setChecked fires the listener when the state changes; the listener's early return
			// stops this from editing the arrays a second time.
			viewHolder.recommendtip_tuijian_choose.setChecked(final_jsonarr_after[finalnum[position]].equals("null"));
			// A local placeholder icon is shown before the row's icon URL is handed to
			// mImageLoader.
			Bitmap bm = Utils.readBitMap(mContext,
					R.drawable.task_tuijian_itemicon);
			BitmapDrawable bd = new BitmapDrawable(bm);
			viewHolder.recommendtip_tuijian_icon.setImageDrawable(bd);
			// 软件名称
			viewHolder.recommendtip_tuijian_name
					.setText(sw_name[finalnum[position]]);
			// 软件获得金币,万
			float num = (float) sw_coin[finalnum[position]] / 10000;
			// Coins are shown in units of ten thousand with one decimal, e.g. 15000 gives 1.5 and
			// "1.5万", while 123456 gives "12.3万".
			DecimalFormat df = new DecimalFormat("0.0");
			String coin = df.format(num) + "万";
			viewHolder.recommendtip_tuijian_coin.setText(coin);
			// 简介
			viewHolder.recommendtip_tuijian_intro
					.setText(sw_intro[finalnum[position]]);
			if (!mBusy) {
				mImageLoader.DisplayImage(sw_icon[finalnum[position]],
						viewHolder.recommendtip_tuijian_icon, false);
			} else {
				mImageLoader.DisplayImage(sw_icon[finalnum[position]],
						viewHolder.recommendtip_tuijian_icon, false);
			}
			return convertView;
		}

		/**
		 * Caches a row's child views so getView looks each of them up only once per inflated view.
		 */
		class ViewHolder {
			TextView recommendtip_tuijian_name;
			TextView recommendtip_tuijian_coin;
			CheckBox recommendtip_tuijian_choose;
			ImageView recommendtip_tuijian_icon;
			TextView recommendtip_tuijian_intro;
		}
	}

	@Override
	protected void onDestroy() {
		// Also closes the screen held in TJTaskActivity_Info.tuijiantask, when it is set, whenever
		// this screen is destroyed.
		super.onDestroy();
		//关闭掉tuijian_item_showinfo
		if (TJTaskActivity_Info.tuijiantask != null) {
			TJTaskActivity_Info.tuijiantask.finish();
		}
	}
}
