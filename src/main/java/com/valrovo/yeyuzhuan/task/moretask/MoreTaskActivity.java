/*
 * Shows the channel list. Three parallel arrays hold, for each row, the activity to open, the
 * channel name and the coin text, and the adapter draws one row per entry. Tapping a row or its
 * button starts that row's activity with the name and coin text as the qudaoname and qudaocoin
 * extras. The analytics agent is told of each resume and pause.
 */
package com.valrovo.yeyuzhuan.task.moretask;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;

/**
 * 更多任务：积分墙渠道列表，点击进入对应渠道页
 */
public class MoreTaskActivity extends Activity {
	// 渠道页、渠道名、可赚金币，与首页的渠道入口一致
	private final Class<?>[] qudao = { SDK_DuoMengActivity.class,
			SDK_MiDiActivity.class, SDK_YouMiActivity.class,
			SDK_WanPuActivity.class, SDK_LiMeiActivity.class };
	/**
	 * Must match qudao in length and order: getCount uses qudao.length, so a shorter array here
	 * throws when the extra row is drawn or opened.
	 */
	private final String[] qudaoname = { "多多", "迪迪", "蜜蜜", "万万", "美美" };
	private final String[] qudaocoin = { "89万+", "78万+", "97万+", "88万+", "85万+" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_more);
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		ListView list = (ListView) findViewById(R.id.task_gengduo_detail1_list);
		list.setAdapter(new QudaoAdapter());
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * position indexes all three arrays; e.g. 2 opens SDK_YouMiActivity with the third name and
	 * the third coin text.
	 */
	private void open(int position) {
		Intent intent = new Intent(this, qudao[position]);
		intent.putExtra("qudaoname", qudaoname[position]);
		intent.putExtra("qudaocoin", qudaocoin[position]);
		startActivity(intent);
	}

	class QudaoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return qudao.length;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(MoreTaskActivity.this).inflate(
						R.layout.task_more_detail1, parent, false);
			}
			ImageView img = (ImageView) convertView.findViewById(R.id.moretask_img);
			// Icons alternate by position: rows 0, 2 and 4 get the first image, rows 1 and 3 the
			// second.
			img.setImageResource(position % 2 == 0 ? R.drawable.home_moretask1
					: R.drawable.home_moretask2);
			TextView title = (TextView) convertView.findViewById(R.id.task_moretask_title1);
			title.setText(qudaoname[position]);
			TextView gain = (TextView) convertView.findViewById(R.id.task_moretask_gain);
			gain.setText(qudaocoin[position]);
			// A new listener is made on every bind, so a recycled row opens its current position,
			// not the one it was first created for.
			View.OnClickListener click = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					open(position);
				}
			};
			convertView.setOnClickListener(click);
			convertView.findViewById(R.id.moretask_viewbtn).setOnClickListener(click);
			return convertView;
		}
	}
}
