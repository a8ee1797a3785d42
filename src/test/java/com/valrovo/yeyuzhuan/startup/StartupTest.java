/*
 * Robolectric tests of start-up: WelcomeActivity's auto-login, its error screen and no-network
 * screen, the first run through AppStart.launch, and MainActivity's tabs. Before each test, host()
 * starts the stub server, grants permissions, marks the guide as seen and clears NoNetActivity's
 * static instance. Tests put credentials in userInfo, build the launch screen, advance time with
 * later(), then check started activities, toasts, services and preferences. AccountTest uses
 * user() and MD5_123456 from here through package access.
 */
package com.valrovo.yeyuzhuan.startup;

import static com.valrovo.yeyuzhuan.TestSupport.later;
import static com.valrovo.yeyuzhuan.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.TabWidget;
import android.widget.TextView;

import com.valrovo.yeyuzhuan.AppStart;
import com.valrovo.yeyuzhuan.AutologinError;
import com.valrovo.yeyuzhuan.ExchangeActivity;
import com.valrovo.yeyuzhuan.HomeActivity;
import com.valrovo.yeyuzhuan.MainActivity;
import com.valrovo.yeyuzhuan.MoreActivity;
import com.valrovo.yeyuzhuan.MyselfActivity;
import com.valrovo.yeyuzhuan.NoNetActivity;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.TaskActivity;
import com.valrovo.yeyuzhuan.TestSupport;
import com.valrovo.yeyuzhuan.WelcomeActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Start-up: first run, auto-login, no network, the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	static final String MD5_123456 = "e14fcd72fc01736928c70c08a0328de5";// tester's password in data.json

	@Before
	public void host() throws Exception {
		TestSupport.server();
		TestSupport.grantPermissions();
		// first=true makes the launch skip the guide. The first-run test clears it to see the
		// guide run and set it.
		TestSupport.app().getSharedPreferences("firststart", Context.MODE_PRIVATE).edit().putBoolean("first", true).commit();
		NoNetActivity.noNetActivity = null;// a new process
	}

	/**
	 * The app's userInfo preferences, where login results and credentials are kept.
	 */
	static SharedPreferences user() {
		return TestSupport.prefs("userInfo");
	}

	/**
	 * Short names relative to the app's package, e.g. ".service.StartLockService", for every
	 * service started so far.
	 */
	static List<String> services() {
		List<String> names = new ArrayList<String>();
		for (Intent i : shadowOf(TestSupport.app()).getAllStartedServices()) {
			names.add(i.getComponent().getShortClassName());
		}
		return names;
	}

	/** The device's networks go up or down. */
	static void network(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			// Both Wi-Fi and mobile are set, so no network type is left in the other state.
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(null, type, 0, true, state));
		}
	}

	@Test
	public void autoLoginPostsThePackageListOnceThenLogsInByGet() throws Exception {
		// Stored credentials make the welcome screen log in by itself once its 600 ms splash time
		// passes.
		user().edit().putString("USER_NAME", "tester").putString("PASSWORD", MD5_123456).commit();
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		later(600);
		started(MainActivity.class);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals("25.00万", user().getString("COIN", ""));
		assertEquals(TestSupport.user("tester").getString("tglink"), user().getString("tuiguangURL", ""));
		assertEquals("1", user().getString("accesstask", ""));
		assertEquals("fromwelcome", user().getString("checkland", ""));
		// A successful login starts these three services, and fills the preferences with the
		// coins, the promotion link, accesstask and checkland "fromwelcome".
		assertTrue(services().containsAll(java.util.Arrays.asList(".service.GetRecommendTipData",
				".service.StartLockService", ".service.GainAfterOnback")));
		// On the first login the app's package list reaches the server, which stores it under
		// "installed".
		assertTrue(TestSupport.user("tester").getJSONArray("installed").toString().contains(TestSupport.app().getPackageName()));

		// the next launch logs in by GET, without the package list
		TestSupport.user("tester").remove("installed");
		ShadowToast.reset();
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		later(600);
		started(MainActivity.class);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertFalse(TestSupport.user("tester").has("installed"));
	}

	@Test
	public void refusedLoginStillOpensTheMainScreen() throws Exception {
		// A refused password still opens the main screen. checkland becomes "fromother", the name
		// is kept, no toast shows and the tip service is not started.
		user().edit().putString("USER_NAME", "tester").putString("PASSWORD", "0123").commit();
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		later(600);
		started(MainActivity.class);
		assertEquals("fromother", user().getString("checkland", ""));
		assertEquals("tester", user().getString("USER_NAME", ""));// kept for the next launch
		assertEquals(0, ShadowToast.shownToastCount());
		assertFalse(services().contains(".service.GetRecommendTipData"));
	}

	@Test
	public void unreachableServerOffersRetryAndCancel() throws Exception {
		TestSupport.login("tester", MD5_123456);
		StubServer.stop();
		ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
		later(600);
		// With the server down, the welcome screen starts AutologinError.
		AutologinError error = TestSupport.start(AutologinError.class, started(AutologinError.class));
		// the other timed login attempts may still report failures: let them all arrive first
		TestSupport.until(() -> false, 500);
		// The welcome screen is paused under the error screen. After retry finishes the error
		// screen, resuming it retries the login, which now succeeds.
		welcome.pause();
		StubServer.start();
		error.findViewById(R.id.autologinerror_retrybtn).performClick();
		assertTrue(error.isFinishing());
		welcome.resume();
		started(MainActivity.class);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());

		// cancel quits the app
		StubServer.stop();
		welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
		later(600);
		error = TestSupport.start(AutologinError.class, started(AutologinError.class));
		error.findViewById(R.id.autologinerror_cancelbtn).performClick();
		// Cancel finishes the welcome screen and kills the process.
		assertTrue(welcome.get().isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		StubServer.start();
	}

	// mend: each of the five timed login attempts looped until the screen took a result, so one launch showed the error screen many times
	@Test
	public void anUnreachableServerShowsTheErrorScreenOnce() throws Exception {
		TestSupport.login("tester", MD5_123456);
		StubServer.stop();
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		later(600);
		Thread.sleep(1000);// the first attempt's failure waits in the main thread's queue a while
		// Exactly one error screen is taken here. The later check covers the attempts that follow.
		started(AutologinError.class);
		later(11000);// the other attempts' times
		TestSupport.until(() -> false, 500);
		// After the other attempts' times, no further AutologinError may be found.
		assertEquals(null, TestSupport.find(AutologinError.class));
		StubServer.start();
	}

	@Test
	public void noNetworkAtLaunchShowsNoNetWhoseButtonQuits() {
		// With no network at launch, the welcome screen starts NoNet and no splash timer fires in
		// the next 3000 ms. NoNet's button finishes the welcome screen and kills the process.
		network(false);
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		NoNetActivity nonet = TestSupport.start(NoNetActivity.class, started(NoNetActivity.class));
		later(3000);
		assertEquals(null, shadowOf(TestSupport.app()).getNextStartedActivity());// no splash timer goes on
		assertEquals(TestSupport.app().getString(R.string.nonettips),
				((android.widget.TextView) nonet.findViewById(R.id.nonet_text)).getText().toString());
		nonet.findViewById(R.id.nonet_btn).performClick();
		assertTrue(welcome.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void firstRunGoesThroughTheGuideToTheTabsAndTheSecondRunSkipsIt() throws Exception {
		// Clearing firststart makes AppStart.launch go through the guide, which sets first to
		// true.
		TestSupport.app().getSharedPreferences("firststart", Context.MODE_PRIVATE).edit().clear().commit();
		MainActivity main = (MainActivity) AppStart.launch();
		assertTrue(TestSupport.app().getSharedPreferences("firststart", Context.MODE_PRIVATE).getBoolean("first", false));
		assertEquals("fromother", user().getString("checkland", ""));
		TabWidget tabs = MainActivity.mTabHost.getTabWidget();
		// Five tabs in this order, each with a name and an icon background. The home page is the
		// current page.
		String[] names = { "首页", "任务", "兑换", "个人中心", "更多" };
		assertEquals(names.length, tabs.getTabCount());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.name)).getText().toString());
			assertTrue(tabs.getChildTabViewAt(i).findViewById(R.id.icon).getBackground() != null);
		}
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof HomeActivity);

		// On the second run, with first set and no stored user, the welcome screen starts
		// MainActivity within 2000 ms.
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		later(2000);
		started(MainActivity.class);
	}

	@Test
	public void mainScreenOpensOnHomeAndEachTabsBackKeyReturnsThere() {
		TestSupport.login("tester", MD5_123456);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
		// The main screen opens on tab 0. Each other tab's back key returns to tab 0 instead of
		// leaving the app.
		assertEquals(0, MainActivity.mTabHost.getCurrentTab());
		Class<?>[] pages = { TaskActivity.class, ExchangeActivity.class, MyselfActivity.class, MoreActivity.class };
		for (int i = 1; i <= 4; i++) {
			MainActivity.mTabHost.getTabWidget().getChildTabViewAt(i).performClick();
			Activity page = main.getLocalActivityManager().getCurrentActivity();
			assertEquals(pages[i - 1], page.getClass());
			page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals(0, MainActivity.mTabHost.getCurrentTab());
		}
	}

	@Test
	public void networkLossWhileRunningShowsNoNetUntilItReturns() {
		TestSupport.login("tester", MD5_123456);
		Robolectric.buildActivity(MainActivity.class).setup();
		network(false);
		// A connectivity broadcast with both networks down starts NoNet. A second broadcast while
		// NoNet shows starts nothing more.
		TestSupport.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		NoNetActivity nonet = TestSupport.start(NoNetActivity.class, started(NoNetActivity.class));
		TestSupport.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// later(0) runs the tasks already queued on the main thread, so the broadcast's handling
		// is done before the check.
		later(0);
		assertEquals(null, shadowOf(TestSupport.app()).getNextStartedActivity());// shown once
		network(true);
		// With the networks back, the broadcast finishes the NoNet screen.
		TestSupport.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		later(0);
		assertTrue(nonet.isFinishing());
	}
}
