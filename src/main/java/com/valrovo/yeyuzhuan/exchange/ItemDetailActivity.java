/*
 * Collects the account that will receive a cash-out and passes it to SubmitActivity. onCreate
 * reads title, coin1 (yuan), coin2 (ten-thousands of coins) and type from the extras to fill in
 * the texts, and chooses the picture and prompt by title. Submit requires two matching, non-empty
 * account entries before it starts SubmitActivity with the amounts. The static itemDetailActivity
 * holds the current instance from onCreate until onDestroy, and onResume and onPause report to
 * MobclickAgent.
 */
package com.valrovo.yeyuzhuan.exchange;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;
import com.valrovo.yeyuzhuan.utils.Utils;

/**
 * 兑换详情：填写充值账号，提交到确认窗口
 */
public class ItemDetailActivity extends Activity
{
	/**
	 * Set in onCreate and cleared in onDestroy, so it is non-null only while this screen exists.
	 */
	static ItemDetailActivity itemDetailActivity;

	private EditText exchange_detail_nextinput1;
	private EditText exchange_detail_nextinput2;

	private String type;
	private int money;// 金额(元)
	private int coins;// 金币(万)

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exchange_itemdetail);
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		itemDetailActivity = this;

		Bundle bundle = getIntent().getExtras();
		int title = bundle.getInt("title");
		money = bundle.getInt("coin1");
		coins = bundle.getInt("coin2");
		type = bundle.getString("type");

		TextView toptitle = (TextView) findViewById(R.id.exchange_detail_toptitle);
		// For example, type X with money 10 shows "X10元".
		toptitle.setText(type + money + "元");

		ImageView img = (ImageView) findViewById(R.id.exchange_detail_img);
		TextView instru2 = (TextView) findViewById(R.id.exchange_detail_nextinstru2);
		// Title 4 selects the 财付通 picture and the QQ-number prompt; any other value uses the 支付宝
		// picture and prompt.
		if (title == 4)
		{
			img.setImageBitmap(Utils.readBitMap(this, R.drawable.exchange_choosedetail_caifutong));
			instru2.setText("请输入您的财付通账号（QQ号）：");
		}
		else
		{
			img.setImageBitmap(Utils.readBitMap(this, R.drawable.exchange_choosedetail_zhifubao));
			instru2.setText("请输入您的支付宝账号：");
		}

		TextView instru1 = (TextView) findViewById(R.id.exchange_detail_nextinstru1);
		// For example, money 10 and coins 12 show "充值10元，需要12万金币".
		instru1.setText("充值" + money + "元，需要" + coins + "万金币");

		exchange_detail_nextinput1 = (EditText) findViewById(R.id.exchange_detail_nextinput1);
		exchange_detail_nextinput2 = (EditText) findViewById(R.id.exchange_detail_nextinput2);

		Button back = (Button) findViewById(R.id.exchange_detail_topbackbtn);
		back.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		Button submit = (Button) findViewById(R.id.exchange_detail_nextsubmit);
		submit.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				String account = exchange_detail_nextinput1.getText().toString().trim();
				if (account.equals(""))
				{
					Toast.makeText(ItemDetailActivity.this, "请输入账号", Toast.LENGTH_SHORT).show();
				}
				else if (!account.equals(exchange_detail_nextinput2.getText().toString().trim()))
				{
					Toast.makeText(ItemDetailActivity.this, "两次输入的账号不一致", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// 确认窗口
					Intent intent = new Intent(ItemDetailActivity.this, SubmitActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("type", type);
					// The amount goes under the key "momey", so the receiving screen must read
					// that exact key.
					bundle.putInt("momey", money);
					// coins is in units of ten thousand, so 12 is sent as 120000 coins.
					bundle.putInt("coin", coins * 10000);
					intent.putExtras(bundle);
					// account is added as a separate extra on the intent, next to the bundle.
					intent.putExtra("account", account);
					// This screen stays open underneath the confirmation window; it is not
					// finished here.
					startActivity(intent);
				}
			}
		});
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
		itemDetailActivity = null;
	}
}
