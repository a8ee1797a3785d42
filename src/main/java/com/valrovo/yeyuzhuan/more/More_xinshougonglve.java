/*
 * Shows a beginner's guide as an expandable list: onCreate builds nine title maps and nine
 * matching lists of body-text maps from string resources, and the inner adapter reads both by
 * position, so the texts for the i-th title must sit at index i of childs. Group rows draw their
 * own arrow for the expanded state and alternate two background colours; each child row shows one
 * text. The back button and the layout around it both close the page, and the share icon opens the
 * share screen.
 */
package com.valrovo.yeyuzhuan.more;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.home.qiandao.Qiandao_share;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;
import com.valrovo.yeyuzhuan.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 新手攻略
 */
public class More_xinshougonglve extends Activity implements View.OnClickListener {

	private Button back;
	/**
	 * Holds this activity, so that the anonymous share listener and the adapter can use it as a
	 * Context.
	 */
	private More_xinshougonglve mainActivity;
	private LinearLayout backlayout;
	private ImageView share;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_xinshougonglve);
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		ExpandableListView expandable = (ExpandableListView) findViewById(R.id.expandable);
		back = (Button) findViewById(R.id.xitong_btn);
		back.setOnClickListener(this);
		backlayout = (LinearLayout) findViewById(R.id.backlayout);
		// Both the button and its surrounding layout use this activity's onClick, which finishes
		// the page, so a tap anywhere in that area goes back.
		backlayout.setOnClickListener(this);
		mainActivity = this;
		share = (ImageView) findViewById(R.id.share);
		share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The share screen is told through the which extra that it was opened with
				// "qiandao".
				Intent in = new Intent(mainActivity, Qiandao_share.class);
				in.putExtra("which", "qiandao");
				startActivity(in);
				// The same slide animation is used for both the entering and the leaving screen.
				overridePendingTransition(R.anim.slide_left, R.anim.slide_left);
			}
		});
		// Each group is a map with a single "group" key holding its title; the adapter reads
		// exactly that key in getGroupView.
		List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
		Map<String, String> g1 = new HashMap<String, String>();
		g1.put("group", (String) getResources().getText(
				R.string.more_xinshougonglue_yeyuzhuan));
		Map<String, String> g2 = new HashMap<String, String>();
		g2.put("group", (String) getResources().getText(
				R.string.more_xinshougonglue_linian));
		Map<String, String> g3 = new HashMap<String, String>();
		g3.put("group", (String) getResources().getText(
				R.string.more_xinshougonglue_jinbi));
		Map<String, String> g4 = new HashMap<String, String>();
		g4.put("group", (String) getResources().getText(
				R.string.more_xinshougonglue_shuliang));
		Map<String, String> g5 = new HashMap<String, String>();
		g5.put("group", (String) getResources().getText(
				R.string.more_xinshougonglue_shijian));
		Map<String, String> g6 = new HashMap<String, String>();
		g6.put("group", (String) getResources().getText(
				R.string.more_xinshougonglue_qingkuang));
		Map<String, String> g7 = new HashMap<String, String>();
		g7.put("group", (String) getResources().getText(
				R.string.more_xinshougonglue_xiazai));
		Map<String, String> g8 = new HashMap<String, String>();
		g8.put("group", (String) getResources().getText(
				R.string.more_xinshougonglue_shibai));
		Map<String, String> g9 = new HashMap<String, String>();
		g9.put("group", (String) getResources().getText(
				R.string.more_xinshougonglue_fangshi));
		// Titles are added in this order, and it fixes the on-screen order as well as which child
		// list belongs to each title.
		groups.add(g1);
		groups.add(g2);
		groups.add(g3);
		groups.add(g4);
		groups.add(g5);
		groups.add(g6);
		groups.add(g7);
		groups.add(g8);
		groups.add(g9);
		/**
		 * 每个标题所对应的文本内容
		 */
		List<Map<String, String>> glist1 = new ArrayList<Map<String, String>>();
		Map<String, String> data1 = new HashMap<String, String>();
		data1.put("child", (String) getResources().getText(
				R.string.more_xinshougonglue_yeyuzhuan1));
		glist1.add(data1);

		List<Map<String, String>> glist2 = new ArrayList<Map<String, String>>();
		Map<String, String> data2 = new HashMap<String, String>();
		data2.put("child", (String) getResources().getText(
				R.string.more_xinshougonglue_linian1));
		Map<String, String> data3 = new HashMap<String, String>();
		data3.put("child", (String) getResources().getText(
				R.string.more_xinshougonglue_linian2));
		glist2.add(data2);
		glist2.add(data3);

		List<Map<String, String>> glist3 = new ArrayList<Map<String, String>>();
		Map<String, String> data4 = new HashMap<String, String>();
		data4.put("child", (String) getResources().getText(
				R.string.more_xinshougonglue_jinbi1));
		glist3.add(data4);

		List<Map<String, String>> glist4 = new ArrayList<Map<String, String>>();
		Map<String, String> data5 = new HashMap<String, String>();
		data5.put("child", (String) getResources().getText(
				R.string.more_xinshougonglue_shuliang1));
		Map<String, String> data7 = new HashMap<String, String>();
		data7.put("child", (String) getResources().getText(
				R.string.more_xinshougonglue_shuliang3));
		Map<String, String> data8 = new HashMap<String, String>();
		data8.put("child", (String) getResources().getText(
				R.string.more_xinshougonglue_shuliang4));
		// The third group's list gets three entries, in the order shuliang1, shuliang3, shuliang4.
		glist4.add(data5);

		glist4.add(data7);
		glist4.add(data8);

		List<Map<String, String>> glist5 = new ArrayList<Map<String, String>>();
		Map<String, String> data9 = new HashMap<String, String>();
		data9.put("child", (String) getResources().getText(
				R.string.more_xinshougonglue_shijian1));
		glist5.add(data9);

		List<Map<String, String>> glist6 = new ArrayList<Map<String, String>>();
		Map<String, String> data10 = new HashMap<String, String>();
		data10.put("child", (String) getResources().getText(
				R.string.more_xinshougonglue_qingkuang1));
		glist6.add(data10);

		List<Map<String, String>> glist7 = new ArrayList<Map<String, String>>();
		Map<String, String> data11 = new HashMap<String, String>();
		data11.put("child", (String) getResources().getText(
				R.string.more_xinshougonglue_xiazai1));
		glist7.add(data11);

		List<Map<String, String>> glist8 = new ArrayList<Map<String, String>>();
		Map<String, String> data12 = new HashMap<String, String>();
		data12.put("child", (String) getResources().getText(
				R.string.more_xinshougonglue_shibai1));
		Map<String, String> data13 = new HashMap<String, String>();
		data13.put("child", (String) getResources().getText(
				R.string.more_xinshougonglue_shibai2));
		Map<String, String> data14 = new HashMap<String, String>();
		data14.put("child", (String) getResources().getText(
				R.string.more_xinshougonglue_shibai3));
		Map<String, String> data15 = new HashMap<String, String>();
		data15.put("child", (String) getResources().getText(
				R.string.more_xinshougonglue_shibai4));
		glist8.add(data12);
		glist8.add(data13);
		glist8.add(data14);
		glist8.add(data15);

		List<Map<String, String>> glist9 = new ArrayList<Map<String, String>>();
		Map<String, String> data16 = new HashMap<String, String>();
		// The last group starts with the customer-service QQ string, followed by the second text
		// for that topic.
		data16.put("child", (String) getResources().getText(R.string.kefuQQ));
		Map<String, String> data17 = new HashMap<String, String>();
		data17.put("child", (String) getResources().getText(
				R.string.more_xinshougonglue_fangshi2));

		glist9.add(data16);
		glist9.add(data17);

		// childs.get(i) must belong to groups.get(i); adding the lists in another order would put
		// texts under the wrong titles.
		List<List<Map<String, String>>> childs = new ArrayList<List<Map<String, String>>>();
		childs.add(glist1);
		childs.add(glist2);
		childs.add(glist3);
		childs.add(glist4);
		childs.add(glist5);
		childs.add(glist6);
		childs.add(glist7);
		childs.add(glist8);
		childs.add(glist9);

		ExpandableAdapter eadapter = new ExpandableAdapter(More_xinshougonglve.this, groups, childs);
		// The built-in indicator is removed because getGroupView draws its own arrow in
		// parentImageViw.
		expandable.setGroupIndicator(null);//除去list前的默认图标
		expandable.setAdapter(eadapter);
	}

	/**
	 * Serves the list from the two collections given at construction; every lookup goes by
	 * position, and nothing is copied or changed afterwards.
	 */
	class ExpandableAdapter extends BaseExpandableListAdapter {
		private Context context;
		List<Map<String, String>> groups;
		List<List<Map<String, String>>> childs;

		public ExpandableAdapter(Context context,
				List<Map<String, String>> groups,
				List<List<Map<String, String>>> childs) {
			this.groups = groups;
			this.childs = childs;
			this.context = context;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Returns the whole child map, not its text; getChildView takes the "child" value from
			// it.
			return childs.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are simply positions, which stay valid because the lists never change after
			// onCreate, as hasStableIds promises.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			Map<String, String> v = (Map<String, String>) getChild(
					groupPosition, childPosition);
			String text = v.get("child");
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on each call and convertView is not used, so each visible
			// child gets its own view.
			LinearLayout ll = (LinearLayout) li.inflate(
					R.layout.more_xinshougonglve_childs, null);
			TextView tv_wei = (TextView) ll.findViewById(R.id.tv_wei);
			tv_wei.setText(text);
			return ll;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Gives the size of the list for that group, for example 4 for group index 7.
			return childs.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {

			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			Map<String, String> v = groups.get(groupPosition);
			String text = v.get("group");
			// Inflates with mainActivity, the same activity that was passed in as context.
			View view = LayoutInflater.from(mainActivity).inflate(R.layout.more_xinshougonglve_groups, null);
			TextView tv_tou = (TextView) view.findViewById(R.id.tv_tou);
			tv_tou.setText(text);
			ImageView parentImageViw = (ImageView) view.findViewById(R.id.parentImageViw);
        	// isExpanded picks the downward arrow for an open group and the right-pointing arrow
        	// for a closed one, so the icon follows each expand and collapse.
        	if (isExpanded){  
        		Bitmap bm=Utils.readBitMap(More_xinshougonglve.this, R.drawable.more_xinshougonglve_xiangxia);    
		        Drawable bd= new BitmapDrawable(bm);
        		parentImageViw.setImageDrawable(bd);
           } else {  
        	   		Bitmap bm=Utils.readBitMap(More_xinshougonglve.this, R.drawable.more_xinshougonglve_xiangyou);    
		            Drawable bd= new BitmapDrawable(bm); 
        	   		parentImageViw.setImageDrawable(bd);
           }   
        	// Alternates the background by position: groups 0, 2, 4, 6 and 8 get shenhuang, and
        	// groups 1, 3, 5 and 7 get qianhuang.
        	if(groupPosition%2 == 0){
        		view.setBackgroundColor(getResources().getColor(R.color.shenhuang));
        	}else{
        		view.setBackgroundColor(getResources().getColor(R.color.qianhuang));
        	}
			return view;
		}

		@Override
		public boolean hasStableIds() {

			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Child rows can be selected, so taps on them are delivered to the list.
			return true;
		}
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		// The back button and backlayout are the only views registered here, so any call simply
		// closes the page.
		finish();
	}

}
