/*
 * Keeps one full-screen LockView overlay in static fields, so any caller can add, remove or check
 * it. createSmallWindow builds the view and adds it through a WindowManager cached from the first
 * context. removeSmallWindow takes the view off and clears the field, and isWindowShowing reports
 * whether the field is set.
 */
package com.valrovo.yeyuzhuan.screenlock;

import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;

public class lockscreen_WindowManager {

	// 悬浮框布局
	public static LockView myWindow;

	// 窗口布局参数
	private static WindowManager.LayoutParams WindowParams;

	public static WindowManager mWindowManager;

	public static void createSmallWindow(Context context,
			Boolean isdrawable, String towhich, String wallpaperID,
			String imagePATH, String taskcoin, String activityname, String taskid,
			String softname, String softsize, String softicon, String softdetail) {
		WindowManager windowManager = getWindowManager(context);
		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();
		// A view is built and added only when none exists, so while one is present later calls
		// do nothing and their arguments are ignored.
		if (myWindow == null) {
			myWindow = new LockView(context, isdrawable, imagePATH, towhich,
					wallpaperID, taskcoin, activityname, taskid, softname,
					softsize, softicon, softdetail);

			// The layout parameters are built once and reused, so their width and height stay at
			// the screen size measured on the first call.
			if (WindowParams == null) {
				WindowParams = new WindowManager.LayoutParams();
				WindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
				// FLAG_NOT_FOCUSABLE keeps key focus away from the overlay, and
				// FLAG_NOT_TOUCH_MODAL lets touches outside its bounds reach the windows behind
				// it.
				WindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
				WindowParams.gravity = Gravity.LEFT | Gravity.TOP;
				WindowParams.width = screenWidth;
				WindowParams.height = screenHeight;
				WindowParams.x = 0;
				WindowParams.y = 0;
			}
			myWindow.setLayoutParams(WindowParams);
			windowManager.addView(myWindow, WindowParams);
		}
	}

	public static void removeSmallWindow(Context context) {
		if (myWindow != null) {
			WindowManager windowManager = getWindowManager(context);
			windowManager.removeView(myWindow);
			// Clearing the field lets the next createSmallWindow build and add a new view.
			myWindow = null;
		}
	}

	public static boolean isWindowShowing() {
		return myWindow != null;
	}

	private static WindowManager getWindowManager(Context context) {
		// 判断该wm是否存在，不用去重新获取，而是获得同一个
		if (mWindowManager == null)
			mWindowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
		return mWindowManager;
	}

}
