/*
 * Binds parallel string arrays to list rows showing a title, a step text and a third cell whose
 * behaviour depends on the which mode. The row count comes from title, so every other array must
 * be at least as long. In mode 1 the third cell becomes a continue button. Tapping it opens the
 * Activity class named in activity[position], or the task detail screen when that name is empty or
 * "null". Mode 2 shows text2 in the cell, and mode 3 removes the cell's contents.
 */
package com.valrovo.yeyuzhuan.home.woderenwu;

import android.app.Activity;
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

public class ThreeRow_adapter extends BaseAdapter{

	private LayoutInflater inflater;
	/**
	 * The adapter holds the caller's arrays by reference and reads whatever they contain when each
	 * row is bound.
	 */
	private String[] title,text1,text2,icon,size,detail,activity,taskid,softid;
	private int which;
	private Context context;
	
	public ThreeRow_adapter(Context context, String[] title, String[] text1, String[] text2,
			String[] icon,String[] size,String[] detail,String[] activity,String[] taskid,String[] softid, int which){
		this.context=context;
		this.title=title;
		this.text1=text1;
		this.text2=text2;
		this.icon=icon;
		this.size=size;
		this.detail=detail;
		this.activity=activity;
		this.taskid=taskid;
		this.softid=softid;
		this.which=which;
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return title.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the index itself rather than row data, so callers must read content from the
		// arrays.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Reuses a recycled row when the list supplies one. The child lookups below still run on
		// every bind.
		if (view == null) {
			//存储每行元素
			view = inflater.inflate(R.layout.home_mytaskdetail_threerow_item,null);
		}
		
		TextView home_mytask_three_title=(TextView) view.findViewById(R.id.home_mytask_three_title);
		TextView home_mytask_three_text1=(TextView) view.findViewById(R.id.home_mytask_three_text1);
		TextView home_mytask_three_text2=(TextView) view.findViewById(R.id.home_mytask_three_text2);
		LinearLayout home_mytask_three_text2layout=(LinearLayout) view.findViewById(R.id.home_mytask_three_text2layout);
		
		home_mytask_three_title.setText(title[position]);
		home_mytask_three_text1.setText(text1[position]);
		
		if(which==1){
			home_mytask_three_text2.setText(context.getResources().getString(R.string.home_woderenwu_continue));
			home_mytask_three_text2.setTextColor(context.getResources().getColor(R.color.baise));
			home_mytask_three_text2.setBackgroundColor(context.getResources().getColor(R.color.top));
			// The listener captures position, so each bind gives a recycled row a new listener for
			// its current index.
			home_mytask_three_text2layout.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					if(!activity[position].equals("")&&!activity[position].equals("null")){
						try {
							// Loads the class by name without running its static initialisers. A
							// class that is not an Activity subtype is ignored silently, and an
							// unknown name only logs the ClassNotFoundException.
							Class<?> target = Class.forName(activity[position], false, context.getClassLoader());
							if(!Activity.class.isAssignableFrom(target)){
								return;
							}
							Intent intent=new Intent(context,target);
							intent.putExtra("taskid", taskid[position]);
							intent.putExtra("softid", softid[position]);
							
							// Four specific class names get two extra string extras, qudaoname and
							// qudaocoin. Any other Activity receives only taskid and softid.
							if(activity[position].equals("com.valrovo.yeyuzhuan.task.moretask.SDK_MiDiActivity")){
								intent.putExtra("qudaoname", "(米迪)");
								intent.putExtra("qudaocoin", "78万+");
							}else if(activity[position].equals("com.valrovo.yeyuzhuan.task.moretask.SDK_YouMiActivity")){
								intent.putExtra("qudaoname", "(有米)");
								intent.putExtra("qudaocoin", "98万+");
							}else if(activity[position].equals("com.valrovo.yeyuzhuan.task.moretask.SDK_DuoMengActivity")){
								intent.putExtra("qudaoname", "(多盟)");
								intent.putExtra("qudaocoin", "89万+");
							}else if(activity[position].equals("com.valrovo.yeyuzhuan.task.moretask.SDK_LiMeiActivity")){
								intent.putExtra("qudaoname", "(力美)");
								intent.putExtra("qudaocoin", "69万+");
							}
							
							context.startActivity(intent);
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
					}else{
						// Passes this row's detail, title, size and icon under the keys url, name,
						// size and iconurl.
						Intent intent=new Intent(context,TJTaskActivity_Info.class);
						intent.putExtra("url", detail[position]);
						intent.putExtra("name", title[position]);
						intent.putExtra("size", size[position]);
						intent.putExtra("iconurl", icon[position]);
						context.startActivity(intent);
					}
				}

			});
		}else if(which==2){
			home_mytask_three_text2.setText(text2[position]);
		}else if(which==3){
			// Removes the third cell's children from this row's own view, so the row shows only
			// the title and step text.
			home_mytask_three_text2layout.removeAllViews();
		}
		return view;
	}

}
