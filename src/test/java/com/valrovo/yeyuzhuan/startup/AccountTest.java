package com.valrovo.yeyuzhuan.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.valrovo.yeyuzhuan.ExchangeActivity;
import com.valrovo.yeyuzhuan.MainActivity;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.TestSupport;
import com.valrovo.yeyuzhuan.UserloginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Account jobs: logging in from the Exchange tab, the account settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void host() throws Exception {
		TestSupport.server();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void exchangeTabLogsInAUserWhoHasNot() throws Exception {
		StartupTest.user().edit().putString("checkland", "fromother").commit();// as the start leaves it without a user
		ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
		MainActivity main = host.get();
		MainActivity.mTabHost.getTabWidget().getChildTabViewAt(2).performClick();
		ExchangeActivity exchange = (ExchangeActivity) main.getLocalActivityManager().getCurrentActivity();
		Intent request = StartupTest.started(UserloginActivity.class);
		host.windowFocusChanged(false).pause();
		UserloginActivity login = TestSupport.start(UserloginActivity.class, request);

		type(login, R.id.login_edit_account, "tester");
		type(login, R.id.login_edit_pwd, "654321");
		login.findViewById(R.id.denglu_bottombtn1).performClick();
		assertTrue(TestSupport.until(() -> "用户名或密码错误，请重试".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(login.isFinishing());
		assertEquals("", StartupTest.user().getString("USER_NAME", ""));

		type(login, R.id.login_edit_pwd, "123456");
		login.findViewById(R.id.denglu_bottombtn1).performClick();
		assertTrue(TestSupport.until(() -> login.isFinishing(), 10000));
		assertEquals("tester", StartupTest.user().getString("USER_NAME", ""));
		assertEquals(StartupTest.MD5_123456, StartupTest.user().getString("PASSWORD", ""));
		Intent result = shadowOf(login).getResultIntent();
		assertEquals("checkland", result.getStringExtra("checkland"));

		// the host hands the result to the tab that asked and brings the main screen back
		ReflectionHelpers.callInstanceMethod(main, "dispatchActivityResult", ClassParameter.from(String.class, "tab3"),
				ClassParameter.from(int.class, 0), ClassParameter.from(int.class, Activity.RESULT_OK),
				ClassParameter.from(Intent.class, result), ClassParameter.from(Class.forName("android.app.ComponentCaller"), null),
				ClassParameter.from(String.class, "result"));
		host.resume().windowFocusChanged(true);
		assertTrue(TestSupport.until(() -> "25.00万".equals(text(exchange, R.id.exchange_top2)), 10000));
		assertTrue(StartupTest.user().getBoolean("needrefresh", false));
	}
}
