/*
 * Shows a modal prompt with two buttons that close the game-related screens through their static
 * instance references. "Go to task" also finishes the game and web screens, then switches the main
 * tab host to tab index 1. Cancel and the back key close only the game item list and this screen.
 */
package com.valrovo.yeyuzhuan.home.youxihuodong;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.MainActivity;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;

public class NoAccessTaskActivity extends Activity implements OnClickListener {
    private Button noaccess_gototask, noaccess_cancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_no_accesstask);
        SysApplication.getInstance().addActivity(this);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // A touch outside the window does not dismiss this prompt, so the user must use a button
        // or the back key.
        setFinishOnTouchOutside(false);// 设置点击其他区域无效
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    private void init() {
        noaccess_gototask = (Button) findViewById(R.id.noaccess_gototask);
        noaccess_gototask.setOnClickListener(this);
        noaccess_cancel = (Button) findViewById(R.id.noaccess_cancel);
        noaccess_cancel.setOnClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Returning false after finishing reports the key as not consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (GameItemListActivity.gameItemListActivity != null) {
                GameItemListActivity.gameItemListActivity.finish();
            }
            finish();
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each static reference is checked for null because that screen may not be open. The
            // tab is switched through `MainActivity`'s static tab host before this screen
            // finishes.
            case R.id.noaccess_gototask:
                if (GameItemListActivity.gameItemListActivity != null) {
                    GameItemListActivity.gameItemListActivity.finish();
                }
                if (GameActivity.gameActivity != null) {
                    GameActivity.gameActivity.finish();
                }
                if (WebActivity.webActivity != null) {
                    WebActivity.webActivity.finish();
                }
                MainActivity.mTabHost.setCurrentTab(1);
                finish();
                break;
            case R.id.noaccess_cancel:
                if (GameItemListActivity.gameItemListActivity != null) {
                    GameItemListActivity.gameItemListActivity.finish();
                }
                finish();
                break;
        }
    }

}
