/*
 * Binds four parallel string lists to ListView rows: row i shows entry i of each list in four
 * TextViews. The constructor and refresh each take private copies, so changes the caller makes to
 * its lists appear only after refresh, which swaps in fresh copies and calls notifyDataSetChanged.
 */
package com.valrovo.yeyuzhuan.myself;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valrovo.yeyuzhuan.R;

import java.util.ArrayList;
import java.util.List;

public class Myself_fourrow_adapter extends BaseAdapter {
	private LayoutInflater inflater; // 得到一个LayoutInfalter对象用来导入布局
	private List<String> title;
	private List<String> text1;
	private List<String> text2;
	private List<String> text3;
	private Context context;

	public Myself_fourrow_adapter(Context context, List<String> title, List<String> text1,List<String> text2, List<String> text3) {
		this.context = context;
		// 复制一份：页面在后台线程中向列表追加，ListView在刷新时才看到
		this.title = new ArrayList<String>(title);
		this.text1 = new ArrayList<String>(text1);
		this.text2 = new ArrayList<String>(text2);
		this.text3 = new ArrayList<String>(text3);
		this.inflater = LayoutInflater.from(context); // 构造方法，完成相关初始化
	}
	
	/**
	 * Replaces the context, inflater and all four copies together, so the lists stay aligned by
	 * index.
	 */
	public void refresh(Context context, List<String> title, List<String> text1,List<String> text2, List<String> text3){
		this.context = context;
		this.title = new ArrayList<String>(title);
		this.text1 = new ArrayList<String>(text1);
		this.text2 = new ArrayList<String>(text2);
		this.text3 = new ArrayList<String>(text3);
		this.inflater = LayoutInflater.from(context);
		notifyDataSetChanged();
	}


	@Override
	public int getCount() { // 得到item的总数
		// The row count comes from title alone. Each of the other three lists must be at least as
		// long, or getView throws an IndexOutOfBoundsException.
		return title.size();// 返回ListView Item条目的总数
	}

	@Override
	public Object getItem(int position) { // 得到Item代表的对象
		// Returns the position itself, not the row's strings.
		return position;// 返回ListView Item条目代表的对象
	}

	@Override
	public long getItemId(int position) { // 得到Item的id
		return position; // 返回ListView Item的id
	}

	@Override
	public View getView(int position, View myselfview, ViewGroup parent) {
		// Reuses the recycled row view when the ListView passes one, and otherwise inflates a new
		// one. The four TextViews are looked up again on every call.
		if (myselfview == null) {
			myselfview = inflater.inflate(R.layout.myself_detail_fourrow_item, null);
		}
		TextView myselfper_three_title = (TextView) myselfview.findViewById(R.id.myselfper_three_title);
		TextView myselfper_three_text1 = (TextView) myselfview.findViewById(R.id.myselfper_three_text1);
		TextView myselfper_three_text2 = (TextView) myselfview.findViewById(R.id.myselfper_three_text2);
		TextView myselfper_three_text3 = (TextView) myselfview.findViewById(R.id.myselfper_three_text3);
		myselfper_three_title.setText(title.get(position));
		myselfper_three_text1.setText(text1.get(position));
		myselfper_three_text2.setText(text2.get(position));
		myselfper_three_text3.setText(text3.get(position));
		return myselfview;
	}
}
