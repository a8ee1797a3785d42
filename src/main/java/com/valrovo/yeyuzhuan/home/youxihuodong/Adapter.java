/*
 * Feeds a ListView from parallel lists, where entry i of each list describes row i, and shows each
 * row's title with a share button. A tap on the share button reads "accesstask" from the
 * "userInfo" preferences and opens either NoAccessTaskActivity or GainbeforeSHARE with the row's
 * share fields. A tap on the row itself may open WebActivity. refresh swaps every list and the row
 * count at once, then redraws the list.
 */
package com.valrovo.yeyuzhuan.home.youxihuodong;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.home.qiandao.GainbeforeSHARE;
import com.valrovo.yeyuzhuan.utils.Utils;

import java.util.ArrayList;

public class Adapter extends BaseAdapter {

	class ViewHolder {
		TextView NameView;

		TextView sharebutton;

	}

	/**
	 * A single holder field is reassigned on each getView call, so it only refers to the row
	 * currently being built.
	 */
	ViewHolder viewHolder = null;
	/**
	 * getCount reports this count without checking it against the list sizes, so every list must
	 * hold at least mCount entries or getView throws IndexOutOfBoundsException.
	 */
	private int mCount;
	private Context mContext;
	/**
	 * An empty share_id string marks a row that has no share target.
	 */
	private ArrayList<String> share_id;
	private ArrayList<String> sharetext_title;
	private ArrayList<String> sharetext_body;
	private ArrayList<String> shareimg_url;
	private ArrayList<String> share_url;

	private ArrayList<String> detailtext_title;

	public Adapter(int mCount, Context mContext, ArrayList<String> share_id,
			ArrayList<String> detailtext_title,
			ArrayList<String> sharetext_title,
			ArrayList<String> sharetext_body, ArrayList<String> shareimg_url,
			ArrayList<String> share_url)

	{
		this.mCount = mCount;
		this.mContext = mContext;
		this.share_id = share_id;
		this.detailtext_title = detailtext_title;
		this.sharetext_title = sharetext_title;
		this.sharetext_body = sharetext_body;
		this.shareimg_url = shareimg_url;
		this.share_url = share_url;

	}

	/**
	 * Stores the new lists by reference rather than copying them, then notifyDataSetChanged makes
	 * the ListView call getCount and getView again.
	 */
	public void refresh(int mCount, Context mContext,
			ArrayList<String> share_id, ArrayList<String> detailtext_title,
			ArrayList<String> sharetext_title,
			ArrayList<String> sharetext_body, ArrayList<String> shareimg_url,
			ArrayList<String> share_url)

	{
		this.mCount = mCount;
		this.mContext = mContext;

		this.share_id = share_id;
		this.detailtext_title = detailtext_title;
		this.sharetext_title = sharetext_title;
		this.sharetext_body = sharetext_body;
		this.shareimg_url = shareimg_url;
		this.share_url = share_url;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mCount;
	}

	/**
	 * Returns the boxed position instead of row data, and getItemId likewise uses the position as
	 * the id.
	 */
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

		// A null convertView means no recycled row is available, so one is inflated and its holder
		// is cached as the tag. Otherwise the cached holder is reused and findViewById is skipped.
		if (convertView == null) {
			// 创建视图
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.home_youxihuodong_gameitem, null);
			// 创建一个ViewHolder
			viewHolder = new ViewHolder();

			// 初始化组件
			viewHolder.NameView = (TextView) convertView
					.findViewById(R.id.home_youxihuodong_list_itemname);
			viewHolder.NameView.setEllipsize(TextUtils.TruncateAt.END);
			viewHolder.sharebutton = (TextView) convertView
					.findViewById(R.id.home_youxihuodong_list_itembutton);

			// 设置缓存
			convertView.setTag(viewHolder);
		}

		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.NameView.setText(detailtext_title.get(position));
		// The share image is applied only when this row's share_id is not empty; other rows keep
		// the background they already have.
		if (!share_id.get(position).equals("")) {
			Bitmap bm = Utils.readBitMap(mContext,
					R.drawable.home_youxihuodong_sharebutton);
			BitmapDrawable bd = new BitmapDrawable(bm);
			viewHolder.sharebutton.setBackground(bd);

		}
		// Because position is final, each getView call binds a fresh listener to the row now
		// shown.
		viewHolder.sharebutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				SharedPreferences sp = mContext.getSharedPreferences(
						"userInfo", Context.MODE_PRIVATE);
				// A missing "accesstask" key defaults to "0", so users with no stored value go to
				// NoAccessTaskActivity instead of the share flow.
				if (sp.getString("accesstask", "0").equals("0")) {

					Intent intent = new Intent(mContext,
							NoAccessTaskActivity.class);
					mContext.startActivity(intent);
				} else {

					Intent intent = new Intent(mContext, GainbeforeSHARE.class);
					intent.putExtra("from", "gameshare");
					intent.putExtra("share_id", share_id.get(position));
					intent.putExtra("sharetext_title",
							sharetext_title.get(position));
					intent.putExtra("sharetext_body",
							sharetext_body.get(position));
					intent.putExtra("shareimg_url", shareimg_url.get(position));
					intent.putExtra("share_url", share_url.get(position));
					mContext.startActivity(intent);

				}
			}
		});

		// Even positions (0, 2, 4) get qianhuang and odd ones get shenhuang, which alternates the
		// row colours.
		if (position % 2 == 0) {
			convertView.setBackgroundColor(mContext.getResources().getColor(
					R.color.qianhuang));
		} else {
			convertView.setBackgroundColor(mContext.getResources().getColor(
					R.color.shenhuang));
		}
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Every row tests share_id entry 0. When that entry is empty, tapping any row does
				// nothing; otherwise the tapped row's own fields go to WebActivity.
				if (share_id.get(0).equals("")) {

				} else {

					Intent intent = new Intent(mContext, WebActivity.class);
					intent.putExtra("share_id", share_id.get(position));
					// The "sharetext_title" key carries detailtext_title here, while the share
					// button sends sharetext_title under the same key.
					intent.putExtra("sharetext_title",
							detailtext_title.get(position));
					intent.putExtra("sharetext_body",
							sharetext_body.get(position));
					intent.putExtra("shareimg_url", shareimg_url.get(position));
					intent.putExtra("share_url", share_url.get(position));

					mContext.startActivity(intent);

				}
			}
		});
		return convertView;
	}
}
