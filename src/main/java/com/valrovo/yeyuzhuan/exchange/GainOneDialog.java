/*
 * Shows a portrait dialog that cannot be dismissed, telling the user a submitted exchange went
 * through, with the value of the "processnum" extra placed between two string resources. Its two
 * buttons close the activities of the exchange flow through their static instance fields. OK also
 * closes the item list and switches the main tab host to index 1, while cancel closes only the
 * item detail screen and leaves the list open.
 */
package com.valrovo.yeyuzhuan.exchange;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.MainActivity;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;

public class GainOneDialog extends Activity
{
	/**
	 * Overwritten in onCreate by the "processnum" extra, which SubmitActivity fills with the
	 * server's "submit" value.
	 */
	private String processnum = "5";

	private Button exchange_gainonetips_ok;
	private Button exchange_gainonetips_cancle;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_gainone);
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Keeps a touch outside the window from closing the dialog, so one of the two buttons must
		// be used.
		setFinishOnTouchOutside(false);

		Intent i = super.getIntent();
		processnum = i.getStringExtra("processnum");
		String gainonetip1 = this.getResources().getString(R.string.exchange_gainonetip1);
		String gainonetip2 = this.getResources().getString(R.string.exchange_gainonetip2);
		String process = gainonetip1 + processnum + gainonetip2;
		TextView text = (TextView) this.findViewById(R.id.exchange_gainonetips_text);
		text.setText(process);

		// 确定
		exchange_gainonetips_ok = (Button) this.findViewById(R.id.exchange_gainonetips_ok);
		exchange_gainonetips_ok.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Relies on MainActivity's static tab host and on ItemChooseActivity still being
				// open, since its static field is cleared in onDestroy.
				MainActivity.mTabHost.setCurrentTab(1);
				ItemChooseActivity.iChooseActivity.finish();
				ItemDetailActivity.itemDetailActivity.finish();
				GainOneDialog.this.finish();
			}
		});

		// 取消
		exchange_gainonetips_cancle = (Button) this.findViewById(R.id.exchange_gainonetips_cancle);
		exchange_gainonetips_cancle.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				ItemDetailActivity.itemDetailActivity.finish();
				GainOneDialog.this.finish();
			}
		});
	}

	@Override
	public void onResume()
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
}
