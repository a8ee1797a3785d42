package com.valrovo.yeyuzhuan.home;

import static com.valrovo.yeyuzhuan.TestSupport.find;
import static com.valrovo.yeyuzhuan.TestSupport.prefs;
import static com.valrovo.yeyuzhuan.TestSupport.starts;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.valrovo.yeyuzhuan.TestSupport;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

import cn.sharesdk.framework.ShareSDK;

/** What the home area's tests share: the server, a logged-in user, clicks and waits. */
public abstract class HomeTest {

	@Before
	public void setUp() {
		TestSupport.server();
		TestSupport.login("tester", "e10adc3949ba59abbe56e057f20f883e");
		prefs("userInfo").edit().putString("accesstask", "1").putString("tuiguangURL", "http://www.appsite.example/reg.html?u=1").commit();
		ShareSDK.posted.clear();
	}

	static void waitFor(Callable<Boolean> condition) {
		assertTrue("timed out", TestSupport.until(condition, 15000));
	}

	static void click(View v) {
		assertTrue(v.performClick());
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a recorded start of an intent with this action (one that names no class). */
	static Intent startedAction(final String action) {
		waitFor(() -> {
			find(Object.class);
			for (Intent i : starts) {
				if (action.equals(i.getAction())) {
					return true;
				}
			}
			return false;
		});
		for (Intent i : starts) {
			if (action.equals(i.getAction())) {
				starts.remove(i);
				return i;
			}
		}
		return null;
	}

	/** True when no start of this class is recorded (yet). */
	static boolean none(Class<?> cls) {
		return find(cls) == null;
	}

	/** Installs an app (by package name) on the device. */
	static void install(String pkg) {
		android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(TestSupport.app().getPackageManager()).installPackage(info);
	}

	/** The last post the share service received, on the given platform. */
	static java.util.HashMap<String, Object> posted(String platform) {
		java.util.HashMap<String, Object> last = ShareSDK.posted.isEmpty() ? null : ShareSDK.posted.get(ShareSDK.posted.size() - 1);
		org.junit.Assert.assertEquals(platform, last == null ? null : last.get("platform"));
		return last;
	}

	/** The host gives the activity's window the focus, as when it comes to the front. */
	static <T extends Activity> T focus(T activity) {
		ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(), "windowFocusChanged",
				ReflectionHelpers.ClassParameter.from(boolean.class, true));
		idle();
		return activity;
	}
}
