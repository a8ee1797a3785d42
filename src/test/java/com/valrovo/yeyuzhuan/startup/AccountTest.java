/*
 * Robolectric tests of logging in and the account settings, run against the stub server that
 * host() starts before each test. The tests reach the screens through MainActivity's tabs or start
 * them directly, and fill fields with type(). Checks cover both the app's userInfo preferences,
 * through StartupTest.user(), and the stub server's user records, so every change is seen on both
 * sides. Failure paths stop the server and wait for the no-network toast.
 */
package com.valrovo.yeyuzhuan.startup;

import static com.valrovo.yeyuzhuan.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.valrovo.yeyuzhuan.ExchangeActivity;
import com.valrovo.yeyuzhuan.MainActivity;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.TestSupport;
import com.valrovo.yeyuzhuan.UserloginActivity;
import com.valrovo.yeyuzhuan.dialog.ChangeUserFlag;
import com.valrovo.yeyuzhuan.dialog.RecommendTip;
import com.valrovo.yeyuzhuan.more.Zhanghushezhi.Zhanghushezhi_main;
import com.valrovo.yeyuzhuan.service.StartLockService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubserver.StubServer;

/** Accounts: logging in from the Exchange tab, the account settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void host() throws Exception {
		TestSupport.server();
	}

	/**
	 * Sets the field's text directly, with no key events, so any text watchers fire as on a paste.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void exchangeTabLogsInAUserWhoHasNot() throws Exception {
		StartupTest.user().edit().putString("checkland", "fromother").commit();// as the start leaves it without a user
		ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
		MainActivity main = host.get();
		// Tab index 2 is the Exchange tab. With no user stored, it asks for a login with a
		// "landerror" extra.
		MainActivity.mTabHost.getTabWidget().getChildTabViewAt(2).performClick();
		ExchangeActivity exchange = (ExchangeActivity) main.getLocalActivityManager().getCurrentActivity();
		Intent request = TestSupport.started(UserloginActivity.class);
		assertEquals("landerror", request.getStringExtra("landerror"));
		// The host loses focus and pauses, as it would while the login screen covers it.
		host.windowFocusChanged(false).pause();
		UserloginActivity login = TestSupport.start(UserloginActivity.class, request);

		type(login, R.id.login_edit_account, "tester");
		type(login, R.id.login_edit_pwd, "654321");
		login.findViewById(R.id.denglu_bottombtn1).performClick();
		// A wrong password shows the error toast, keeps the login screen open, and stores no user
		// name.
		assertTrue(TestSupport.until(() -> "用户名或密码错误，请重试".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(login.isFinishing());
		assertEquals("", StartupTest.user().getString("USER_NAME", ""));

		// The right password finishes the login screen. It stores the name and the expected
		// password form, starts StartLockService, and returns a "checkland" result.
		type(login, R.id.login_edit_pwd, "123456");
		login.findViewById(R.id.denglu_bottombtn1).performClick();
		assertTrue(TestSupport.until(() -> login.isFinishing(), 10000));
		assertEquals("tester", StartupTest.user().getString("USER_NAME", ""));
		assertEquals(StartupTest.MD5_123456, StartupTest.user().getString("PASSWORD", ""));
		assertNotNull(TestSupport.startedService(StartLockService.class));
		Intent result = shadowOf(login).getResultIntent();
		assertEquals("checkland", result.getStringExtra("checkland"));

		// the host hands the result to the tab that asked and brings the main screen back
		ReflectionHelpers.callInstanceMethod(main, "dispatchActivityResult", ClassParameter.from(String.class, "tab3"),
				ClassParameter.from(int.class, 0), ClassParameter.from(int.class, Activity.RESULT_OK),
				ClassParameter.from(Intent.class, result), ClassParameter.from(Class.forName("android.app.ComponentCaller"), null),
				ClassParameter.from(String.class, "result"));
		// Resuming the host makes the Exchange tab show the logged-in user's coins, 25.00万, and
		// sets needrefresh.
		host.resume().windowFocusChanged(true);
		assertTrue(TestSupport.until(() -> "25.00万".equals(text(exchange, R.id.exchange_top2)), 10000));
		assertTrue(StartupTest.user().getBoolean("needrefresh", false));
	}

	/**
	 * The form the tests expect stored, in the preferences and on the server, after the password
	 * is changed to the abcdef typed below.
	 */
	static final String MD5_ABCDEF = "e80b5017098950fc58aad83c8c14978e";

	/**
	 * Polls for up to 10 seconds for a started RecommendTip whose detail equals the given string
	 * resource. Each poll consumes one recorded start, so earlier starts are skipped over. Returns
	 * false on timeout.
	 */
	static boolean tip(int detail) {
		return TestSupport.until(() -> {
			Intent i = shadowOf(TestSupport.app()).getNextStartedActivity();
			return i != null && i.getComponent().getClassName().equals(RecommendTip.class.getName())
					&& TestSupport.app().getString(detail).equals(i.getStringExtra("detail"));
		}, 10000);
	}

	@Test
	public void accountSettingsSaveTheProfileAndChangeThePassword() throws Exception {
		TestSupport.login("tester", StartupTest.MD5_123456);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Tab 4 is More, whose account tile starts Zhanghushezhi_main.
		MainActivity.mTabHost.getTabWidget().getChildTabViewAt(4).performClick();
		main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.gengduo_zhanghaoshezhi).performClick();
		Zhanghushezhi_main settings = Robolectric.buildActivity(Zhanghushezhi_main.class,
				TestSupport.started(Zhanghushezhi_main.class)).setup().windowFocusChanged(true).get();
		// The settings screen embeds the account page as "activity00" and the password page as
		// "activity01".
		Activity zhanghao = settings.getLocalActivityManager().getActivity("activity00");
		// The account page's nickname field fills in from the server, with 测试员, once its load
		// ends.
		assertTrue(TestSupport.until(() -> "测试员".equals(text(zhanghao, R.id.more_zhanghushehzi_info2)), 10000));
		zhanghao.findViewById(R.id.more_zhanghaoshezhi_savebutton).performClick();
		// Saving an unchanged profile only shows the not-modified toast.
		assertEquals("当前资料未被修改", ShadowToast.getTextOfLatestToast());
		type(zhanghao, R.id.more_zhanghushehzi_info2, "新昵称");
		zhanghao.findViewById(R.id.more_zhanghaoshezhi_savebutton).performClick();
		// A changed nickname gives the suretips1 tip, and the server record takes the new name.
		assertTrue(tip(R.string.more_zhanghushehzi_suretips1));
		assertEquals("新昵称", TestSupport.user("tester").getString("nickname"));

		Activity mima = settings.getLocalActivityManager().getActivity("activity01");
		// A wrong old password, 000000, gives the suretips3 tip and leaves the stored password as
		// it was.
		type(mima, R.id.more_zhanghushehzi_mima1, "000000");
		type(mima, R.id.more_zhanghushehzi_mima2, "abcdef");
		type(mima, R.id.more_zhanghushehzi_mima3, "abcdef");
		mima.findViewById(R.id.more_zhanghaoshezhi_changebutton).performClick();
		assertTrue(tip(R.string.more_zhanghushehzi_suretips3));
		assertEquals(StartupTest.MD5_123456, StartupTest.user().getString("PASSWORD", ""));
		// The correct old password gives suretips1, and the new password's form is stored in both
		// the preferences and the server record.
		type(mima, R.id.more_zhanghushehzi_mima1, "123456");
		mima.findViewById(R.id.more_zhanghaoshezhi_changebutton).performClick();
		assertTrue(tip(R.string.more_zhanghushehzi_suretips1));
		assertEquals(MD5_ABCDEF, StartupTest.user().getString("PASSWORD", ""));
		assertEquals(MD5_ABCDEF, TestSupport.user("tester").getString("password"));
		// With the server stopped, both a save and a password change end in the nonettips toast.
		// The reset between them makes the second check see only its own toast.
		StubServer.stop();
		type(zhanghao, R.id.more_zhanghushehzi_info2, "又一个");
		zhanghao.findViewById(R.id.more_zhanghaoshezhi_savebutton).performClick();
		String tip = mima.getString(R.string.nonettips);
		assertTrue(TestSupport.until(() -> tip.equals(ShadowToast.getTextOfLatestToast()), 10000));
		ShadowToast.reset();
		mima.findViewById(R.id.more_zhanghaoshezhi_changebutton).performClick();
		assertTrue(TestSupport.until(() -> tip.equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	@Test
	public void changeUserFlagSetsAnAccountNameAndPassword() throws Exception {
		TestSupport.login("tester", StartupTest.MD5_123456);
		Zhanghushezhi_main settings = TestSupport.start(Zhanghushezhi_main.class, new Intent());
		// opened as Zhanghushezhi_main opens it where version_flag.txt is "1"
		ChangeUserFlag flag = TestSupport.start(ChangeUserFlag.class,
				new Intent(settings, ChangeUserFlag.class).putExtra("from", "zhanghao"));
		// "alice" is refused as an existing name. The screen shows suretips2 in its status text
		// and leaves changeflag unset.
		type(flag, R.id.userflag_change_nameset, "alice");
		type(flag, R.id.userflag_change_pwdset, "abcdef");
		type(flag, R.id.userflag_change_pwdsure, "abcdef");
		flag.findViewById(R.id.userflag_change_submitbtn).performClick();
		String taken = TestSupport.app().getString(R.string.more_zhanghushehzi_suretips2);
		assertTrue(TestSupport.until(() -> taken.equals(text(flag, R.id.userflag_change_submittxvw)), 10000));
		assertFalse(StartupTest.user().getBoolean("changeflag", false));

		// A free name finishes the screen. It sets changeflag, stores the new name and password,
		// and renames the server's first user record.
		type(flag, R.id.userflag_change_nameset, "tester2");
		flag.findViewById(R.id.userflag_change_submitbtn).performClick();
		assertTrue(TestSupport.until(() -> flag.isFinishing(), 10000));
		assertTrue(StartupTest.user().getBoolean("changeflag", false));
		assertEquals("tester2", StartupTest.user().getString("USER_NAME", ""));
		assertEquals(MD5_ABCDEF, StartupTest.user().getString("PASSWORD", ""));
		assertEquals("tester2", StubServer.store().getJSONArray("users").getJSONObject(0).getString("username"));
		assertTrue(settings.isFinishing());// reopened to show the password page
		// The settings screen is started again after it finishes.
		TestSupport.started(Zhanghushezhi_main.class);
	}
}
