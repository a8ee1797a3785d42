/*
 * Lists the exchange amounts for one payment channel, chosen by the "choose" int extra. Values 4
 * and 5 get their own title, and the same value goes to LoadAdapter, which builds the rows and
 * opens the detail screen on a tap. The activity publishes itself in a static field so the result
 * dialog can finish it, and it clears that field and the adapter's bitmaps when destroyed. A share
 * icon opens the sign-in share screen, and both the back button and the back layout finish the
 * activity.
 */
package com.valrovo.yeyuzhuan.exchange;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.home.qiandao.Qiandao_share;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;

public class ItemChooseActivity extends Activity implements OnClickListener
{
	/**
	 * Set in onCreate and cleared in onDestroy; GainOneDialog calls finish on it, so it is
	 * non-null only while this screen exists.
	 */
	static ItemChooseActivity iChooseActivity;
	private Button exchange_choose_topbackbtn;
	private TextView exchange_choose_topname;
	private LinearLayout backlayout;
	private int choose;
	private ListView mListview;
	private LoadAdapter adapter;
	
	private ImageView share;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exchange_itemchoose);
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		iChooseActivity = this;

		Intent intent = super.getIntent();
		Bundle bundle = new Bundle();
		bundle = intent.getExtras();
		// getExtras is expected to be non-null here; the empty Bundle created above is replaced
		// right away.
		choose = bundle.getInt("choose");
		share=(ImageView) findViewById(R.id.share);
		share.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(ItemChooseActivity.this, Qiandao_share.class);
				intent.putExtra("which", "qiandao");
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left, R.anim.slide_left);			
			
				
			}
		});

		exchange_choose_topname = (TextView) findViewById(R.id.exchange_choose_topname);
		switch (choose)
		{
		// Values other than 4 and 5 keep the title from the layout.
		case 4:
			exchange_choose_topname.setText(R.string.exchange_title_caifutong);
			break;
		case 5:
			exchange_choose_topname.setText(R.string.exchange_title_zhifubao);
			break;

		default:
			break;
		}

		adapter = new LoadAdapter(choose, this);
		mListview = (ListView) findViewById(R.id.exchange_choose_detail_listview);
		mListview.setAdapter(adapter);
		// Rows carry their own background colours, so the divider is hidden.
		mListview.setDividerHeight(0);

		exchange_choose_topbackbtn = (Button) findViewById(R.id.exchange_choose_topbackbtn);
		exchange_choose_topbackbtn.setOnClickListener(this);
		
		backlayout=(LinearLayout) findViewById(R.id.backlayout);
		backlayout.setOnClickListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		iChooseActivity = null;
		// Recycles the adapter's bitmaps only once the list can no longer draw them.
		adapter.clear();// 列表不再显示时才释放图片
	}

	@Override
	public void onClick(View v)
	{
		// Only the back button and the back layout register this listener, so any click here means
		// going back.
		finish();
	}

}
