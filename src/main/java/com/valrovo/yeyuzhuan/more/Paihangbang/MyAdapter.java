/*
 * Binds three parallel string arrays to the rows of a three-column list, one array element per
 * column. The row count comes from title alone, so text1 and text2 must be at least as long as
 * title.
 */
package com.valrovo.yeyuzhuan.more.Paihangbang;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valrovo.yeyuzhuan.R;

public class MyAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private String[] title;
	private String[] text1;
	private String[] text2;

	public MyAdapter(Context context,String[] title,String[] text1,String[] text2) {
		this.context = context;
		this.title=title;
		this.text1=text1;
		this.text2=text2;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return title.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than row data.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 // A recycled row view is reused, and a layout is inflated only when convertView is null.
		 // The three texts are then set from the arrays at the given position.
		 if (convertView == null) {
             //通过inflater获得布局
			 convertView = inflater.inflate(R.layout.myself_detail_threerow_item, null);
         }  
		TextView myselfper_three_title = (TextView) convertView.findViewById(R.id.myselfper_three_title); 
		TextView myselfper_three_text1 = (TextView) convertView.findViewById(R.id.myselfper_three_text1); 
		TextView myselfper_three_text2 = (TextView) convertView.findViewById(R.id.myselfper_three_text2);
		
		myselfper_three_title.setText(title[position]);//设置No.
	    myselfper_three_text1.setText(text1[position]);//设置第二列文字
	    myselfper_three_text2.setText(text2[position]);//设置第三列文字
		return convertView;
	}

}
