package com.valrovo.yeyuzhuan.more;

import android.app.Activity;

// PLACEHOLDER: to be replaced by the real class
public class More_tuiguangmiji_picdialog extends Activity {
}
