/*
 * Binds three parallel string lists to ListView rows, each row showing one entry from each list in
 * three TextViews. The constructor and refresh store copies of the lists, so later changes to the
 * caller's lists don't show until refresh is called again, and refresh then notifies the ListView.
 */
package com.valrovo.yeyuzhuan.myself;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valrovo.yeyuzhuan.R;

import java.util.ArrayList;
import java.util.List;

public class Myself_threerow_adapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<String> title, text1, text2;

	public Myself_threerow_adapter(Context context, List<String> title, List<String> text1, List<String> text2) {
		this.context = context;
		// 复制一份：页面在后台线程中向列表追加，ListView在刷新时才看到
		this.title = new ArrayList<String>(title);
		this.text1 = new ArrayList<String>(text1);
		this.text2 = new ArrayList<String>(text2);
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Takes fresh copies of the three lists and a new inflater for the given context, then calls
	 * notifyDataSetChanged so the ListView redraws.
	 */
	public void refresh(Context context, List<String> title, List<String> text1, List<String> text2) {
		this.context = context;
		this.title = new ArrayList<String>(title);
		this.text1 = new ArrayList<String>(text1);
		this.text2 = new ArrayList<String>(text2);
		inflater = LayoutInflater.from(context);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return title.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the row's strings.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View copyView, ViewGroup parent) {
		// Reuses a recycled row view when given one and inflates a new row only when there is
		// none.
		if (copyView == null) {
			copyView = inflater.inflate(R.layout.myself_detail_threerow_item, null);
		}
		TextView myselfper_three_title = (TextView) copyView.findViewById(R.id.myselfper_three_title);
		TextView myselfper_three_text1 = (TextView) copyView.findViewById(R.id.myselfper_three_text1);
		TextView myselfper_three_text2 = (TextView) copyView.findViewById(R.id.myselfper_three_text2);
		
		myselfper_three_title.setText(title.get(position));
		myselfper_three_text1.setText(text1.get(position));
		myselfper_three_text2.setText(text2.get(position));
		
		return copyView;
	}
}
