package com.valrovo.yeyuzhuan.networkcheck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// PLACEHOLDER: to be replaced by the real class
public class NetworkConnectReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
