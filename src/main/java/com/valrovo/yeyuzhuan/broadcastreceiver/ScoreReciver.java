/*
 * Relays a received broadcast to the SDK_guomeng_gain service, passing along only its content
 * extra.
 */
package com.valrovo.yeyuzhuan.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valrovo.yeyuzhuan.service.SDK_guomeng_gain;

public class ScoreReciver extends BroadcastReceiver {
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	
    	
    	      // Only the content string is copied onto the service intent; any other extras are
    	      // dropped.
    	      Bundle mBundle = intent.getExtras(); 
  			  Intent backIntent = new Intent(context,SDK_guomeng_gain.class);
  			  backIntent.putExtra("content", mBundle.getString("content"));
  			  context.startService(backIntent);
  	    	
    }
}
