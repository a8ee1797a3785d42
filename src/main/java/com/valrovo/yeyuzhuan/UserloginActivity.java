package com.valrovo.yeyuzhuan;

import android.app.Activity;

// PLACEHOLDER: to be replaced by the real class
public class UserloginActivity extends Activity {
}
