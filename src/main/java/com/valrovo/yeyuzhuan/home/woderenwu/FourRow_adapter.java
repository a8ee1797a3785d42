/*
 * List adapter that draws one row per title entry from parallel string arrays into the four-row
 * item layout. The which mode decides the last area of each row. With 1, tapping it opens
 * TJTaskActivity_Info with that row's detail link, title, size and icon. With 0, its child views
 * are removed. Any other value leaves it as inflated. Each array read for a row must be at least
 * as long as title.
 */
package com.valrovo.yeyuzhuan.home.woderenwu;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.task.tuijian.myappinfo.TJTaskActivity_Info;

public class FourRow_adapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private String title[];
	private String text1[];
	private String text2[];
	private String text3[];
	private String icon[];
	private String size[];
	private String detail[];
	private int which = 0;

	/**
	 * The size argument comes before the icon argument, the reverse of the field order, so callers
	 * must pass them in this order.
	 */
	public FourRow_adapter(Context inContext, String[] inTitle,
			String[] inText1, String[] inText2, String[] inText3,
			String[] inSize, String[] inIcon, String[] inDetail, int inWhich) {
		context = inContext;
		title = inTitle;// 详细列表里标题
		text1 = inText1;// 详细列表里文本1
		text2 = inText2;// 详细列表里文本2
		text3 = inText3;// 详细列表里文本3
		size = inSize;// 详细列表里文件大小
		icon = inIcon;// 详细列表里图标
		detail = inDetail;// 详细列表里详细链接
		which = inWhich;
		inflater = LayoutInflater.from(inContext);
	}

	public int getCount() {
		// The row count comes only from title; a shorter text1 or text2 throws when that row is
		// drawn.
		return title.length;
	}

	/**
	 * Returns the position itself, not row data, so getItem carries no task information.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Reused rows keep whatever earlier rows did to them, including removed children and the
		// old click listener.
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.home_mytaskdetail_fourrow_item, null);
		}
		TextView home_mytask_four_title = (TextView) convertView
				.findViewById(R.id.home_mytask_four_title);
		TextView home_mytask_four_text1 = (TextView) convertView
				.findViewById(R.id.home_mytask_four_text1);
		TextView home_mytask_four_text2 = (TextView) convertView
				.findViewById(R.id.home_mytask_four_text2);
		LinearLayout home_mytask_four_text3layout = (LinearLayout) convertView
				.findViewById(R.id.home_mytask_four_text3layout);
		home_mytask_four_title.setText(title[position]);
		home_mytask_four_text1.setText(text1[position]);
		home_mytask_four_text2.setText(text2[position]);
		if (which == 1) {
			// The listener captures this row's position and replaces any listener a reused view
			// had from another row.
			home_mytask_four_text3layout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(context,
							TJTaskActivity_Info.class);
					// These extra keys are what the detail screen is handed: url, name, size and
					// iconurl.
					intent.putExtra("url", detail[position]);
					intent.putExtra("name", title[position]);
					intent.putExtra("size", size[position]);
					intent.putExtra("iconurl", icon[position]);
					context.startActivity(intent);
				}
			});
		}else if(which == 0){
			// Removal is permanent on this view; if it is recycled later, the area stays empty
			// whatever mode is used.
			home_mytask_four_text3layout.removeAllViews();
		}

		return convertView;
	}

}
