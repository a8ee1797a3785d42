/*
 * Binds two parallel string lists to two-line ListView rows. It stores the caller's lists rather
 * than copies, so their contents show on the next redraw. refresh swaps in new lists and notifies
 * the ListView.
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

import java.util.List;

public class Myself_tworow_adapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<String> title, text;

	public Myself_tworow_adapter(Context context, List<String> title, List<String> text) {
		this.context = context;
		this.title = title;
		this.text = text;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Points the adapter at the given title and text lists, rebuilds the inflater from the
	 * context, then calls notifyDataSetChanged.
	 */
	public void refresh(Context context, List<String> title, List<String> text, List<String> text2) {
		this.context = context;
		this.context = context;
		this.title = title;
		this.text = text;
		inflater = LayoutInflater.from(context);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// The row count comes from title alone, so text may be shorter or longer.
		return title.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View copyView, ViewGroup parent) {
		if (copyView == null) {
			copyView = inflater.inflate(R.layout.myself_detail_tworow_item, null);
		}
		TextView myselfper_jilu_title = (TextView) copyView.findViewById(R.id.myselfper_jilu_title);
		TextView myselfper_jilu_text = (TextView) copyView.findViewById(R.id.myselfper_jilu_text);
		
		// The bounds checks keep uneven lists from throwing: with three titles and two texts, row
		// 2 shows its title and a blank text line.
		if (position >= 0 && position <= title.size() - 1)
			myselfper_jilu_title.setText(title.get(position));
		else
			myselfper_jilu_title.setText("");

		if (position >= 0 && position <= text.size() - 1)
			myselfper_jilu_text.setText(text.get(position));
		else
			myselfper_jilu_text.setText("");
		
		return copyView;
	}
}
