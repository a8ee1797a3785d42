package com.valrovo.yeyuzhuan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The host's part for tests: the replacement server, a logged-in user, running the main looper until a condition holds. */
public class TestSupport {

	/** Starts the replacement server (once) with a fresh store. */
	public static void server() {
		StubServer.start();
		StubServer.reset();
	}

	/** Stores a user as the app does after a successful login. */
	public static void login(String user, String md5) {
		app().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
				.putString("USER_NAME", user).putString("PASSWORD", md5)
				.putString("checkland", "fromwelcome").putString("shouji", "get").commit();
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper until the condition holds, for at most ms milliseconds. */
	public static boolean until(Callable<Boolean> condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (Boolean.TRUE.equals(condition.call())) {
					return true;
				}
			} catch (Exception e) {
				// not yet
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Starts an activity as the host does with the intent the app recorded. */
	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The next activity the given one started, started by the host. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(cls.getName())) {
			throw new AssertionError("expected " + cls.getSimpleName() + " but started " + intent);
		}
		return start(cls, intent);
	}
}
