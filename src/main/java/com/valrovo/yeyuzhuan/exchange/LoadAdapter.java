/*
 * Builds the rows of the amount list for payment choice 4 or 5 from the fixed money and coin
 * tables, preparing labels, icons and per-row values in the constructor. getView reports ten rows:
 * the first five show data and open ItemDetailActivity with that row's values when tapped, and the
 * rest are blank filler rows. Text size scales with the larger screen side, and row colours
 * alternate. clear must be called once the list is gone, because it recycles every bitmap the
 * adapter holds.
 */
package com.valrovo.yeyuzhuan.exchange;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.utils.Utils;

public class LoadAdapter extends BaseAdapter
{

	private Context mContext;

	private int mChoose;

	/**
	 * Read in pairs by index, so both tables must keep the five entries the constructor loops
	 * over.
	 */
	private int[] money =
	{ 1, 30, 50, 100, 500 };// 金额(元)
	private int[] coins =
	{ 10, 305, 490, 980, 4900 };// 金币(万)

	private int[] itemmoney;
	private int[] itemcoins;

	/**
	 * Filled only for choices 4 and 5, each array then holding five entries, one per money table
	 * entry.
	 */
	private String[] type;
	private String[] itemdata;
	private Bitmap btnBitmap;
	private Bitmap[] rawBitmap;

	public LoadAdapter(int choose, Context context)
	{
		mChoose = choose;
		mContext = context;
		// One arrow bitmap is shared by every data row.
		btnBitmap = Utils.readBitMap(mContext, R.drawable.task_next_btn_detail);

		switch (mChoose)
		{
		case 4:
			// 财付通
			type = new String[5];
			itemdata = new String[5];
			rawBitmap = new Bitmap[5];

			itemmoney = new int[5];
			itemcoins = new int[5];
			for (int i = 0; i < 5; i++)
			{
				type[i] = "财付通充值";

				// For example, index 2 gives "财付通充值50元(490万金币)".
				itemdata[i] = "财付通充值" + money[i] + "元(" + coins[i] + "万金币)";
				rawBitmap[i] = Utils.readBitMap(mContext, R.drawable.exchange_choosedetail_caifutong);
				itemmoney[i] = money[i];
				itemcoins[i] = coins[i];

			}
			break;
		case 5:
			// 支付宝
			type = new String[5];
			itemdata = new String[5];
			rawBitmap = new Bitmap[5];

			itemmoney = new int[5];
			itemcoins = new int[5];
			for (int i = 0; i < 5; i++)
			{
				type[i] = "支付宝充值";
				itemdata[i] = "支付宝充值" + money[i] + "元(" + coins[i] + "万金币)";
				rawBitmap[i] = Utils.readBitMap(mContext, R.drawable.exchange_choosedetail_zhifubao);
				itemmoney[i] = money[i];
				itemcoins[i] = coins[i];
			}
			break;
		}
	}

	/**
	 * Called from ItemChooseActivity.onDestroy. Afterwards the bitmaps are recycled and itemdata
	 * is null, so the adapter must not draw rows again.
	 */
	public void clear()
	{
		itemdata = null;
		for (int i = 0; i < rawBitmap.length; i++)
		{
			if (rawBitmap[i] != null)
			{
				rawBitmap[i].recycle();
			}
		}
		if (btnBitmap != null)
		{
			btnBitmap.recycle();
		}
	}
	
	class ViewHolder
	{

		TextView itemdata;
		ImageView itembtn;
		ImageView itemimg;

	}

	@Override
	public int getCount()
	{
		// Fixed at ten, so five filler rows follow the five data rows.
		return 10;
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder = null;
		if (convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.exchange_choose_detail, null);

			viewHolder = new ViewHolder();

			viewHolder.itemdata = (TextView) convertView.findViewById(R.id.exchange_choose_itemdata);
			viewHolder.itembtn = (ImageView) convertView.findViewById(R.id.exchange_choose_itembtn);
			viewHolder.itemimg = (ImageView) convertView.findViewById(R.id.exchange_choose_itemimg);

			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Read for every row; the larger side drives adjustFontSize.
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = wm.getDefaultDisplay().getWidth();
		int screenHeight = wm.getDefaultDisplay().getHeight();

		viewHolder.itemdata.setTextSize(adjustFontSize(screenWidth, screenHeight));
		// A width of exactly 1080 gets the computed size minus 9; a 1080x1920 screen gives
		// 10*1920/720 = 26, then 26 - 9 = 17.
		if (screenWidth == 1080)
		{
			viewHolder.itemdata.setTextSize(adjustFontSize(screenWidth, screenHeight) - 9);
		}

		if (itemdata.length > position)
		{
			viewHolder.itemdata.setText(itemdata[position]);
			viewHolder.itembtn.setImageBitmap(btnBitmap);
			viewHolder.itemimg.setImageBitmap(rawBitmap[position]);

			// Each Bundle is merged into the intent, so the detail screen gets title, itemnumber
			// (one-based), coin1 (from the money table), coin2 (from the coin table) and type.
			convertView.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{

					Intent intent = new Intent(mContext, ItemDetailActivity.class);

					Bundle bundle1 = new Bundle();
					bundle1.putInt("title", mChoose);

					Bundle bundle2 = new Bundle();
					bundle2.putInt("itemnumber", position + 1);

					Bundle bundle3 = new Bundle();
					bundle3.putInt("coin1", itemmoney[position]);

					Bundle bundle4 = new Bundle();
					bundle4.putInt("coin2", itemcoins[position]);

					Bundle bundle5 = new Bundle();
					bundle5.putString("type", type[position]);

					intent.putExtras(bundle1);
					intent.putExtras(bundle2);
					intent.putExtras(bundle3);
					intent.putExtras(bundle4);
					intent.putExtras(bundle5);

					mContext.startActivity(intent);

				}
			});
		}
		else
		{
			viewHolder.itemdata.setText("");
			viewHolder.itembtn.setImageBitmap(null);
			viewHolder.itemimg.setImageBitmap(null);

			// Replaces any listener that a recycled data row still carries, so tapping a filler
			// row does nothing.
			convertView.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{

				}
			});
		}

		// Data rows alternate by position parity. Filler rows all take one colour chosen by the
		// parity of the data count, which with five data rows is the odd-row colour.
		if ((position % 2 == 0) && (itemdata.length > position))
		{
			// 偶数行
			convertView.setBackgroundColor(0xFFFDC642);
		}
		else if ((position % 2 != 0) && (itemdata.length > position))
		{
			convertView.setBackgroundColor(0xFFF9F08C);
		}else if(itemdata.length<=position){
			
			if(itemdata.length%2==0){
				convertView.setBackgroundColor(0xFFFDC642);
			}else{
				convertView.setBackgroundColor(0xFFF9F08C);
			}
			
		}

		return convertView;
	}

	/**
	 * Scales a base size of 10 by the larger screen side over 720, using integer division and a
	 * floor of 13: 1280 gives 12800 / 720 = 17, while 800 gives 11 and is raised to 13.
	 */
	public int adjustFontSize(int screenWidth, int screenHeight)
	{
		screenWidth = screenWidth > screenHeight ? screenWidth : screenHeight;

		int rulerWidth = 720;
		int fontSize = 10;

		return fontSize * screenWidth / rulerWidth < 13 ? 13 : fontSize * screenWidth / rulerWidth;
	}

}
