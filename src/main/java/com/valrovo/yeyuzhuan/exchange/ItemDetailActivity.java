package com.valrovo.yeyuzhuan.exchange;

import android.app.Activity;

// PLACEHOLDER: to be replaced by the real class
public class ItemDetailActivity extends Activity {
	public static ItemDetailActivity itemDetailActivity;
}
