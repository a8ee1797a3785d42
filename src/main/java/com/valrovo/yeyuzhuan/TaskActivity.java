/*
 * Hosts three task screens as child activities inside one layout and switches among them with a
 * row of top tabs. onCreate wires the tab views, then starts the three children through the local
 * activity manager and stacks their windows in task_main, then shows the first one. select depends
 * on that order, since it addresses the children by their index in task_main. Each tab has a label
 * view and an underline view that share one id, so a tap on either reaches the same branch of
 * onClick. The activity and its views are held in static fields, so select acts on the most
 * recently created instance.
 */
package com.valrovo.yeyuzhuan;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;
import com.valrovo.yeyuzhuan.task.moretask.MoreTaskActivity;
import com.valrovo.yeyuzhuan.task.tuiguang.TGTaskActivity;
import com.valrovo.yeyuzhuan.task.tuijian.TJTaskActivity;

import java.util.Timer;
import java.util.TimerTask;

public class TaskActivity extends ActivityGroup implements View.OnClickListener {
	 /**
	  * Set in onCreate; select reads colors through it, so select can only run after onCreate has
	  * assigned it.
	  */
	 private static TaskActivity taskActivity;
	 private static RelativeLayout task_main;
	 
	 private static TextView top_btn1_pic;
	 private static TextView top_btn2_pic;
	 private static TextView top_btn3_pic;

	 
	 private static TextView top_btn1_press;
	 private static TextView top_btn2_press;
	 private static TextView top_btn3_press;
	 
