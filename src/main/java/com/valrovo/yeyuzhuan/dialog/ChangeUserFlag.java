package com.valrovo.yeyuzhuan.dialog;

import android.app.Activity;

// PLACEHOLDER: to be replaced by the real class
public class ChangeUserFlag extends Activity {
}
