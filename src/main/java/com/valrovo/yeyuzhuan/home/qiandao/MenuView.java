/*
 * Shows eight share buttons placed on a circle and sends a share message with a link to whichever
 * one is tapped. init builds eight clickable TextViews with ids 1 to 8 and image backgrounds, adds
 * them as children in that order, keeps them in views and hides them all. onMeasure gives each
 * button the same fixed square size, onLayout puts child index 0 to 7 at its slot on the circle,
 * and out and in run translate animations between a point near the screen's middle and those
 * slots, with isAnimating and currentIndex keeping passes from overlapping. onClick switches on
 * the button id to fill ShareSDK parameters or start an Intent, using the text and link read from
 * SharedPreferences in init.
 */
package com.valrovo.yeyuzhuan.home.qiandao;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.utils.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Children are reached both through getChildAt and through the views list; both hold the same
 * eight TextViews in the same order, so index i in onLayout and in the animations is the same
 * button, and its id is i + 1.
 */
public class MenuView extends ViewGroup implements  View.OnClickListener{
	private TextView childOne;
	private TextView childTwo;
	private TextView childThree;
	private TextView childFour;
	private TextView childFive;
	private TextView childSix;
	private TextView childSeven;
	private TextView childEight;
	/**
	 * Screen height minus three status-bar heights and 6 pixels; the animations use half of it as
	 * the vertical point the buttons move from and to. For a 1280 pixel screen with a 50 pixel
	 * status bar: 1280 - 150 - 6 = 1124, so that point is 562.
	 */
	private int heightscreen1;
	/**
	 * Screen height minus one status-bar height; onLayout puts the circle's centre at half of
	 * this, e.g. (1280 - 50) / 2 = 615.
	 */
	private int heightscreen2;
	/**
	 * Display width in pixels, read once in init; the layout branches test it for exactly 720 or
	 * at least 1080, and the animations for at least 720.
	 */
	private int widthscreen;
	private Context mContext;
	private int startX;//布局属性
	private int startY;
	/**
	 * Counts animation-end callbacks in the running out or in pass; when it reaches views.size()
	 * the pass is over and it goes back to 0.
	 */
	private int currentIndex;
	private final int PADDING_T_B = 10;
	private int DURATION = 300;
	/**
	 * True from the start of out or in until the last of the eight animations ends; while true,
	 * both methods return at once without doing anything.
	 */
	private boolean isAnimating;
	/**
	 * Set true when an out pass finishes and false when an in pass finishes; isShown() returns it.
	 */
	private boolean isShown;
	private ArrayList<TextView> views = new ArrayList<TextView>();
	/**
	 * Side length in pixels, from the radius dimension resource, that onMeasure gives every
	 * button; being final, each constructor sets it before calling init.
	 */
	private final int SMALL_RADIUS;
	private SharedPreferences spdata,spbody;
	/**
	 * Link added to every share; empty when userInfo holds no tuiguangURL.
	 */
	public String share_url;
	private final String mFileName = "sharebig.png";
	/**
	 * Directory for the optional local share image; hadpic creates it if absent and looks for
	 * mFileName inside it.
	 */
	public final String path = Environment.getExternalStorageDirectory()  + "/yeyuzhuan/sharepic/"; 
	public String sharetext_body=  "下载业余赚，金币轻松赚，话费、Q币等等奖品轻松换！";
	public String sharetext_title = "业余赚-最炙手可热的赚钱平台";
	public final String shareimg_url  = "http://www.share-site.example/Public/admin/share/logo.png";
	/**
	 * When this file exists, several share cases use it in place of shareimg_url.
	 */
	public final String shareimg_path = path + mFileName;
	public MenuView(Context context) {
		super(context);
		mContext = context;
		SMALL_RADIUS = (int) context.getResources().getDimension(R.dimen.radius);
		init(context);
	}