	 /**
	  * Public and static; holds this group's own manager from getLocalActivityManager, which
	  * starts and tracks the three embedded children by their string ids.
	  */
	 public static LocalActivityManager mActivityManager;

	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_task);
		 SysApplication.getInstance().addActivity(this);
		 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //固定竖屏
		 taskActivity = this;
		 mActivityManager = getLocalActivityManager();
		 task_main = (RelativeLayout) findViewById(R.id.task_main);
		 Init();
		 init();
		 // Must come after Init, because select uses the tab views Init assigns, and after init,
		 // because select reads children 0 to 2 of task_main.
		 select(1);
	 }
	 
	 @Override
	 protected void onResume() {
		 super.onResume();
		 MobclickAgent.onResume(this);
	 }
	 
	 public void onPause() {
		 super.onPause();
		 MobclickAgent.onPause(this);
	 }
	 
		/**
		 * Replaces each tab view's layout id with 0, 1 or 2 so that onClick can switch on it; both
		 * views of the second tab get 1, so a tap on either leads to select(2). After this,
		 * findViewById with the original layout ids no longer finds these views.
		 */
		void Init(){    
		        top_btn1_pic=(TextView)findViewById(R.id.task_top_btn1_pic);    
		        top_btn1_pic.setId(0);    
		        top_btn1_pic.setOnClickListener(this);  
		        
		        top_btn1_press=(TextView)findViewById(R.id.task_top_btn_press1);
		        top_btn1_press.setId(0);
		        top_btn1_press.setOnClickListener(this);
		        
		        top_btn2_pic=(TextView)findViewById(R.id.task_top_btn2_pic);    
		        top_btn2_pic.setId(1);    
		        top_btn2_pic.setOnClickListener(this);
		        
		        top_btn2_press=(TextView)findViewById(R.id.task_top_btn_press2);
		        top_btn2_press.setId(1);
		        top_btn2_press.setOnClickListener(this);
		        
		        top_btn3_pic=(TextView)findViewById(R.id.task_top_btn3_pic);
		        top_btn3_pic.setId(2);
		        top_btn3_pic.setOnClickListener(this);
		        
		        top_btn3_press=(TextView)findViewById(R.id.task_top_btn_press3);
		        top_btn3_press.setId(2);
		        top_btn3_press.setOnClickListener(this);
		        
  }
  
	private void init()
	{
	  // One fill-parent params object is shared by all three child windows, so each covers the
	  // whole container and they overlap; only visibility decides which one is seen.
	  LinearLayout.LayoutParams param = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT,
	    LinearLayout.LayoutParams.FILL_PARENT);
	  Intent intent = new Intent(this, TJTaskActivity.class);         
	  // The string is the id the manager tracks the child under; the decor view of the started
	  // child's window is what gets embedded here.
	  View localView = mActivityManager.startActivity("TJTaskActivity", intent).getDecorView();
	  localView.setLayoutParams(param);    
	  
	  // The order of addView fixes the child indices that select uses: 0 is TJTaskActivity, 1 is
	  // MoreTaskActivity, 2 is TGTaskActivity.
	  task_main.addView(localView);    
	  
	  Intent intent1 = new Intent(this, MoreTaskActivity.class);      
	  View localView1 = mActivityManager.startActivity("MoreTaskActivity", intent1).getDecorView();
	  localView1.setLayoutParams(param); 
	  task_main.addView(localView1);    
	  
	  Intent intent3 = new Intent(this,TGTaskActivity.class);         
	  View localView3 = mActivityManager.startActivity("TGTaskActivity", intent3).getDecorView();
	  localView3.setLayoutParams(param);    
	  
	  task_main.addView(localView3);    
	 }
	 
	 /**
	  * Takes a one-based tab number; 1 and 2 pick their own tabs, and any other value, such as 3
	  * or 0, picks the third. The chosen tab gets the qianhuang text and underline color, the
	  * others get baise text and no underline background, and only the matching child of task_main
	  * is made visible.
	  */
	 public void select(int selectindex) {  
			  if(selectindex==1){
				  
			  top_btn1_pic.setTextColor(taskActivity.getResources().getColor(R.color.qianhuang));
			  top_btn1_press.setBackgroundColor(taskActivity.getResources().getColor(R.color.qianhuang));
			  
			  top_btn2_pic.setTextColor(taskActivity.getResources().getColor(R.color.baise));
			  top_btn2_press.setBackgroundDrawable(null);
			  
			  top_btn3_pic.setTextColor(taskActivity.getResources().getColor(R.color.baise));
			  top_btn3_press.setBackgroundDrawable(null);
			  
			  task_main.getChildAt(0).setVisibility(View.VISIBLE);
			  // INVISIBLE keeps hidden children laid out and their activities running; they are
			  // only not drawn.
			  task_main.getChildAt(1).setVisibility(View.INVISIBLE);
			  task_main.getChildAt(2).setVisibility(View.INVISIBLE);
			  
			  }else if(selectindex==2){
					  
			  top_btn1_pic.setTextColor(taskActivity.getResources().getColor(R.color.baise));
			  top_btn1_press.setBackgroundDrawable(null);
			  
			  top_btn2_pic.setTextColor(taskActivity.getResources().getColor(R.color.qianhuang));
			  top_btn2_press.setBackgroundColor(taskActivity.getResources().getColor(R.color.qianhuang));
			  
			  top_btn3_pic.setTextColor(taskActivity.getResources().getColor(R.color.baise));
			  top_btn3_press.setBackgroundDrawable(null);
			  
			  task_main.getChildAt(0).setVisibility(View.INVISIBLE);
			  task_main.getChildAt(1).setVisibility(View.VISIBLE);
			  task_main.getChildAt(2).setVisibility(View.INVISIBLE);
			  }else{
				  
			  top_btn1_pic.setTextColor(taskActivity.getResources().getColor(R.color.baise));
			  top_btn1_press.setBackgroundDrawable(null);
			  
			  top_btn2_pic.setTextColor(taskActivity.getResources().getColor(R.color.baise));
			  top_btn2_press.setBackgroundDrawable(null);
			  
			  top_btn3_pic.setTextColor(taskActivity.getResources().getColor(R.color.qianhuang));
			  top_btn3_press.setBackgroundColor(taskActivity.getResources().getColor(R.color.qianhuang));
			  
			  task_main.getChildAt(0).setVisibility(View.INVISIBLE);
			  task_main.getChildAt(1).setVisibility(View.INVISIBLE);
			  task_main.getChildAt(2).setVisibility(View.VISIBLE);
				  }
	    }
	 
	 @Override
	 public void onClick(View v) {
	  // The ids are the 0 to 2 set in Init, shifted by one to match select's numbering; any other
	  // id falls through and does nothing.
	  switch(v.getId()) {  
	  case 0:
	   select(1);  
	   break;
	  case 1:
	   select(2);
	   break;
	  case 2:
	   select(3);
	   break;
	  }
	 }
	 
	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    	switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back jumps to the first tab of MainActivity's static tab host; returning false
				// still reports the key as unhandled.
				MainActivity.mTabHost.setCurrentTab(0);
				break;
			}
			return false;
	    }
	    
	    /**
	     * Static, so the pending-exit flag is shared by all instances and stays set until the
	     * timer clears it.
	     */
	    private static boolean isExit = false;  
		/**
		 * 2次按键事件处理
		 */
		private void exitBy2Click() {  
	        Timer tExit = null;  
	        // A second call within 2000 ms of the first finds isExit still true and takes the exit
	        // branch; the reset runs on the Timer's own thread, not on the UI thread.
	        if (isExit == false) {  
	            isExit = true; // 准备退出  
	            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();  
	            tExit = new Timer();  
	            tExit.schedule(new TimerTask() {  
	                @Override  
	                public void run() {  
	                    isExit = false; // 取消退出  
	                }  
	            }, 2000); // 2秒内没有再次按下返回键，则取消退出状态  
	  
	        } else {  
	        	// System.exit(0) ends the whole process, not just this screen, once finish has
	        	// been requested.
	        	finish();
	        	System.exit(0);
	        }  
	    }  
		
}
