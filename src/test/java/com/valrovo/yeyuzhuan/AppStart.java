/*
 * Drives the app from its welcome screen to the main screen under Robolectric and saves a PNG of
 * each screen shown. launch() starts the stub server, grants permissions and then loops for up to
 * 30 seconds. Each round advances the main looper by 500 ms and builds whatever activity the app
 * started next. If nothing was started, it pages through FirstGuide and taps the last page;
 * otherwise it waits for the app's threads. Once MainActivity is up, each of its tabs is shown
 * from last to first.
 */
package com.valrovo.yeyuzhuan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/** The start: runs the app from WelcomeActivity as the host does, printing and saving each screen under target/screens/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/**
	 * A running screen counter shared by all calls, which gives the file names their 01, 02 ...
	 * order prefix.
	 */
	private static int shot;

	@Test
	public void start() throws Exception {
		launch();
	}

	/** Starts the server, grants the permissions, launches WelcomeActivity and each activity the app starts; returns the screen shown last. */
	public static Activity launch() throws Exception {
		StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		TestSupport.grantPermissions();
		Activity shown = show(Robolectric.buildActivity(WelcomeActivity.class).setup().windowFocusChanged(true).get(), "");
		long end = System.currentTimeMillis() + 30000;
		while (!(shown instanceof MainActivity) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));// the splash timers
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				// The class name in the started intent is turned back into a class, so the
				// activity is built with that same intent, as the host would do.
				Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				shown = show(Robolectric.buildActivity(cls, next).setup().windowFocusChanged(true).get(), "");
			} else if (shown instanceof FirstGuide) {// the user swipes through the pages, then taps the last one
				ViewPager pager = (ViewPager) shown.findViewById(R.id.viewpager);
				// Moves one page at a time while not on the last page; e.g. with 3 pages, pages 2
				// and 3 are shown and then the last picture is tapped.
				if (pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
					pager.setCurrentItem(pager.getCurrentItem() + 1, false);
					show(shown, "-page" + (pager.getCurrentItem() + 1));
				} else {
					shown.findViewById(R.id.last_pic).performClick();
				}
			} else {
				Thread.sleep(50);// the app's own threads at work
			}
		}
		if (shown instanceof MainActivity) {
			// Shows tabs 4 down to 0, saving each screen under its tab tag.
			for (int i = 4; i >= 0; i--) {
				MainActivity.mTabHost.setCurrentTab(i);
				show(shown, "-" + MainActivity.mTabHost.getCurrentTabTag());
			}
		}
		return shown;
	}

	private static Activity show(Activity activity, String part) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		String name = activity.getClass().getSimpleName() + part;
		View decor = activity.getWindow().getDecorView();
		File file = new File("target/screens", String.format("%02d-%s.png", ++shot, name));
		file.getParentFile().mkdirs();
		// A window that has not been laid out has zero size and cannot back a bitmap, so only the
		// screen name is printed.
		if (decor.getWidth() > 0 && decor.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		System.out.println("screen: " + name + " -> " + file);
		return activity;
	}
}
