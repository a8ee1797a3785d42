/*
 * Feeds a ListView with one row per exchange record, taken from four parallel string lists (name,
 * item type, amount and time) that are all read at the same position. The constructor and refresh
 * both replace the list references, and refresh also tells the view to redraw. Rows are built in
 * getView through a ViewHolder cached in each row's tag. The screen width is read once in the
 * constructor and decides how many characters of a name are kept and how wide the detail text may
 * grow.
 */
package com.valrovo.yeyuzhuan.exchange;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrovo.yeyuzhuan.R;

import java.util.ArrayList;

public class CurrentnoteAdapter extends BaseAdapter
{
	private Context mContext;

	/**
	 * The row count comes from this list, so type, amount and time must each hold at least as many
	 * entries.
	 */
	private ArrayList<String> username = null;

	private ArrayList<String> type = null;

	private ArrayList<String> amount = null;
	private ArrayList<String> time = null;

	int screenWidth = 0;

	public CurrentnoteAdapter(Context context, ArrayList<String> mingzi,
			ArrayList<String> leixing, ArrayList<String> jine,
			ArrayList<String> shijian)
	{
		mContext = context;
		this.username = mingzi;
		this.type = leixing;
		this.amount = jine;
		this.time = shijian;

		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		// Measured once here; refresh does not read it again.
		screenWidth = wm.getDefaultDisplay().getWidth();

	}

	public void refresh(Context context, ArrayList<String> mingzi,
			ArrayList<String> leixing, ArrayList<String> jine,
			ArrayList<String> shijian)
	{
		mContext = context;
		this.username = mingzi;
		this.type = leixing;
		this.amount = jine;
		this.time = shijian;

		// Needed because the lists are swapped by reference; without it the ListView keeps drawing
		// the old rows.
		notifyDataSetChanged();
	}

	/**
	 * Holds the row's child views so recycled rows skip the findViewById lookups.
	 */
	class ViewHolder
	{
		LinearLayout all_layout;
		RelativeLayout part_layout;

		TextView exchange_currentnote_detail;
		TextView exchange_currentnote_gain;
		TextView exchange_currentnote_time;
	}

	@Override
	public int getCount()
	{
		return username.size();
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

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{

		ViewHolder holder = null;
		if (convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.exchange_currentnote_detail, null);
			holder = new ViewHolder();
			holder.all_layout = (LinearLayout) convertView.findViewById(R.id.all_layout);
			holder.part_layout = (RelativeLayout) convertView.findViewById(R.id.part_layout);
			holder.exchange_currentnote_detail = (TextView) convertView.findViewById(R.id.exchange_currentnote_detail);
			holder.exchange_currentnote_gain = (TextView) convertView.findViewById(R.id.exchange_currentnote_gain);
			holder.exchange_currentnote_time = (TextView) convertView.findViewById(R.id.exchange_currentnote_time);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// Number of characters kept from a name; screens narrower than 480 keep 9 and leave the
		// max ems set by the layout.
		int num = 9;

		if (screenWidth >= 720)
		{
			num = 14;
			holder.exchange_currentnote_detail.setMaxEms(25);

		}
		else if (screenWidth >= 480 && screenWidth < 720)
		{
			num = 9;
			holder.exchange_currentnote_detail.setMaxEms(20);

		}

		String str = "";
		// substring throws when the name is shorter than num, and the catch then prints the whole
		// name without the dots. With num 9, a twelve-character name becomes its first nine
		// characters plus "..", while a five-character name is shown in full.
		try
		{
			// 名字过长时截断
			String front = username.get(position).substring(0, num);
			str = front + "..兑换了" + type.get(position);
		}
		catch (Exception e)
		{
			str = username.get(position) + "兑换了" + type.get(position);
		}

		holder.exchange_currentnote_detail.setText(str);

		holder.exchange_currentnote_gain.setText(amount.get(position));
		holder.exchange_currentnote_time.setText(time.get(position));

		return convertView;
	}

}
