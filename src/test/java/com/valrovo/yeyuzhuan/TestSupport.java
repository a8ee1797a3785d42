package com.valrovo.yeyuzhuan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import stubserver.StubServer;

/** The host's part for tests: the replacement server, a logged-in user, running the main looper until a condition holds. */
public class TestSupport {

	/** Starts the replacement server (once) with a fresh store; forgets the starts a last test left. */
	public static void server() {
		StubServer.start();
		StubServer.reset();
		starts.clear();
	}

	/** The server's record of the user with this name. */
	public static JSONObject user(String name) throws Exception {
		synchronized (StubServer.class) {
			JSONArray users = StubServer.store().getJSONArray("users");
			for (int i = 0; i < users.length(); i++) {
				if (users.getJSONObject(i).getString("username").equals(name)) {
					return users.getJSONObject(i);
				}
			}
			return null;
		}
	}

	/** Grants the permissions the manifest asks for, as the host does at install for an app that targets SDK 22. */
	public static void grantPermissions() throws Exception {
		shadowOf(app()).grantPermissions(app().getPackageManager()
				.getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
	}

	/** The app's shared preferences of this name. */
	public static SharedPreferences prefs(String name) {
		return app().getSharedPreferences(name, Context.MODE_PRIVATE);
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

	/** Runs the main looper for ms milliseconds of its clock (the app's timers and delayed messages). */
	public static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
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

	/** The text of the TextView with this id in the view. */
	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The text of the TextView with this id on the activity's screen. */
	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** Activity starts recorded but not asked for yet. */
	public static final List<Intent> starts = new ArrayList<Intent>();

	/** The recorded start of an activity of this class not asked for yet, or null. */
	public static Intent find(Class<?> cls) {
		for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null;) {
			starts.add(i);
		}
		for (Intent i : starts) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		return null;
	}

	/** Waits for a recorded start of an activity of this class not asked for yet (in any order with other classes). */
	public static Intent started(Class<?> cls) {
		if (!until(() -> find(cls) != null, 15000)) {
			throw new AssertionError("not started: " + cls.getSimpleName());
		}
		Intent i = find(cls);
		starts.remove(i);
		return i;
	}

	/** The next recorded start of a service of this class, passing over other services; null if none. */
	public static Intent startedService(Class<?> cls) {
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null;) {
			if (i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		return null;
	}

	/** The host's DownloadManager: fetches the latest request's URL into its destination (whole or cut short) and announces it complete. */
	public static File download(boolean whole) throws Exception {
		ShadowDownloadManager dm = shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
		if (!until(() -> dm.getRequestCount() > 0, 5000)) {
			throw new AssertionError("nothing asked of DownloadManager");
		}
		long id = 0;
		for (long i = 0, seen = 0; seen < dm.getRequestCount(); i++) {
			if (dm.getRequest(i) != null) {
				id = i;
				seen++;
			}
		}
		ShadowDownloadManager.ShadowRequest r = shadowOf(dm.getRequest(id));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = new URL(r.getUri().toString()).openStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) {
			bytes.write(b, 0, n);
		}
		in.close();
		File f = new File(r.getDestination().getPath());
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(whole ? bytes.toByteArray() : new byte[bytes.size() / 2]);
		out.close();
		r.setBytesSoFar(f.length());
		r.setTotalSize(bytes.size());
		r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		return f;
	}
}
