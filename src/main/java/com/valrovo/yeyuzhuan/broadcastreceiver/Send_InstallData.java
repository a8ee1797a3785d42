/*
 * On a package-added broadcast, starts the same-named service in the service package and passes it
 * the installed package's data string.
 */
package com.valrovo.yeyuzhuan.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Send_InstallData extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)){
            // For this action the data is the package URI, in the form package:<name>, so the
            // packagename extra keeps that scheme prefix.
            String packageName = intent.getDataString();
            // A null or empty data string starts no service.
            if(packageName != null && !packageName.equals("")){
            	Intent backIntent = new Intent(context,com.valrovo.yeyuzhuan.service.Send_InstallData.class);
            backIntent.putExtra("packagename", packageName);
            System.err.println(packageName);
			  context.startService(backIntent);
            }
		}
	}

}
