package com.valrovo.yeyuzhuan.task.moretask;

import android.app.Activity;

// PLACEHOLDER: to be replaced by the real class
public class SDK_DuoMengActivity extends Activity {
}
