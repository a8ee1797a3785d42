/*
 * On each connectivity broadcast, starts NoNetActivity when no network is connected and no prompt
 * is showing, and closes the open prompt once any network connects. The static
 * NoNetActivity.noNetActivity serves as the shared record of whether the prompt is open.
 */
package com.valrovo.yeyuzhuan.networkcheck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valrovo.yeyuzhuan.NoNetActivity;

/**
 * 监听网络变化：断网时弹出无网络提示，网络恢复时关闭提示
 */
public class NetworkConnectReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!isNetConnected(context)) {
			if (NoNetActivity.noNetActivity == null) {
				Intent nonet = new Intent(context, NoNetActivity.class);
				// Starting an activity from a receiver's context, which is not an activity, needs
				// the new-task flag.
				nonet.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(nonet);
			}
		} else if (NoNetActivity.noNetActivity != null) {
			NoNetActivity.noNetActivity.over();
			// Cleared here so the next disconnect opens a fresh prompt.
			NoNetActivity.noNetActivity = null;
		}
	}

	// 与欢迎页相同：任一网络已连接即为有网
	private boolean isNetConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] allNetworkInfo = cm.getAllNetworkInfo();
			if (allNetworkInfo != null) {
				for (NetworkInfo ni : allNetworkInfo) {
					if (ni.isConnected()) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