	public MenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		SMALL_RADIUS = (int) context.getResources().getDimension(R.dimen.radius);
		init(context);
	}

	public MenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		SMALL_RADIUS = (int) context.getResources().getDimension(R.dimen.radius);
		init(context);
	}
	/**
	 * Finds the status_bar_height dimension id by reflection on the internal resource class and
	 * turns it into pixels; any exception is printed and the method returns 0, so init then
	 * subtracts only the fixed 6 pixels from heightscreen1 and nothing from heightscreen2.
	 */
	public int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return statusBarHeight;
    }
	//初始化，设置点击监听，背景
	private void init(Context context) {
		//分享初始化
		spdata = context.getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		// Defaults to the empty string when nothing was stored under this key.
		share_url = spdata.getString("tuiguangURL", "");
		spbody = context.getSharedPreferences("recommendtip",
				Context.MODE_PRIVATE);
		// Stored body and title replace the built-in text only when non-empty, so an empty or
		// missing value keeps the field's initial string.
		if(!spbody.getString("sharebody", "").equals("")){
			sharetext_body = spbody.getString("sharebody", "");
		}
		if(!spbody.getString("sharetitle", "").equals("")){
			sharetext_title =spbody.getString("sharetitle", "");
		}
		// Must run before onClick calls ShareSDK.getPlatform.
		ShareSDK.initSDK(mContext);
		//动画初始化
		 WindowManager wm = (WindowManager) this.getContext()
		            .getSystemService(Context.WINDOW_SERVICE);
		 
		  // Width and both heights are set only here, so layout and animation keep using these
		  // values for the view's whole life.
		  widthscreen = wm.getDefaultDisplay().getWidth();
		  heightscreen1 = wm.getDefaultDisplay().getHeight() - getStatusBarHeight(context)* 3-6;
		  heightscreen2 = wm.getDefaultDisplay().getHeight() - getStatusBarHeight(context);
		 // The ids 1 to 8 set here are the case labels onClick switches on: childOne has id 1,
		 // childEight id 8.
		 childOne = new TextView(context);
		 childOne.setId(1);
		 childOne.setOnClickListener(this);
		 childTwo = new TextView(context);
		 childTwo.setId(2);
		 childTwo.setOnClickListener(this);
		 childThree = new TextView(context);
		 childThree.setId(3);
		 childThree.setOnClickListener(this);
		 childFour = new TextView(context);
		 childFour.setId(4);
		 childFour.setOnClickListener(this);
		 childFive = new TextView(context);
		 childFive.setId(5);
		 childFive.setOnClickListener(this);
		 childSix = new TextView(context);
		 childSix.setId(6);
		 childSix.setOnClickListener(this);
		 childSeven = new TextView(context);
		 childSeven.setId(7);
		 childSeven.setOnClickListener(this);
		 childEight = new TextView(context);
		 childEight.setId(8);
		 childEight.setOnClickListener(this);
		 // Each background is a bitmap read through Utils.readBitMap and wrapped in a
		 // BitmapDrawable; the order of these drawables decides which share target each circle
		 // slot shows.
		 Bitmap bm = Utils.readBitMap(mContext, R.drawable.home_qiandao_share_moments);
		 Drawable bd= new BitmapDrawable( bm);
		 childOne.setBackground(bd);
		  bm = Utils.readBitMap(mContext, R.drawable.home_qiandao_share_weixin);
		  bd= new BitmapDrawable( bm);
		 childTwo.setBackground(bd);
		  bm = Utils.readBitMap(mContext, R.drawable.home_qiandao_share_xinlangweibo);
		  bd= new BitmapDrawable( bm);
		 childThree.setBackground(bd);
		  bm = Utils.readBitMap(mContext, R.drawable.home_qiandao_share_tengxunweibo);
		  bd= new BitmapDrawable( bm);
		 childFour.setBackground(bd);
		  bm = Utils.readBitMap(mContext, R.drawable.home_qiandao_share_qqzone);
		  bd= new BitmapDrawable( bm);
		 childFive.setBackground(bd);
		  bm = Utils.readBitMap(mContext, R.drawable.home_qiandao_share_qq);
		  bd= new BitmapDrawable( bm);
		 childSix.setBackground(bd);
		  bm = Utils.readBitMap(mContext, R.drawable.home_qiandao_share_sms);
		  bd= new BitmapDrawable( bm);
		 childSeven.setBackground(bd);
		  bm = Utils.readBitMap(mContext, R.drawable.home_qiandao_share_mail);
		  bd= new BitmapDrawable( bm);
		 childEight.setBackground(bd);
		 childOne.setGravity(Gravity.CENTER);
		 childTwo.setGravity(Gravity.CENTER);
		 childThree.setGravity(Gravity.CENTER);
		 childFour.setGravity(Gravity.CENTER);
		 childFive.setGravity(Gravity.CENTER);
		 childSix.setGravity(Gravity.CENTER);
		 childSeven.setGravity(Gravity.CENTER);
		 childEight.setGravity(Gravity.CENTER);
		 // Add order fixes child index: childOne is index 0, the left slot in onLayout, and
		 // childEight is index 7, the lower-left slot.
		 addView(childOne);
		 addView(childTwo);
		 addView(childThree);
		 addView(childFour);
		 addView(childFive);
		 addView(childSix);
		 addView(childSeven);
		 addView(childEight);
		 views.add(childOne);
		 views.add(childTwo);
		 views.add(childThree);
		 views.add(childFour);
		 views.add(childFive);
		 views.add(childSix);
		 views.add(childSeven);
		 views.add(childEight);
		 // All buttons start hidden; out makes each visible as its animation ends and in hides
		 // each again.
		 childOne.setVisibility(INVISIBLE);
		 childTwo.setVisibility(INVISIBLE);
		 childThree.setVisibility(INVISIBLE);
		 childFour.setVisibility(INVISIBLE);
		 childFive.setVisibility(INVISIBLE);
		 childSix.setVisibility(INVISIBLE);
		 childSeven.setVisibility(INVISIBLE);
		 childEight.setVisibility(INVISIBLE);
		 
	}
	 //展开动画
	  public  void out(){
	    	// A call made while a pass is running is dropped, so out and in never overlap and
	    	// currentIndex counts only one pass.
	    	if (!isAnimating) {
	            isAnimating = true;
	            int length = views.size();
	            for (int i  = 0; i < length; i++) {
	            	final View v = views.get(i);
	            	TranslateAnimation animation;
	            	// Starts each button at an offset toward the screen's middle and ends at its
	            	// laid-out place (toX and toY are 0). Example at width 720 with left 21 and
	            	// width 138: start x offset 360 - 21 - 138 + 10 = 211. Narrower screens
	            	// subtract half the width and add no 10.
	            	if (widthscreen >= 720) {
	            		animation = new TranslateAnimation
	   	                 (widthscreen / 2 - v.getLeft() - v.getWidth() + 10, 0,
	   	                          heightscreen1 / 2 - v.getTop(), 0);
					}else {
						animation = new TranslateAnimation
	   	                 (widthscreen / 2 - v.getLeft()- v.getWidth() / 2, 0,
	   	                          heightscreen1 / 2 - v.getTop(), 0);
					}
	                 // All eight use 300 ms and overshoot tension 1.5, so they run side by side.
	                 animation.setInterpolator(new OvershootInterpolator(1.5f));
	                 animation.setDuration(DURATION );
	                 v.startAnimation(animation);
	                 animation.setAnimationListener(new AnimationListener() {
	         				
	         				@Override
	         				public void onAnimationStart(Animation animation) {
	         					
	         				}
	         				
	         				@Override
	         				public void onAnimationRepeat(Animation animation) {
	         					
	         				}
	         				
	         				@Override
	         				public void onAnimationEnd(Animation animation) {
	         						// Each of the eight end callbacks bumps the shared counter;
	         						// only the last one clears isAnimating and records the shown
	         						// state.
	         						currentIndex++;
	       			                v.setVisibility(View.VISIBLE);
	       			                if (currentIndex == views.size()) {
	       			                    isAnimating = false;
	       			                    currentIndex = 0;
	       			                    isShown = true;
	       			                }
	         				}
	         			});
	    	
				}
	    	}
	    }
	    //收缩动画
	    public  void in(){
	    	// Same guard as out: ignored while any pass is running.
	    	if (!isAnimating) {
	            isAnimating = true;
	            int length = views.size();
	            for (int i = 0; i < length; i++) {
	            	final View v = views.get(i);
	            	TranslateAnimation animation;
	            	if (widthscreen >= 720) {
	            	                // Mirror of out: starts at the laid-out place (offset 0) and
	            	                // ends at the same offset that out starts from.
	            	                animation = new TranslateAnimation(0, widthscreen / 2 - v.getLeft()
	            	                                - v.getWidth() + 10,
	            	                        0, heightscreen1 / 2 - v.getTop());
	            	}else {
	            		  animation = new TranslateAnimation(0, widthscreen / 2 - v.getLeft()
	                                  - v.getWidth() / 2,
	                          0, heightscreen1 / 2 - v.getTop());
					}
	                
	               //动画插值器
	                 animation.setInterpolator(new OvershootInterpolator(1.2f));
	                 // With eight buttons length / 2 is 4, so indexes 4 to 7 run 200 ms and 0 to 3
	                 // run 300 ms; the pass ends when the count of finished animations reaches
	                 // eight, not when a given index ends.
	                 if (i >= (length / 2)) {
	                    
	                     animation.setDuration(DURATION - 100);
	                 } else {
	                    
	                     animation.setDuration(DURATION );
	                 }
	                 v.startAnimation(animation);
	                 animation.setAnimationListener(new AnimationListener() {
	             		
	     				@Override
	     				public void onAnimationStart(Animation animation) {
	     					
	     				}
	     				
	     				@Override
	     				public void onAnimationRepeat(Animation animation) {
	     					
	     				}
	     				
	     				@Override
	     				public void onAnimationEnd(Animation animation) {
	     					currentIndex++;
			                // Hiding at the end keeps the button out of sight once the animation
			                // releases its translated position.
			                v.setVisibility(View.INVISIBLE);
			                if (currentIndex == views.size()) {
			                    isAnimating = false;
			                    currentIndex = 0;
			                    isShown = false;
			                }
	     				}
	     			});
	    	}
	    }
	    }
	    public boolean isAnimating() {
	        return isAnimating;
	    }
	    public boolean isShown() {
	        return isShown;
	    }
    //测量
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childCount = getChildCount();
        if (0 == childCount)//子view个数不能为空
            return;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (null != child) {//子view按固定大小SMALL_RADIUS测量
                // Every child gets an exact SMALL_RADIUS by SMALL_RADIUS square whatever specs the
                // parent passed in.
                child.measure(View.MeasureSpec.makeMeasureSpec(SMALL_RADIUS, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(SMALL_RADIUS, View.MeasureSpec.EXACTLY));
            }
        }
        //测量自己的大小
        int screenWidth = getResources().getDisplayMetrics().widthPixels;//获取屏幕宽度
        // This view's size ignores its own measure specs. Example: screen 720 and child side 100
        // give R = 360 - 100 = 260 and height 2*100 + 260 + 20 = 480, width 720.
        int r = getChildAt(0).getMeasuredWidth();//获取其中一个子view的大小（直径）
        int R = screenWidth/2-r;  //大圈的半径
        int h = 2* r + R + PADDING_T_B * 2;//给y方向留一点点空隙
         setMeasuredDimension(screenWidth,h);
         
    }
	 //布局
	  @Override
	    protected void onLayout(boolean changed, int l, int t, int r, int b) {
	        int childCount = getChildCount();
	        if (0 == childCount || null == getChildAt(0))
	            return;

	        // The first child's measured side serves every slot, which holds since onMeasure sizes
	        // all children alike. radiusBig is a third of the width (240 at 720) and radiusSmall
	        // is 9/13 of the side, used as a half-extent: side 100 gives 69, so each child is laid
	        // out 138 wide, larger than it was measured.
	        View childView = getChildAt(0);
	        //大圆半径
	        int radiusBig = widthscreen/3;
	        // 小圆半径
	        int radiusSmall = childView.getMeasuredWidth() * 9/13;
	        //依次求出各个小圆中点,视屏幕宽度而定
	        for (int i = 0; i < childCount; i++) {
	            // A null child ends the whole layout pass, so later children keep their previous
	            // bounds.
	            View child = getChildAt(i);
	            if (null == child) {
	                return;
	            }
	            
	            //小圆中点 x/y位置
	            int child_x = 0;
	            int child_y = 0;
	           
	            // Slots by index: 0 left, 1 upper left, 2 top, 3 upper right, 4 lower right, 5
	            // right, 6 bottom, 7 lower left. All lie on one circle centred at half the screen
	            // width and half of heightscreen2, not half of this view's own height. Widths of
	            // 720 or at least 1080 take their own branches; every other width, 480 among them,
	            // takes the last one, which skips the half-width shift the other two apply.
	            if (i== 0) {
	            	 // 第一个小圆的中点位于最左边  
	            	if (widthscreen == 720) {
	            		  // Example at 720 wide: 360 - 30 - 240 = 90 as centre x, so the box spans
	            		  // 21 to 159.
	            		  child_x =  widthscreen/2  - 30 - radiusBig ;
					}else if(widthscreen >= 1080){
						 child_x =  widthscreen/2  - 40 - radiusBig ;
					}else{
						child_x =  widthscreen/2 - radiusBig;
					}
	                 //其y位置位于大圆圆心高度
	                 child_y = heightscreen2/2;
	                 layout(child, child_x, child_y, radiusSmall);
					
				}else if (i== 1) {
					//斜上45度角
					if (widthscreen == 720) {
		                 // cos(pi/4) is about 0.707; at 720 wide with side 100, (int)(360 - 169.7)
		                 // = 190, minus 50 gives 140.
		                 child_x= (int) (widthscreen/2  - radiusBig *  Math.cos(Math.PI/4))- childView.getMeasuredWidth()/2;
					}else if (widthscreen >= 1080 ) {
						child_x= (int) (widthscreen/2  - radiusBig *  Math.cos(Math.PI/4))- childView.getMeasuredWidth()/2;
					}else {
						child_x= (int) (widthscreen/2  - radiusBig *  Math.cos(Math.PI/4));
					}
		                 // sin and cos of pi/4 are equal, so the diagonal slots sit the same
		                 // distance from the centre on both axes; y has no width branch.
		                 child_y = (int) (heightscreen2/2  - radiusBig *  Math.sin(Math.PI/4));
		                  layout(child, child_x, child_y, radiusSmall);
					
				}else if (i== 2) {
					 //其x位置位于最靠上方中间  
					if (widthscreen == 720) {
		                 child_x= widthscreen/2  - childView.getMeasuredWidth()/2;
					}else if (widthscreen >= 1080 ) {
		                 child_x= widthscreen/2  - childView.getMeasuredWidth()/2;
					}else {
		                 child_x= widthscreen/2;
					}
		                 //其y位置位于大圆最顶端
		                 child_y = heightscreen2/2 - radiusBig;
		                  layout(child, child_x, child_y, radiusSmall);
					
				}else if (i== 3) {
					 //斜上45度角
					if (widthscreen == 720) {
		                 child_x= (int) (widthscreen/2  + radiusBig *  Math.cos(Math.PI/4))- childView.getMeasuredWidth()/2;
					}else if (widthscreen >= 1080) {
						 child_x= (int) (widthscreen/2  + radiusBig *  Math.cos(Math.PI/4))- childView.getMeasuredWidth()/2;
					}else {
						 child_x= (int) (widthscreen/2  + radiusBig *  Math.cos(Math.PI/4));
					}
		                 child_y = (int) (heightscreen2/2  - radiusBig *  Math.sin(Math.PI/4));
		                  layout(child, child_x, child_y, radiusSmall);
					
				}else if (i== 4) {
					 //斜下45度角
					if (widthscreen == 720) {
		                child_x= (int) (widthscreen/2  + radiusBig *  Math.cos(Math.PI/4))- childView.getMeasuredWidth()/2;
					}else if (widthscreen >= 1080) {
		                child_x= (int) (widthscreen/2  + radiusBig *  Math.cos(Math.PI/4))- childView.getMeasuredWidth()/2;
					}else {
		                child_x= (int) (widthscreen/2  + radiusBig *  Math.cos(Math.PI/4));
					}
		                 child_y = (int) (heightscreen2/2  + radiusBig *  Math.sin(Math.PI/4));
		                  layout(child, child_x, child_y, radiusSmall);
					
				}else if (i== 5) {
					//其x位置位于最右方中间  
					if (widthscreen == 720) {
		                 // Both wide branches move the right slot 36 pixels left, while the left
		                 // slot moves 30 at 720 and 40 at 1080 or more.
		                 child_x=widthscreen/2 -36 + radiusBig ;
					}else if(widthscreen >= 1080) {
		                 child_x=widthscreen/2 -36 + radiusBig ;
					}else {
		                 child_x=widthscreen/2 + radiusBig ;
					}
		                 //其y位置位于大圆圆心高度
		                 child_y = heightscreen2/2 ;
		                  layout(child, child_x, child_y, radiusSmall);
					
				}else if (i== 6) {
					//其x位置位于最靠下方中间  
					if (widthscreen == 720) {
		                 child_x= widthscreen/2 - childView.getMeasuredWidth()/2 ;
					}else if (widthscreen >= 1080) {
		                 child_x= widthscreen/2 - childView.getMeasuredWidth()/2 ;
					}else {
		                 child_x= widthscreen/2  ;
					}
		                 //其y位置位于大圆最低端
		                 child_y = heightscreen2/2 + radiusBig;
		                  layout(child, child_x, child_y, radiusSmall);
					
				}else if (i== 7) {
					//斜下45度角
					if (widthscreen == 720) {
		                 child_x= (int) (widthscreen/2  - radiusBig *  Math.cos(Math.PI/4))- childView.getMeasuredWidth()/2;
					}else if (widthscreen >= 1080) {
						 child_x= (int) (widthscreen/2  - radiusBig *  Math.cos(Math.PI/4))- childView.getMeasuredWidth()/2;
					}else {
						child_x= (int) (widthscreen/2  - radiusBig *  Math.cos(Math.PI/4));
					}
		                 child_y = (int) (heightscreen2/2  + radiusBig *  Math.sin(Math.PI/4));
		                  layout(child, child_x, child_y, radiusSmall);
					
				}
			}
         
        
    }
	  @Override
	    protected void onDraw(Canvas canvas) {
	        super.onDraw(canvas);
	        
	        startX = getWidth()/2;
	        startY = (getHeight() - childOne.getWidth()/2 - PADDING_T_B );
	    }
	    /**
	     * Turns a centre point and half-extent into the box given to View.layout, so each side of
	     * the child is 2 * radiusSmall long. Example (90, 615, 69) gives left 21, top 546, right
	     * 159, bottom 684.
	     */
	    private void layout(View view, int child_x, int child_y, int radiusSmall){
	        int child_l = getChildOffset_l(child_x, child_y, radiusSmall);
	        int child_t = getChildOffset_t(child_x, child_y, radiusSmall);
	        int child_r = getChildOffset_r(child_x, child_y, radiusSmall);
	        int child_b = getChildOffset_b(child_x, child_y, radiusSmall);
	        view.layout(child_l, child_t, child_r, child_b);
	    }
	  //左边点
	    private int getChildOffset_l(int child_x, int child_y, int radius){
	        return child_x - radius;
	    }
	  //上边点
	    private int getChildOffset_t(int child_x, int child_y, int radius){
	        return child_y - radius;
	    }
	  //右边点
	    private int getChildOffset_r(int child_x, int child_y, int radius){
	        return child_x + radius;
	    }
	    //下边点
	    private int getChildOffset_b(int child_x, int child_y, int radius){
	        return child_y + radius;
	    }
		
		@Override
		    public void onClick(final View v) {
	    	// One SinaWeibo.ShareParams is filled per case and passed to whichever platform is
	    	// chosen; cases 4, 7 and 8 never read it.
	    	SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
	    	switch (v.getId()) {
	    
			case 1:
				// Without the package com.tencent.mm installed, a toast is shown and a VIEW intent
				// opens a web page instead of sharing.
				if (!isAvilible(mContext, "com.tencent.mm")){
					Toast.makeText(mContext, "请下载微信，然后再分享！",
							Toast.LENGTH_SHORT).show();   
										
					Intent intent = new Intent();        
					intent.setAction("android.intent.action.VIEW");    
					intent.setData(Uri.parse("http://weixin.qq.com/"));  
					mContext.startActivity(intent);		
					
					
				}else {
					// Web-page share: title, body, share_url, and the local image when hadpic
					// finds it, else the remote logo URL.
					sp.setShareType(Platform.SHARE_WEBPAGE);
				       sp.setTitle(sharetext_title);
				       sp.setText(sharetext_body);
				       if (hadpic()) {
				    	   sp.setImagePath(shareimg_path);
				       }else {
				    	   sp.setImageUrl(shareimg_url);
				       }
				        sp.setUrl(share_url);
				          //分享结果回调
				       Platform pengyouquan = ShareSDK.getPlatform(WechatMoments.NAME);
				      
				       // The listener is set on the platform before share so it receives this
				       // share's result; cancel posts 3 and completion posts 2 to handler, and
				       // only this case shows a toast on error.
				       pengyouquan.setPlatformActionListener(new PlatformActionListener() {

						@Override
						public void onCancel(Platform arg0, int arg1) {
							handler.sendEmptyMessage(3);
								
						}

						@Override
						public void onComplete(Platform arg0, int arg1,
								HashMap<String, Object> arg2) {
							handler.sendEmptyMessage(2);
		
						}

						@Override
						public void onError(Platform arg0, int arg1, Throwable arg2) {
							   Toast.makeText(mContext, "失败", Toast.LENGTH_SHORT).show();
							  
							
						}
				       });
				       //执行图文分享
				       pengyouquan.share(sp);
					
				}
				
				break;
			case 2:
				// Same install check and web-page fields as case 1, sent to the Wechat platform
				// instead of WechatMoments.
				if (!isAvilible(mContext, "com.tencent.mm")){
					Toast.makeText(mContext, "请下载微信，然后再分享！",
							Toast.LENGTH_SHORT).show();
					
									
					Intent intent = new Intent();        
					intent.setAction("android.intent.action.VIEW");    
					intent.setData(Uri.parse("http://weixin.qq.com/"));  
					mContext.startActivity(intent);	
					
				}else {
					sp.setShareType(Platform.SHARE_WEBPAGE);
				       sp.setTitle(sharetext_title);
				       sp.setText(sharetext_body);
				       if (hadpic()) {
				    	   sp.setImagePath(shareimg_path);
				       }else {
				    	   sp.setImageUrl(shareimg_url);
				       }
				        sp.setUrl(share_url);
				          //分享结果回调
				       Platform weixin = ShareSDK.getPlatform(Wechat.NAME);
				      
				       weixin.setPlatformActionListener(new PlatformActionListener() {

						@Override
						public void onCancel(Platform arg0, int arg1) {
							handler.sendEmptyMessage(3);
						   
							
						}

						@Override
						public void onComplete(Platform arg0, int arg1,
								HashMap<String, Object> arg2) {
							handler.sendEmptyMessage(2);
							   
							
						}

						@Override
						public void onError(Platform arg0, int arg1, Throwable arg2) {
							
							
						}
				       });
				       //执行图文分享
				       weixin.share(sp);
					
					
				}
				
				break;
			case 3:
				// Without com.sina.weibo installed, TencentweiboActivity opens with who=sina;
				// otherwise the link is appended to the body and the remote image is used with no
				// hadpic check.
				if (!isAvilible(mContext, "com.sina.weibo")) {
					Intent intent = new Intent(mContext, TencentweiboActivity.class);
					intent.putExtra("who", "sina");
					mContext.startActivity(intent);
				}else {
					  sp.setText(sharetext_body + share_url);
				 
				      sp.setImageUrl(shareimg_url);
				       Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
				       weibo.setPlatformActionListener(new PlatformActionListener() {

						@Override
						public void onCancel(Platform arg0, int arg1) {
							handler.sendEmptyMessage(3);
							
						}

						@Override
						public void onComplete(Platform arg0, int arg1,
								HashMap<String, Object> arg2) {
							handler.sendEmptyMessage(2);
						}

						@Override
						public void onError(Platform arg0, int arg1, Throwable arg2) {
							
						}
				       });
				       //执行图文分享
				       weibo.share(sp);
				} 
				break;
			case 4:
				// Always opens TencentweiboActivity with who=tencent, with no install check and no
				// ShareSDK call.
				Intent intent = new Intent(mContext, TencentweiboActivity.class);
				intent.putExtra("who", "tencent");
				mContext.startActivity(intent);
			     break;
			case 5:
				// QZone share: title linked to share_url, body, and always the remote image; site
				// name and site URL are fixed literal strings.
				sp.setTitle(sharetext_title);
	              sp.setTitleUrl(share_url); //标题的超链接
	              sp.setText(sharetext_body);
	              sp.setImageUrl(shareimg_url);
	              sp.setSite("发布分享的网站名称");
	              sp.setSiteUrl("发布分享网站的地址");
	              Platform qzone = ShareSDK.getPlatform(QZone.NAME);
	              
	             qzone.setPlatformActionListener(new PlatformActionListener() {

				@Override
				public void onCancel(Platform arg0, int arg1) {
					handler.sendEmptyMessage(3);
					
				}

				@Override
				public void onComplete(Platform arg0, int arg1,
						HashMap<String, Object> arg2) {
					handler.sendEmptyMessage(2);
					
				} 

				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
					
				}
	             });
	            qzone.share(sp);
				break;
			case 6:
	              // Same fields as case 5, but the local image is used when hadpic finds it.
	              sp.setTitle(sharetext_title);
	              sp.setTitleUrl(share_url); //标题的超链接
	              sp.setText(sharetext_body);
	              if (hadpic()) {
			    	   sp.setImagePath(shareimg_path);
			       }else {
			    	   sp.setImageUrl(shareimg_url);
			       }
	              sp.setSite("发布分享的网站名称");
	              sp.setSiteUrl("发布分享网站的地址");
	              Platform qq = ShareSDK.getPlatform(QQ.NAME);
	             qq.setPlatformActionListener(new PlatformActionListener() {

				@Override
				public void onCancel(Platform arg0, int arg1) {
					handler.sendEmptyMessage(3);
					
				}

				@Override
				public void onComplete(Platform arg0, int arg1,
						HashMap<String, Object> arg2) {
					handler.sendEmptyMessage(2);
					
				}

				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
					
				}
	             });
	            qq.share(sp);
				break;
			case 7:
				// smsto: with no number leaves the recipient to the user; the body is the share
				// text followed by the link.
				Uri smsToUri = Uri.parse("smsto:");  
				  
				Intent sendIntent = new Intent(Intent.ACTION_VIEW, smsToUri);  
				  
				sendIntent.putExtra("sms_body", sharetext_body+ share_url);  
				  
				sendIntent.setType("vnd.android-dir/mms-sms");  
				  
				mContext.startActivity(sendIntent);  
				
				break;
			case 8:
				final Intent email = new Intent(android.content.Intent.ACTION_SEND);  
	      		
				// Starts as a text share; when the local image exists the type becomes image/png
				// and the file goes in EXTRA_STREAM as a file Uri.
				email.setType("plain/text");       
	      
				if (hadpic()) {
					  email.setType("image/png");
					File f = new File(shareimg_path);
					Uri u = Uri.fromFile(f);
					email.putExtra(Intent.EXTRA_STREAM, u);
				}
				email.putExtra(android.content.Intent.EXTRA_SUBJECT, sharetext_title);    
		          
				email.putExtra(android.content.Intent.EXTRA_TEXT, sharetext_body + share_url);       
		             // createChooser lets the user pick the mail app; subject is the title, and
		             // the text has the link appended.
		             mContext.startActivity(Intent.createChooser(email, "请选择邮件发送软件"));  
				
				break;

			}
		   
		    }
		private void sendemail(final boolean flag) {
			
		}
		//handler
	    Handler handler = new Handler() {
	    	// Only what values 0 and 1 have branches, each calling sendemail; every message then
	    	// goes on to the base handleMessage.
	    	public void handleMessage(android.os.Message msg) {
	    		if (msg.what == 0) {
					sendemail(true);
				}else if (msg.what ==1)  {
					sendemail(false);
				}
	    		super.handleMessage(msg);
	    	};
	    };
	    //分享照片是否存在
	    private boolean hadpic() {
			// Creates the share directory if it is missing, then reports whether sharebig.png
			// exists; the cases above call it just before choosing a local path or the remote URL.
			File dirFile = new File(path);
	    	File myCaptureFile  = new File(path + mFileName);
	    	if  (!dirFile.exists()){
	    		dirFile.mkdir();
	    	  }
	    	
	    	return myCaptureFile.exists(); 
		}
	   //判断是否装了某个应用
	    private boolean isAvilible(Context context, String packageName){  
	        // Reads every installed package with flags 0 and compares names ignoring case; returns
	        // true at the first match and false on an empty list or no match.
	        final PackageManager packageManager = context.getPackageManager();//获取packagemanager  
	        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);//获取所有已安装程序的包信息  
	        //逐一比较已安装程序的包名
	            for(int i = 0; i < pinfo.size(); i++){  
	                if (pinfo.get(i).packageName.equalsIgnoreCase(packageName)) {
						return true;
					}
	            }  
	        return false;
	    }  
}
