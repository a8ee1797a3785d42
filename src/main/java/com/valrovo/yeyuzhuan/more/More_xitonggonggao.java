/*
 * Shows a list of announcements fetched from a server as expandable rows, each title opening to
 * its text. When the window first gains focus, a background thread requests a JSON array, splits
 * it into the titile and contents arrays, and posts message 1 to the handler. The handler runs on
 * the main thread and fills the shared groups and childs lists that the inner adapter reads.
 * Message 2 rebinds the adapter, stops the spinning loading image and reveals the share button;
 * message 3 shows a network tip first and then does the same. Tapping the back button or its
 * surrounding layout closes the screen.
 */
package com.valrovo.yeyuzhuan.more;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.Constants;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.home.qiandao.Qiandao_share;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;
import com.valrovo.yeyuzhuan.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class More_xitonggonggao extends Activity implements View.OnClickListener {
	
	private String url;
	private Button back;
	private ExpandableListView expandable;
	/**
	 * One inner list per announcement, each holding a single map under the key "child"; index j
	 * lines up with group j.
	 */
	private List<List<Map<String, String>>> childs = new ArrayList<List<Map<String, String>>>();
	private List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
    /**
     * Every entry of groups is this one map, which ends up holding keys group0 through groupN-1;
     * getGroupView picks the key by position, so entry i still yields title i.
     */
    private Map<String,String> group1= new HashMap<String,String>();//用于装载组
	private More_xitonggonggao mainActivity;
	private ExpandableAdapter viewAdapter;//自定义expandablelistview的adapter的实例化
	private LinearLayout backlayout;
	
	
    /**
     * Filled on the worker thread before message 1 is sent and read by the handler afterwards; it
     * stays null until a parse succeeds.
     */
    private String[] titile;//标题的数组
    private String[] contents;
    
    //loading
  		private ImageView more_xitonggonggao_getloading_loadimg;
  		private Animation animation;
  		private ImageView share;
  		@Override
  		protected void onCreate(Bundle savedInstanceState) {
  			super.onCreate(savedInstanceState);
  			
  			setContentView(R.layout.more_xitonggonggao);
  			SysApplication.getInstance().addActivity(this);
    	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	    
    	    // Fixed once per creation; the username parameter is whatever Constants.genal returns
    	    // for this context.
    	    url = "http://api.service-host.example/androidAPI.php?action=main_more_announcement&username="+Constants.genal(this);
  			
    	    expandable = (ExpandableListView) findViewById(R.id.expandable);
  			back = (Button) findViewById(R.id.xitong_btn);
  			back.setOnClickListener(this);
  			
  			backlayout = (LinearLayout) findViewById(R.id.backlayout);
  			backlayout.setOnClickListener(this);
  			
  			mainActivity = this;
  			// The adapter keeps references to these two lists, not copies, so entries the handler
  			// adds later are seen once the adapter is set again.
  			viewAdapter = new ExpandableAdapter(this,groups, childs);
  			// Without the default indicator, the arrow drawn in getGroupView is the only expand
  			// marker.
  			expandable.setGroupIndicator(null);
  			expandable.setAdapter(viewAdapter);
  			
  			// The spinner keeps rotating until message 2 or 3 reaches the handler.
  			more_xitonggonggao_getloading_loadimg=(ImageView)findViewById(R.id.more_xitonggonggao_getloading_loadimg);
  			more_xitonggonggao_getloading_loadimg.setVisibility(View.VISIBLE);
  			animation=AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
  			animation.setInterpolator(new LinearInterpolator());
  			more_xitonggonggao_getloading_loadimg.startAnimation(animation);
  			
  			share = (ImageView) findViewById(R.id.share);
			share.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent1 = new Intent(More_xitonggonggao.this,Qiandao_share.class);
					intent1.putExtra("which", "qiandao");
					startActivity(intent1);
					overridePendingTransition(R.anim.slide_left,R.anim.slide_left);
				}
			});
  			// Hidden so it only appears once loading has ended through message 2 or 3.
  			share.setVisibility(View.INVISIBLE);
  			
  		}
  		private final boolean output=true;
  		@Override
  		public void onWindowFocusChanged(boolean hasFocus) {
  			super.onWindowFocusChanged(hasFocus);
  			// Focus can arrive many times, for example on returning from the share screen; visited
  			// makes the download start only on the first one.
  			if(hasFocus&&!visited){
  				init2();
  				visited=true;
  			}
  		}
  		/**
  		 * Set by getDatas only when the request finished without an exception, and read by
  		 * initDate2 on the same worker thread.
  		 */
  		private boolean cannext=false;
  		private boolean visited=false;
  		@SuppressLint("HandlerLeak")
  		Handler handler = new Handler() {
  			public void handleMessage(Message msg) {
  				switch (msg.what) {
  				case 1:
  					// With titles ["A","B"], group1 gets group0=A and group1=B, and groups holds
  					// that same map twice.
  					for (int i = 0; i < titile.length; i++) {
  						group1.put("group" + i, titile[i]);// 往组中装载一次值
  						groups.add(group1);// 将组一次装载到组容器里面
  					}

  					if (groups != null) {
  						handler.sendEmptyMessage(2);
  					} else {
  						Toast.makeText(getApplicationContext(), "没有数据请重新启动",
  								Toast.LENGTH_SHORT).show();
  					}

  					// contents has the same length as titile, so child list j matches group j.
  					for (int j = 0; j < contents.length; j++) {
  						List<Map<String, String>> child1 = new ArrayList<Map<String, String>>();// 用于实例化孩子容器
  						Map<String, String> Data1 = new HashMap<String, String>();
  						child1.add(Data1);
  						Data1.put("child", contents[j]);
  						childs.add(child1);
  					}
  					// Message 2 can be posted more than once here; its visibility check makes a
  					// repeat only set the adapter again.
  					if (childs != null) {
  						handler.sendEmptyMessage(2);
  					} else {
  						Toast.makeText(getApplicationContext(), "没有数据请重新启动2",
  								Toast.LENGTH_SHORT).show();
  					}

  					break;
  				case 3:// 网络或数据出错：提示后同 2 结束加载
  					Toast.makeText(getApplicationContext(), getResources().getString(R.string.nonettips),
  							Toast.LENGTH_SHORT).show();
  				case 2:
  					// Setting the adapter again makes the list re-query the group and child counts
  					// after the lists were filled.
  					expandable.setAdapter(viewAdapter);//将自定义的adapter设置进去
  					// Checking visibility first keeps a repeated message 2 from touching the
  					// spinner and share button again.
  					if(more_xitonggonggao_getloading_loadimg.getVisibility()==View.VISIBLE){
  						more_xitonggonggao_getloading_loadimg.clearAnimation();
  						more_xitonggonggao_getloading_loadimg.setVisibility(View.INVISIBLE);
  						share.setVisibility(View.VISIBLE);
  					}
  					break;
  				default:
  					break;
  				}
  			}
  		};
  		@SuppressWarnings("static-access")
  		@Override
  		protected void onResume() {
  			super.onResume();
  			MobclickAgent.onResume(this);
  		}
  		@SuppressWarnings("static-access")
  		@Override
  		public void onPause() {
  			super.onPause();
  			MobclickAgent.onPause(this);
  		}
  		/**
  		 * Runs on the worker thread started by init2: downloads, logs the URL and reply, then
  		 * parses only when cannext is set.
  		 */
  		public void initDate2() {
  			String content = getDatas(url);
  			if(output)Constants.export("兑换——提交——>接口：" + url,true);
			if(output)Constants.export("兑换——提交——>数据：" + content,true);
  			if (content == null) {
  				content = "";
  			}
  			JSONArray jArst;

  			// cannext is true only if getDatas finished execute without an exception. On a non-200
  			// reply the content is "", JSONArray throws and message 3 shows the tip and ends the
  			// loading.
  			if (cannext) {
  				try {
  					jArst = new JSONArray(content);

  					// Both arrays are sized from the reply, so a two-element array gives two
  					// titles and two contents; a missing title or content key throws and posts
  					// message 3.
  					titile = new String[jArst.length()];
  					contents = new String[jArst.length()];

  					for (int i = 0; i < jArst.length(); i++) {
  						JSONObject obj = jArst.getJSONObject(i);
  						titile[i] = obj.getString("title");
  						contents[i] = obj.getString("content");
  					}

  					// Sent only after every entry parsed, so the handler never sees partly filled
  					// arrays.
  					handler.sendEmptyMessage(1);

  				} catch (Exception e) {
  					e.printStackTrace();
  					/*可用服务器 检测 */
  					handler.sendEmptyMessage(3);
  				}
  			}

  		}
  		public void init2() {
  			// Network work stays off the main thread; a new thread is started on each call.
  			new Thread(new Runnable() {
  				public void run() {
  					initDate2();
  				}
  			}).start();
  		}
  		/**
  		 * Returns the body as UTF-8 for status 200 and null for any other status, setting cannext
  		 * in both cases; an exception posts message 3 and leaves cannext false, so initDate2 skips
  		 * parsing.
  		 */
  		public String getDatas(String url1) {
  			String result = null;
  			HttpGet httpRequest = new HttpGet(url1);
  			HttpClient httpClient = new DefaultHttpClient();

  			try {
  				HttpResponse httpResponse = httpClient.execute(httpRequest);
  				if (httpResponse.getStatusLine().getStatusCode() == 200) {
  					result = EntityUtils.toString(httpResponse.getEntity(),
  							"UTF-8");
  				}
  				cannext = true;
  			} catch (Exception e) {
  				e.printStackTrace();
  				/*可用服务器 检测 */
  				handler.sendEmptyMessage(3);
  			}
  			return result;
  		}
      @Override
  	public void onClick(View v) {
      	// back and backlayout share this listener, so either one closes the screen.
      	finish();
  	}
    //expandablelistview有两个方法实现，其中之一是自定义adapter实现BaseExpandableListAdapter接口
    class ExpandableAdapter extends BaseExpandableListAdapter{
    	
		/**
		 * Holds the activity's own lists, so what the handler adds is visible on the next query.
		 */
		List<Map<String, String>> groups;//组
	    List<List<Map<String, String>>> childs;//孩子
	    private Context context;//上下文
	    //将孩子和组以及上下文传递进adapter
	    public ExpandableAdapter(Context context,List<Map<String, String>> groups,
	            List<List<Map<String, String>>> childs) {
	        this.groups = groups;
	        this.childs = childs;
	        this.context = context;//构造函数为各参数赋值
	    }
	    //复写getChild方法，用于得到特定位置的子项的数据
    	@Override
    	public Object getChild(int groupPosition, int childPosition) {
    		// A position beyond the lists throws IndexOutOfBoundsException.
    		return childs.get(groupPosition).get(childPosition);
    	}
    	//用于获得子项的id，其实是子项的位置，也就是下标
    	@Override
    	public long getChildId(int groupPosition, int childPosition) {
    		return childPosition;
    	}
    	//这个方法获取指定父项的子项总数
    	@Override
    	public int getChildrenCount(int groupPosition) {
    		// Rows built by the handler hold exactly one map each, so this returns 1 for them.
    		return childs.get(groupPosition).size();
    	}
    	/**
    	 * groupPosition 组的位置
    	 * childPosition   当前的位置
    	 * isLastChild   是否是最后一个；
    	 */
    	//准备获取子列表控件实例化，主要用到组的位置和子域的位置
    	@Override
    	public View getChildView(int groupPosition, int childPosition,
    			boolean isLastChild, View convertView, ViewGroup parent) {
    		String value = (String) ((Map<String, Object>) getChild(
                    groupPosition, childPosition)).get("child");//通过地址值定位找到对应数值
    		LinearLayout linearLayout;
    		LayoutInflater l = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call; convertView is not reused.
            linearLayout = (LinearLayout) l.inflate(R.layout.more_xinshougonglve_childs, null);
            TextView tv_wei = (TextView) linearLayout.findViewById(R.id.tv_wei);
            tv_wei.setText(value);
    		return linearLayout;
    	}
    	//获取组中的数据
    	@Override
    	public Object getGroup(int groupPosition) {
    		return groups.get(groupPosition);
    	}
    	//获取组的数量
    	@Override
    	public int getGroupCount() {
    		return groups.size();
    	}
    	//获得组项的id，也就是组的位置
    	@Override
    	public long getGroupId(int groupPosition) {
    		return groupPosition;
    	}
    	/**
		 * groupPosition 也就是刚点击的这组，用于对某个特定对象进行指定，
		 * isExpanded，这是用于判断是否展开的，其实就是一个boolean值
    	 */
    	//需要的参数是组的标识符和布尔值用于判断是否展开
		@SuppressWarnings("deprecation")
		@Override
    	public View getGroupView(int groupPosition, boolean isExpanded,
    			View convertView, ViewGroup parent) {
			// The key is built from the position because all groups share one map; group 1 reads
			// "group1".
			final String value = groups.get(groupPosition).get("group"+groupPosition);
			View linearLayout = LayoutInflater.from(mainActivity).inflate(R.layout.more_xinshougonglve_groups, null);
			TextView tv_tou = (TextView) linearLayout.findViewById(R.id.tv_tou);
			tv_tou.setText(value);
			//更改图片
		    ImageView parentImageViw = (ImageView) linearLayout.findViewById(R.id.parentImageViw);
			// Expanded groups show the down-arrow drawable and collapsed ones the right-arrow
			// drawable, chosen again each time the row is drawn.
			if(isExpanded){
		    	Bitmap bm = Utils.readBitMap(More_xitonggonggao.this, R.drawable.more_xinshougonglve_xiangxia);
		    	Drawable bd = new BitmapDrawable(bm);
		    	parentImageViw.setImageDrawable(bd);
		    }else{
		    	Bitmap bm = Utils.readBitMap(More_xitonggonggao.this, R.drawable.more_xinshougonglve_xiangyou);
		    	Drawable bd = new BitmapDrawable(bm);
		    	parentImageViw.setImageDrawable(bd);
		    }
		    // Positions 0, 2, 4 get shenhuang and positions 1, 3, 5 get qianhuang.
		    if(groupPosition%2==0)
		    {
		        linearLayout.setBackgroundColor(getResources().getColor(R.color.shenhuang));//根据位置来动态更改背景颜色
		    }else{
		        linearLayout.setBackgroundColor(getResources().getColor(R.color.qianhuang));
		    }
		    return linearLayout;
    	}
        // 如果为false代表相应的组或者子类项ID可能变化，所以列表不用id去判断
    	@Override
    	public boolean hasStableIds() {
    		// Ids are positions, which do not shift while the handler only appends to the end of
    		// the lists.
    		return true;
    	}
        //是否能选中  点击
    	@Override
    	public boolean isChildSelectable(int groupPosition, int childPosition) {
    		return true;
    	}
    	
    }

}
