/*
 * A full-screen lock view that draws a wallpaper, the date, weekday and time, and a swipe control
 * along the bottom. Touches on the pulsing circle drive one gesture: touching() shows the
 * selection ring, moving() drags it and snaps it to the left or right target, and howafter()
 * either unlocks or resets the idle state. On unlock it removes the lock window, finishes
 * NullActivity, may launch the named activity for the left target, and updates a daily timestamp
 * in shared preferences that can start the GainForLock service. Layout is computed once per size
 * change from children measured at their natural size.
 */
package com.valrovo.yeyuzhuan.screenlock;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.service.GainForLock;
import com.valrovo.yeyuzhuan.service.StartLockService;

import java.lang.reflect.Field;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class LockView extends ViewGroup implements View.OnTouchListener{
	
	private Animation pulse;
	private AnimationDrawable dottip_twinkle;
	private int screenWidth,screenHeight;
	private int mWidth,mHight;
	/**
	 * Cached pixel sizes and vertical bounds of the idle circle (lock_alive, the "alpha" view) and
	 * the selection ring (lock_chose, the "center" view), filled in by onLayout and read by the
	 * touch handlers.
	 */
	private int mAlphaViewBottom,mAlphaViewTop,mCenterViewTop,mCenterViewBottom,mCenterViewHeight,mCenterViewWidth,
		mScreenHalfWidth,mAlphaViewWidth,mAlphaViewHeight;
	private int dateshow_Width, dateshow_Height, weekshow_Width, weekshow_Height,timeshow_Width, timeshow_Height;
	private int lock_dottip_Height, lock_right_Width, lock_right_Height, lock_left_Width, lock_left_Height, lock_coin_Width, lock_coin_Height;
	private int statusBarHeight;
	private TextView dateshow, timeshow, weekshow, lock_coin;
	private String mYear, mMonth, mDay, mWeek, mTime;
	/**
	 * Ensures one vibration per entry into a snap zone; moving() clears it when the ring leaves
	 * both zones.
	 */
	private boolean vibraed = false;
	private boolean chosed = false;
	/**
	 * Set by moving() while the ring sits snapped on a target; howafter() unlocks only when it is
	 * true at finger lift.
	 */
	private boolean readyunlock = false;
	/**
	 * Decided at finger lift from the x coordinate relative to lock_alive; false selects the
	 * left-target branch that launches activityname.
	 */
	private boolean isRight = false;
	public String taskcoin,taskid,wallpaperID,activityname,softicon,softname,softsize,softdetail,imagePath;
	Context mContext;
	
	private ImageView wallpaperView,lock_alive,lock_dottip,lock_chose,lock_right,lock_left;
	Vibrator vibrator;
	/**
	 * Holds the "TIME" (epoch seconds) and "GAIN" entries that howafter() uses to decide whether
	 * to start GainForLock.
	 */
	private SharedPreferences locktime_sp;

	/**
	 * initViews must run before changebackground and onAnimationStart, which use the wallpaper,
	 * circle and dot views it creates. taskcoin and towhich must be non-null, because initViews
	 * calls equals on them.
	 */
	public LockView(Context context, AttributeSet attrs, boolean getid, String imagePath, String towhich,String wallpaperID, 
			String taskcoin,String activityname,String taskid,String softname,String softsize,String softicon,String softdetail) {  
        super(context, attrs, 0);  
        mContext = context;
        this.wallpaperID = wallpaperID;
        this.imagePath = imagePath;
        this.taskcoin = taskcoin;
        this.activityname = activityname;
        this.taskid = taskid;
        this.softname = softname;
        this.softsize = softsize;
        this.softicon = softicon;
        this.softdetail = softdetail;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		initViews(context, towhich);
        changebackground(getid, imagePath);
		onAnimationStart();   
		// Read only in howafter(), so it only has to be ready by the first finger lift.
		locktime_sp = context.getSharedPreferences("LockScreen_setting", Context.MODE_PRIVATE);
    }  
	public LockView(Context context, boolean getid, String imagePath, String towhich, String wallpaperID, String taskcoin, String activityname,
			String taskid, String softname, String softsize, String softicon, String softdetail) {

		super(context);

		mContext = context;
		this.wallpaperID = wallpaperID;
		this.imagePath = imagePath;
		this.taskcoin = taskcoin;
		this.activityname = activityname;
		this.taskid = taskid;
		this.softname = softname;
		this.softsize = softsize;
		this.softicon = softicon;
		this.softdetail = softdetail;
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		initViews(context, towhich);
		changebackground(getid, imagePath);
		onAnimationStart();
		locktime_sp = context.getSharedPreferences("LockScreen_setting", Context.MODE_PRIVATE);
	}
	/**
	 * Children are added in drawing order, so later views (ring, targets, coin label) draw above
	 * the wallpaper and text.
	 */
	public void initViews(Context context, String towhich) {
		WindowManager manage = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		screenWidth = manage.getDefaultDisplay().getWidth();
		screenHeight = manage.getDefaultDisplay().getHeight();
		// Fills mYear, mMonth, mDay, mWeek and mTime before the text views below read them.
		StringData();
		//壁纸
		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,	RelativeLayout.LayoutParams.MATCH_PARENT);
		wallpaperView = new ImageView(context);
		wallpaperView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(wallpaperView,llp);
		//字体
		Typeface tf = Typeface.createFromAsset(context.getAssets(),"fonts/new.ttf");
		dateshow = new TextView(context);
		dateshow.setTextColor(context.getResources().getColor(R.color.baise));
		dateshow.setTextSize(20);
		dateshow.setText(mMonth + "月" + mDay + "日");
		dateshow.setTypeface(tf);
		addView(dateshow);
		
		weekshow = new TextView(context);
		weekshow.setTextColor(context.getResources().getColor(R.color.baise));
		weekshow.setTextSize(20);
		weekshow.setText("星期" + mWeek);
		weekshow.setTypeface(tf);
		addView(weekshow);
		
		timeshow = new TextView(context);
		timeshow.setTextColor(context.getResources().getColor(R.color.baise));
		timeshow.setTextSize(60);
		timeshow.setText(mTime);
		timeshow.setTypeface(tf);
		addView(timeshow);
		
		//背景图
		lock_alive = new ImageView(context);
		lock_alive.setImageResource(R.drawable.lockscreen_touchround);
		// Gives the idle circle a fixed view id of 2.
		lock_alive.setId(2);
		setViewsLayout(lock_alive);
		lock_alive.setVisibility(View.VISIBLE);
		lock_alive.setOnTouchListener(this);
		//动态点
		lock_dottip = new ImageView(context);
		lock_dottip.setBackgroundResource(R.anim.lockscreen_dotshow_anim);
		setViewsLayout(lock_dottip);
		//白圈
		lock_chose = new ImageView(context);
		lock_chose.setImageResource(R.drawable.lockscreen_selectround);
		setViewsLayout(lock_chose);
		lock_chose.setVisibility(View.INVISIBLE);
		//对号
		lock_right = new ImageView(context);
		lock_right.setImageResource(R.drawable.lockscreen_unlockimg);
		setViewsLayout(lock_right);
		//叉号
		lock_left = new ImageView(context);
		// The left target shows a share image only when towhich is exactly "share"; any other
		// value shows the task image.
		lock_left.setImageResource(towhich.equals("share") ? R.drawable.lockscreen_toshare : R.drawable.lockscreen_totask);
		setViewsLayout(lock_left);
		//＋#元
		lock_coin = new TextView(context);
		lock_coin.setTextColor(Color.WHITE);
		lock_coin.setTextSize(14);
		addView(lock_coin);
		// Strings "", "0" and the literal text "null" all hide the reward label; for example, "5"
		// shows "+5元".
		if (!taskcoin.equals("") && !taskcoin.equals("0") && !taskcoin.equals("null")) {
			lock_coin.setText("+" + taskcoin + "元");
			lock_coin.setVisibility(View.VISIBLE);
		} else {
			lock_coin.setVisibility(View.GONE);
		}
	}
	/**
	 * "0" clears the wallpaper. Otherwise, when getid is true, imagePath must be a decimal
	 * resource id, or parseInt throws NumberFormatException; when false, it is a file path.
	 */
	public void changebackground(boolean getid, String imagePath) {
		if (imagePath.equals("0")) {
			wallpaperView.setImageBitmap(null);
		} else {
			Bitmap bitmap = null;
			BitmapFactory.Options opt = new BitmapFactory.Options();  
	    	// A sample size of 2 decodes half the width and half the height, so a 1080x1920 image
	    	// becomes 540x960, a quarter of the pixels.
	    	opt.inSampleSize = 2;  
			if (getid) {
				bitmap = BitmapFactory.decodeResource(mContext.getResources(), Integer.parseInt(imagePath), opt);
			} else {
				bitmap = BitmapFactory.decodeFile(imagePath, opt);
			}
			wallpaperView.setImageBitmap(bitmap);
		}
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {   
		// Positions are recomputed only when the size changes; a plain relayout keeps the earlier
		// child bounds.
		if (changed) {   
			mWidth = r;   
			mHight = b;   
			mScreenHalfWidth = mWidth >> 1;
			getViewMeasure();
	        // Both circles are centred vertically at height/1.1. For example, with a height of
	        // 1920 and a ring 100 px high, 1920/1.1 ≈ 1745.45, giving a top of 1695 and a bottom
	        // of 1795 after truncation.
	        mCenterViewTop = (int) ( ( mHight * 1 ) / 1.1 - (mCenterViewHeight >> 1 ) );   
	        mCenterViewBottom = (int) ( ( mHight * 1) /1.1+ (mCenterViewHeight >> 1) );
	        mAlphaViewTop = (int) ( ( mHight * 1 ) / 1.1 - (mAlphaViewHeight >> 1 ) );   
	        mAlphaViewBottom = (int) ( ( mHight * 1) /1.1+ (mAlphaViewHeight >> 1) );
	        setChildViewLayout();
	        getChildViewRect();
	        new Rect(   
	        		mWidth/2 - mAlphaViewWidth/2, mAlphaViewTop,	//一个滑动范围
	        		mWidth/2 + mAlphaViewWidth/2, mAlphaViewBottom);   
	    }
	}
	/**
	 * Each child is measured with UNSPECIFIED specs to get its natural size, since this ViewGroup
	 * places children by hand rather than through onMeasure.
	 */
	private void getViewMeasure() {
		dateshow.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		dateshow_Width = dateshow.getMeasuredWidth();
		dateshow_Height = dateshow.getMeasuredHeight();
		weekshow.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		weekshow_Width = weekshow.getMeasuredWidth();
		weekshow_Height = weekshow.getMeasuredHeight();
		timeshow.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		timeshow_Width = timeshow.getMeasuredWidth();
		timeshow_Height = timeshow.getMeasuredHeight();
		lock_alive.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mAlphaViewWidth = lock_alive.getMeasuredWidth();   
		mAlphaViewHeight = lock_alive.getMeasuredHeight();
		lock_chose.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mCenterViewWidth = lock_chose.getMeasuredWidth();   
		mCenterViewHeight = lock_chose.getMeasuredHeight();
		lock_dottip.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		lock_dottip.getMeasuredWidth();
		lock_dottip_Height = lock_dottip.getMeasuredHeight();
		//对勾
		lock_right.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// The two targets and the coin label store half sizes, so layout can centre them with
		// ±width and ±height.
		lock_right_Width = lock_right.getMeasuredWidth() >> 1;
		lock_right_Height = lock_right.getMeasuredHeight() >> 1;
		//叉叉
		lock_left.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		lock_left_Width = lock_left.getMeasuredWidth() >> 1;
		lock_left_Height = lock_left.getMeasuredHeight() >> 1;
		//＋＃元
		lock_coin.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		lock_coin_Width = lock_coin.getMeasuredWidth() >> 1;
		lock_coin_Height = lock_coin.getMeasuredHeight() >> 1;
	}
	/**
	 * Horizontally, the date is centred at 1/7 of the width, the weekday at 3/8, and the time
	 * starts at the midpoint. The circle controls are centred on the midpoint and shifted up by
	 * twice the status bar height. The right target is centred at mid + 2.5 ring widths and the
	 * left target and coin label at mid − 2.5. For example, with a width of 1080 and a ring of
	 * 100, the right target sits at 790 and the left at 290.
	 */
	private void setChildViewLayout() {
		//壁纸
		wallpaperView.layout(0, 0, screenWidth, screenHeight);
		//月，日
		dateshow.layout(screenWidth/7 - dateshow_Width/2, 
				screenHeight/19
				+ getStatusBarHeight(), 
				screenWidth/7 + dateshow_Width/2, 
				screenHeight/19
				+ dateshow_Height
				+ getStatusBarHeight());
		//周
		weekshow.layout(screenWidth*3/8 - weekshow_Width/2, screenHeight/19
				+ getStatusBarHeight(), 
				screenWidth*3/8 + weekshow_Width/2, 
				screenHeight/19
				+ weekshow_Height
				+ getStatusBarHeight());
		//00：00
		timeshow.layout(mScreenHalfWidth, 
				screenHeight/19
				-weekshow_Height
				+ getStatusBarHeight(), 
				mScreenHalfWidth + timeshow_Width, 
				screenHeight/19
				-weekshow_Height
				+ timeshow_Height
				+ getStatusBarHeight());
		//背景图
		lock_alive.layout(mScreenHalfWidth - mAlphaViewWidth/2,// left   
				mAlphaViewTop - getStatusBarHeight() * 2,				// top   
				mScreenHalfWidth + mAlphaViewWidth/2, 			// right   
				mAlphaViewBottom - getStatusBarHeight() * 2);			// bottom 
		//白圈
		lock_chose.layout(mScreenHalfWidth - mCenterViewWidth/2,   
				mCenterViewTop - getStatusBarHeight() * 2, 					// top   
				mScreenHalfWidth + mCenterViewWidth/2,   
				mCenterViewBottom - getStatusBarHeight() * 2);
		//动态点
		lock_dottip.layout(0,				  
						mCenterViewTop - getStatusBarHeight() - lock_dottip_Height/2 +3,
						screenWidth,				// right   
						mCenterViewTop - getStatusBarHeight() + lock_dottip_Height/2 +3);
		//对号
		lock_right.layout(mScreenHalfWidth + (mCenterViewWidth * 5 / 2 ) - lock_right_Width,   
				mCenterViewTop + mCenterViewHeight/2 - lock_right_Height - getStatusBarHeight() * 2, 	// top   
				mScreenHalfWidth + (mCenterViewWidth * 5 / 2) + lock_right_Width,   							// right   
				mAlphaViewBottom- mCenterViewHeight/2 + lock_right_Height - getStatusBarHeight() * 2); 	// bottom 
		//叉叉
		lock_left.layout(mScreenHalfWidth - (mCenterViewWidth * 5 / 2) - lock_left_Width,   
				mCenterViewTop + mCenterViewHeight/2 - lock_left_Height - getStatusBarHeight() * 2, 		// top   
				mScreenHalfWidth - (mCenterViewWidth * 5 / 2) + lock_left_Width,   								// right   
				mAlphaViewBottom- mCenterViewHeight/2 + lock_left_Height - getStatusBarHeight() * 2); 	// bottom 
		//＋#元
		lock_coin.layout(mScreenHalfWidth - (mCenterViewWidth * 5 / 2) - lock_coin_Width,   
				mCenterViewTop + mCenterViewHeight/2 - lock_coin_Height - getStatusBarHeight()/2, 	// top   
				mScreenHalfWidth - (mCenterViewWidth * 5 / 2) + lock_coin_Width,   								// right   
				mAlphaViewBottom- mCenterViewHeight/2 + lock_coin_Height - getStatusBarHeight()/2); 	// bottom 
	}
	private void getChildViewRect() {
		new Rect(mScreenHalfWidth +(mCenterViewWidth *5/2)  - lock_right_Width*3,
				//对号
				mCenterViewTop + mCenterViewHeight/2 - lock_right_Height, 	// top   
				mScreenHalfWidth + (mCenterViewWidth * 5 / 2) + lock_right_Width*4,   							// right   
				mAlphaViewBottom- mCenterViewHeight/2 + lock_right_Height); // bottom
		new Rect(mScreenHalfWidth -(mCenterViewWidth *4/2)  - lock_left_Width,
				//叉叉
						mCenterViewTop + mCenterViewHeight/2 - lock_left_Height, 		// top   
						mScreenHalfWidth - (mCenterViewWidth *4/2) + lock_left_Width,   								// right   
						mAlphaViewBottom- mCenterViewHeight/2 + lock_left_Height); // bottom 
	}
	
	@Override
	protected void onAnimationStart() {   
		super.onAnimationStart();   
		// Called from the constructor. The scale animation is built and started only once, because
		// pulse is only null before the first call or after onAnimationEnd.
		lock_alive.setVisibility(View.INVISIBLE);   
		if (pulse == null) {   
			pulse = new ScaleAnimation(1, 1.2f,1, 1.2f,   
					Animation.RELATIVE_TO_SELF, 0.5f,   
					Animation.RELATIVE_TO_SELF, 0.5f);   
			pulse.setDuration(1000);   
			pulse.setRepeatCount(Animation.INFINITE);   
			pulse.setRepeatMode(Animation.REVERSE);   
			lock_alive.startAnimation(pulse);   
			pulse.startNow();   
		}   
		// The dot twinkle is the frame animation set as lock_dottip's background in initViews; it
		// is taken once and restarted on every call.
		if (dottip_twinkle == null) {   
			dottip_twinkle = (AnimationDrawable) lock_dottip.getBackground();   
		}   
		dottip_twinkle.start();   
	}   
	
	@Override
	protected void onAnimationEnd() {   
		super.onAnimationEnd();   
		// Clearing both references lets the next onAnimationStart build a fresh pulse and fetch
		// the drawable again.
		if (pulse != null) {   
			pulse = null;   
		}   
		if (dottip_twinkle != null) {   
			dottip_twinkle.stop();   
			dottip_twinkle = null;   
		}   
		lock_alive.setAnimation(null);   
	}
	/**
	 * Attached only to lock_alive, so getX is relative to that view while getRawX is in screen
	 * coordinates; moving uses the raw value to place the ring. Returning true keeps the MOVE and
	 * UP events of the gesture coming to this listener.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		//计算坐标   
		float swipeX = event.getX();
		float rawX = event.getRawX();
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touching();
			break;
		case MotionEvent.ACTION_UP:
			//判断Ｘ轴坐标
			if (swipeX > 0) {
				isRight = true;
			} else {
				isRight = false;
			}
			howafter();
			break;
		case MotionEvent.ACTION_MOVE:
			moving(rawX);
			break;
		}//switch
		return true;
	}
	/**
	 * A 50 ms buzz marks the grab; the ring replaces the pulsing circle and the dots are hidden
	 * until release.
	 */
	private void touching() {
		long[] pattern = {0,50,0,0};   
		vibrator.vibrate(pattern, -1); 
		chosed = true;
		lock_alive.clearAnimation();   
		lock_alive.setVisibility(View.INVISIBLE);  
		lock_chose.setVisibility(View.VISIBLE); 
		lock_dottip.setVisibility(View.INVISIBLE);
	}
	/**
	 * The ring is centred under the finger until it crosses a threshold and then snaps. For
	 * example, with a midpoint of 540 and a ring width of 100, rawX ≤ 390 snaps it to x = 240 on
	 * the left, rawX ≥ 690 snaps it to x = 740 on the right, and anything in between follows the
	 * finger.
	 */
	private void moving(float rawX) {
		if (chosed) {
			if ( 
					(rawX - mCenterViewWidth/2 ) <= (mScreenHalfWidth-mCenterViewWidth * 2)
					) {
					lock_chose.setX(mScreenHalfWidth -(mCenterViewWidth * 3));
					readyunlock = true;
					if (!vibraed) {
						long[] pattern = {0,50,0,0};   
						vibrator.vibrate(pattern, -1);
						vibraed = true;
					}
			} else if (
					(rawX - mCenterViewWidth/2 ) >= (mScreenHalfWidth+mCenterViewWidth )
					) {
					lock_chose.setX(mScreenHalfWidth +(mCenterViewWidth * 2)); 
					readyunlock = true;
					if (!vibraed) {
						long[] pattern = {0,50,0,0};   
						vibrator.vibrate(pattern, -1);
						vibraed = true;
					}
			} else {
					// Leaving both zones cancels the unlock and re-arms the snap vibration.
					lock_chose.setX(rawX  - mCenterViewWidth/2);   
					readyunlock = false;
					vibraed = false;
			} 
		}
	}
	/**
	 * Runs on every ACTION_UP. It acts only if touching() set chosed, and always clears chosed at
	 * the end so the next gesture starts fresh.
	 */
	private void howafter() {
		if(chosed) {
			if(readyunlock){
				// The lock window is removed before anything else is started.
				lockscreen_WindowManager.removeSmallWindow(mContext);
				//播放音效
				SoundPool sp = new SoundPool (10, AudioManager.STREAM_SYSTEM, 5);
				sp.load(mContext, R.raw.lock, 1); 
				sp.play(1, 1, 1, 0, 0, 1);
				// The static reference is null when NullActivity is not alive, so the check avoids
				// finishing an absent activity.
				if (NullActivity.nullActivity != null) {
					NullActivity.nullActivity.finish();
				}
				StartLockService.offscreencall = false;
				if (!isRight) {
					Activity activity = null;
					try {
						// Reflection turns activityname into a class so an Intent can target it.
						// If the class is absent or cannot be instantiated, activity stays null
						// and nothing is launched.
						activity = (Activity) Class.forName(activityname).newInstance();
					} catch (InstantiationException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
					if (activity != null) {// 本版本没有这个页面时不打开
						Intent intent = new Intent (mContext, activity.getClass());
						intent.putExtra("url", softdetail);
						intent.putExtra("name", softname);
						intent.putExtra("size", softsize);
						intent.putExtra("iconurl", softicon);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent);
					}
				}
				// Both values are in seconds: the stored time of the last reset and the current
				// time.
				long locktime = locktime_sp.getLong("TIME", 0);
				long nowTime = System.currentTimeMillis()/1000;
				long nowDate = 0;
				SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
				try {
					// The date fields build today's local midnight in seconds. If parsing fails,
					// nowDate stays 0, so any real stored time exceeds 86400 and the entry is
					// reset.
					nowDate = ((sf.parse(mYear + "-" + mMonth + "-" + mDay)).getTime())/1000;
				} catch (ParseException e) {
				e.printStackTrace();
				}
				// A stored time outside today resets the day: it records now and clears GAIN.
				if (locktime < nowDate || locktime > nowDate + 86400) {
					SharedPreferences.Editor editor = locktime_sp.edit();
					editor.putLong("TIME", nowTime);
					editor.putBoolean("GAIN", false);
					editor.commit();
				} else {
					// Within the same day, 28800 s is 8 hours. For example, a reset at 08:00
					// followed by an unlock at 16:30 is 30600 s later, so GainForLock starts if
					// GAIN is still false.
					if ((nowTime-locktime) >= 28800 && !locktime_sp.getBoolean("GAIN", false)) {
						Intent intent = new Intent(mContext, GainForLock.class);
						mContext.startService(intent);
					}
				}
			} else {
				// The release did not land on a target: the idle pulse and dots are restored and
				// the ring is recentred under the circle.
				lock_alive.setVisibility(View.VISIBLE);   
				lock_alive.startAnimation(pulse);   
				pulse.startNow();   
				lock_chose.setVisibility(View.INVISIBLE);  
				lock_dottip.setVisibility(View.VISIBLE);
				lock_chose.setX(mScreenHalfWidth - mCenterViewWidth/2);   
			}
		}
		chosed = false;
	}
	
	/**
	 * Wrap-content params give each image its natural size for getViewMeasure, and CENTER scaling
	 * draws the image unscaled.
	 */
	public void setViewsLayout(ImageView image) {
		image.setScaleType(ImageView.ScaleType.CENTER);
		LayoutParams lp = new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT
				);   
		image.setLayoutParams(lp);   
		addView(image);
	}
	@SuppressLint("NewApi")   
	@TargetApi(11)
	private void resetMoveView() {   
		lock_alive.setX(mWidth/2 - mCenterViewWidth/2);   
		onAnimationStart();   
		invalidate();   
	}
	/**
	 * The value is cached after the first successful lookup. If the reflective read of the
	 * internal dimension fails, it stays 0 and the lookup is retried on every call.
	 */
	private int getStatusBarHeight() {
		//获取状态条高度
        if (statusBarHeight == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = (Integer) field.get(o);
                statusBarHeight = getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
        return statusBarHeight;
    }
	/**
	 * The date fields come from a calendar fixed to GMT+8; the HH:mm text uses the formatter's
	 * default time zone.
	 */
	public void StringData(){
		//获取时间
		final Calendar c = Calendar.getInstance();
		c.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		mYear = String.valueOf(c.get(Calendar.YEAR));
		// Calendar.MONTH is zero-based, so 1 is added; January reads "1".
		mMonth = String.valueOf(c.get(Calendar.MONTH) + 1);
		mDay = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
		
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		Date curDate = new Date(System.currentTimeMillis());
		mTime = formatter.format(curDate);
		
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and each number maps to the
		// Chinese weekday character shown after "星期".
		mWeek = String.valueOf(c.get(Calendar.DAY_OF_WEEK));
		if ("1".equals(mWeek)) {
			mWeek = "天";
		} else if ("2".equals(mWeek)) {
			mWeek = "一";
		} else if ("3".equals(mWeek)) {
			mWeek = "二";
		} else if ("4".equals(mWeek)) {
			mWeek = "三";
		} else if ("5".equals(mWeek)) {
			mWeek = "四";
		} else if ("6".equals(mWeek)) {
			mWeek = "五";
		} else if ("7".equals(mWeek)) {
			mWeek = "六";
		}
	}
}
