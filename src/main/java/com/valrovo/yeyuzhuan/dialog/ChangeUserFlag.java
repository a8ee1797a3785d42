/*
 * Lets the current account set a new account name and password. Submit validates the three fields,
 * hashes the password and sends message 0, which starts runnable on a new thread. runnable calls
 * the edit API through UserloginActivity.getURLResponse and sends message 1 with the server's
 * submit value, or message 2 on any exception. On "usernametrue" the new name, the hash and
 * changeflag are saved to userInfo. When the dialog was opened with from "zhanghao", the account
 * settings screen is also restarted before this one finishes. Otherwise an error text is shown and
 * the button is restored.
 */
package com.valrovo.yeyuzhuan.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrovo.yeyuzhuan.Constants;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.UserloginActivity;
import com.valrovo.yeyuzhuan.more.Zhanghushezhi.Zhanghushezhi_main;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 为当前账号设置账号名和密码，成功后记录changeflag
 */
public class ChangeUserFlag extends Activity {

	private EditText userflag_change_nameset, userflag_change_pwdset, userflag_change_pwdsure;
	private Button userflag_change_submitbtn;
	private TextView userflag_change_submittxvw;
	private ImageView userflag_change_loadimg;
	private Animation animation;
	private SharedPreferences usersp;
	/**
	 * Read from the launching intent's "from" extra; it is null when the extra is absent, which
	 * the "zhanghao".equals check handles.
	 */
	private String from;// "zhanghao"：从账号设置打开
	private String newname = "";
	private String newpassword = "";// MD5后的新密码
	/**
	 * Filled in by the worker thread before message 1 is sent, and read only in the Handler.
	 */
	private String changecheck = "";// 服务器返回的结果

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				new Thread(runnable).start();
			} else if (msg.what == 1) {
				// Only the exact reply "usernametrue" counts as success; any other value shows the
				// failure text.
				if (changecheck.equals("usernametrue")) {
					SharedPreferences.Editor editor = usersp.edit();
					editor.putString("USER_NAME", newname);
					editor.putString("PASSWORD", newpassword);
					editor.putBoolean("changeflag", true);
					editor.commit();
					Toast.makeText(ChangeUserFlag.this, getResources().getString(R.string.more_zhanghushehzi_suretips1), Toast.LENGTH_SHORT).show();
					// 从账号设置打开时重新打开账号设置，以显示修改密码页
					if ("zhanghao".equals(from) && Zhanghushezhi_main.zhanghaoActivity != null) {
						Zhanghushezhi_main.zhanghaoActivity.finish();
						startActivity(new Intent(ChangeUserFlag.this, Zhanghushezhi_main.class));
					}
					finish();
				} else {
					// Failures are shown in the dialog's own text view, not as a toast, and the
					// submit button comes back for another try.
					userflag_change_submittxvw.setText(R.string.more_zhanghushehzi_suretips2);
					stopLoading();
				}
			} else if (msg.what == 2) {
				userflag_change_submittxvw.setText(R.string.nonettips);
				stopLoading();
			}
			super.handleMessage(msg);
		}
	};

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				// The current name still comes from USER_NAME, because the new name is saved only
				// after the server confirms it.
				String url = "http://api.sample-host.example/androidAPI.php?action=main_more_edit&username="
						+ URLEncoder.encode(usersp.getString("USER_NAME", ""), "UTF-8")
						+ "&type=2&newusername=" + URLEncoder.encode(newname, "UTF-8")
						+ "&newpassword=" + newpassword + Constants.genal(ChangeUserFlag.this);
				String data = UserloginActivity.getURLResponse(url);
				JSONObject json = (JSONObject) new JSONTokener(data).nextValue();
				changecheck = json.getString("submit");
				handler.sendEmptyMessage(1);
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_userflag_change);
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Touching outside the dialog does not close it.
		setFinishOnTouchOutside(false);
		from = getIntent().getStringExtra("from");
		usersp = getSharedPreferences("userInfo", MODE_PRIVATE);

		userflag_change_nameset = (EditText) findViewById(R.id.userflag_change_nameset);
		userflag_change_pwdset = (EditText) findViewById(R.id.userflag_change_pwdset);
		userflag_change_pwdsure = (EditText) findViewById(R.id.userflag_change_pwdsure);
		userflag_change_submittxvw = (TextView) findViewById(R.id.userflag_change_submittxvw);
		userflag_change_loadimg = (ImageView) findViewById(R.id.userflag_change_loadimg);
		animation = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
		animation.setInterpolator(new LinearInterpolator());
		userflag_change_submitbtn = (Button) findViewById(R.id.userflag_change_submitbtn);
		userflag_change_submitbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				newname = userflag_change_nameset.getText().toString().trim();
				String pwd = userflag_change_pwdset.getText().toString().trim();
				String pwdsure = userflag_change_pwdsure.getText().toString().trim();
				// Checks run in order: an empty name or password first, then a mismatch. An empty
				// confirmation field is caught by the mismatch check, because it must equal a
				// non-empty password.
				if (newname.equals("") || pwd.equals("")) {
					userflag_change_submittxvw.setText("输入有误，请检查后再试");
				} else if (!pwd.equals(pwdsure)) {
					userflag_change_submittxvw.setText("两次输入不一致，请重试");
				} else {
					newpassword = UserloginActivity.MD5(pwd);
					// Clears any earlier error text before the new request starts.
					userflag_change_submittxvw.setText("");
					userflag_change_submitbtn.setVisibility(View.GONE);
					userflag_change_loadimg.setVisibility(View.VISIBLE);
					userflag_change_loadimg.startAnimation(animation);
					handler.sendEmptyMessage(0);
				}
			}
		});
	}

	private void stopLoading() {
		userflag_change_loadimg.clearAnimation();
		userflag_change_loadimg.setVisibility(View.INVISIBLE);
		userflag_change_submitbtn.setVisibility(View.VISIBLE);
	}
}
