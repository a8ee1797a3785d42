/*
 * Walks the recommended-task detail page, TJTaskActivity_Info, against the stub server: loading
 * its steps, downloading through DownloadActivity, installing through the shadow PackageManager,
 * opening the app, and the reward or failure notice when the user comes back. Helpers play the
 * host's part. install registers the package with a launcher activity and broadcasts
 * PACKAGE_ADDED. toFront makes the app the top task and runs the checkupservice the page started.
 * poll pumps the main looper while background threads work. The field opened keeps the last detail
 * built so the @After method can tear it down. Tests read the server's state through user and
 * find, and the app's through prefs.
 */
package com.valrovo.yeyuzhuan.task;

import static com.valrovo.yeyuzhuan.TestSupport.app;
import static com.valrovo.yeyuzhuan.TestSupport.prefs;
import static com.valrovo.yeyuzhuan.TestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.TestSupport;
import com.valrovo.yeyuzhuan.dialog.RecommendTip;
import com.valrovo.yeyuzhuan.home.qiandao.GainbeforeSHARE;
import com.valrovo.yeyuzhuan.home.youxihuodong.WebActivity;
import com.valrovo.yeyuzhuan.more.More_update_dialog;
import com.valrovo.yeyuzhuan.service.GainAfterOnback;
import com.valrovo.yeyuzhuan.task.tuijian.myappinfo.DownloadActivity;
import com.valrovo.yeyuzhuan.task.tuijian.myappinfo.TJTaskActivity_Info;
import com.valrovo.yeyuzhuan.task.tuijian.myappinfo.checkupservice;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Task detail: steps, download, install, open, the reward after the task's time; returning too early; apps already there. */
@RunWith(RobolectricTestRunner.class)
public class TaskDetailTest {

	/**
	 * Detail request prefix; open appends the app id, and TaskTabTest reuses it with a username.
	 */
	static final String DETAIL = "http://api.taskapp.example/androidAPI.php?action=Main_task_GetSoftwareinfo&id=";

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
		TestSupport.login("tester", "e10adc3949ba59abbe56e057f20f883e");
	}

	/**
	 * Waits up to ms milliseconds for c to return true. Each round advances the main looper 20 ms
	 * of fake time so posted callbacks run, then sleeps 20 ms of real time so background threads
	 * can progress. An exception from c counts as "not yet", so conditions may touch views or JSON
	 * that do not exist yet. Returns false on timeout or interrupt, and the callers assert on
	 * that.
	 */
	static boolean poll(Callable<Boolean> c, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			// idleFor also runs callbacks posted with delays up to 20 ms ahead of the fake clock.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				if (Boolean.TRUE.equals(c.call())) {
					return true;
				}
			} catch (Exception e) {
				// not yet
			}
			// The deadline is checked only after an attempt, so even ms = 0 evaluates the
			// condition once.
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

	/** The server's record of list's entry whose field is value. */
	static JSONObject find(String list, String field, String value) throws Exception {
		// Scans under the same lock that TaskTabTest holds while swapping the server's data, so
		// the list is not replaced mid-scan.
		synchronized (StubServer.class) {
			JSONArray all = StubServer.store().getJSONArray(list);
			for (int i = 0; i < all.length(); i++) {
				// getString throws if an entry lacks field. The entry returned is the store's own
				// object, so callers' put calls change what the server serves.
				if (all.getJSONObject(i).getString(field).equals(value)) {
					return all.getJSONObject(i);
				}
			}
			// null when no entry matches.
			return null;
		}
	}

	/** Opens the detail of app id as the list row does, with its steps drawn. */
	ActivityController<TJTaskActivity_Info> opened;

	@After
	public void leave() {
		// Skips the teardown for a page that a test has already destroyed.
		if (!opened.get().isDestroyed()) {
			opened.pause().stop().destroy();
		}
	}

	ActivityController<TJTaskActivity_Info> open(int id, String name) {
		// The extras a list row passes: the detail URL with the id, the name, the size and the
		// icon address.
		Intent intent = new Intent(app(), TJTaskActivity_Info.class).putExtra("url", DETAIL + id)
				.putExtra("name", name).putExtra("size", "2.2M").putExtra("iconurl", "http://www.appsite.example/files/icon.png");
		opened = Robolectric.buildActivity(TJTaskActivity_Info.class, intent).setup();
		// setup does not deliver window focus, so it is sent explicitly, as it would be once the
		// page is shown.
		opened.get().onWindowFocusChanged(true);
		return opened;
	}

	ActivityController<TJTaskActivity_Info> detail(int id, String name) {
		final ActivityController<TJTaskActivity_Info> c = open(id, name);
		// The page is ready once at least one step row has been added to app_require_layout.
		assertTrue(poll(() -> ((LinearLayout) c.get().findViewById(R.id.app_require_layout)).getChildCount() > 0, 10000));
		return c;
	}

	static String button(TJTaskActivity_Info a) {
		return ((TextView) a.findViewById(R.id.download)).getText().toString();
	}

	/** The host's install: the package from the APK, with a launcher activity, then PACKAGE_ADDED. */
	static ComponentName install(File apk) {
		// Reads the package from the downloaded file, registers it, and adds a Main activity
		// answering MAIN/LAUNCHER so a launch intent for the package resolves. It then broadcasts
		// PACKAGE_ADDED and idles, so the page's receiver has run before the return.
		PackageManager pm = app().getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), 0);
		shadowOf(pm).installPackage(info);
		ComponentName main = new ComponentName(info.packageName, info.packageName + ".Main");
		shadowOf(pm).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addIntentFilterForActivity(main, filter);
		// Uses the package: scheme, as the platform's broadcast does, so the receiver can read the
		// package name.
		app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + info.packageName)));
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** The opened app comes to the front: the host runs the watch service the app started. */
	static Intent toFront(ComponentName main) {
		// Reports main as the top running task. The service the page started is then taken and
		// run, and the poll waits until it has recorded actopen in tasknote. Each call consumes
		// the next started service intent.
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = main;
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
		Intent watch = shadowOf(app()).getNextStartedService();
		assertEquals(checkupservice.class.getName(), watch.getComponent().getClassName());
		ServiceController<checkupservice> s = Robolectric.buildService(checkupservice.class, watch).create().startCommand(0, 1);
		assertTrue(poll(() -> prefs("tasknote").getBoolean("actopen", false), 5000));
		s.destroy();
		return watch;
	}

	static CharSequence lastNotification() {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the body text of the notification at index 0 of the shadow's list.
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		return n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	/** Step i's circle is drawn done. */
	static boolean stepDone(TJTaskActivity_Info a, int i) {
		// Step rows sit at child 3i − 2 of the requirement layout, so step 1 is child 1 and step 2
		// is child 4. The circle is the first child of the row's second child.
		LinearLayout row = (LinearLayout) ((LinearLayout) a.findViewById(R.id.app_require_layout)).getChildAt(3 * i - 2);
		View circle = ((RelativeLayout) row.getChildAt(1)).getChildAt(0);
		// A done step's circle has its background from task_appinfo_round1.
		return shadowOf(circle.getBackground()).getCreatedFromResId() == R.drawable.task_appinfo_round1;
	}

	/** Download (DownloadActivity), install and open the task's app; the app is left in front, the detail stopped. */
	static ComponentName downloadInstallOpen(ActivityController<TJTaskActivity_Info> c, String name, String pkg) throws Exception {
		TJTaskActivity_Info a = c.get();
		assertEquals("立即下载", button(a));
		a.findViewById(R.id.download_layout).performClick();
		DownloadActivity dl = TestSupport.next(a, DownloadActivity.class);
		assertEquals(name, ((TextView) dl.findViewById(R.id.task_tuijianrenwu_download_apkname)).getText().toString());
		TestSupport.download(true);
		assertTrue(poll(() -> dl.isFinishing(), 5000));
		// Success sets Reflash_tuijian and stores the package name under "APPNAME" + the task name
		// in userInfo.
		assertTrue(poll(() -> prefs("userInfo").getBoolean("Reflash_tuijian", false), 5000));
		assertEquals(pkg, prefs("userInfo").getString("APPNAME" + name, ""));
		// DownloadActivity launches the installer with the APK MIME type and the file's URI.
		Intent installer = shadowOf(dl).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());

		// The detail is paused and stopped as if the installer covered it; the install and launch
		// below happen while it is stopped.
		c.pause().stop();
		ComponentName main = install(new File(installer.getData().getPath()));
		// PACKAGE_ADDED alone switches the button to the "open" state and launches the app's Main
		// activity.
		assertEquals("打开试用", button(a));
		assertEquals(main, shadowOf(a).getNextStartedActivity().getComponent());
		Intent watch = toFront(main);
		// The watch service is told which package to look for.
		assertEquals(pkg, watch.getStringExtra("package"));
		return main;
	}

	@Test
	public void downloadInstallOpenAndRewardAfterTheTaskTime() throws Exception {
		// Cuts the first step's time to 1, and the wait below for more than 1000 ms since the
		// first open covers it, so the test need not wait out the server's time.
		find("apps", "id", "1").getJSONArray("steps").getJSONObject(0).put("time", 1);
		prefs("userInfo").edit().putString("accesstask", "0").commit();
		ActivityController<TJTaskActivity_Info> c = detail(1, "天天记账");
		TJTaskActivity_Info a = c.get();
		assertEquals("天天记账", ((TextView) a.findViewById(R.id.app_name)).getText().toString());
		// Six children hold two steps, at children 1 and 4 as stepDone reads them.
		assertEquals(6, ((LinearLayout) a.findViewById(R.id.app_require_layout)).getChildCount());
		// Screenshots load separately from the steps, so their count of five is polled for.
		assertTrue(poll(() -> ((LinearLayout) a.findViewById(R.id.app_pics_layout)).getChildCount() == 5, 5000));
		assertFalse(stepDone(a, 1));

		downloadInstallOpen(c, "天天记账", "com.demo.jizhang");
		// The server recorded both the download and the install for this user.
		assertTrue(user("tester").getJSONObject("tasks").getJSONObject("1").has("downloaded"));
		assertTrue(user("tester").getJSONArray("installed").toString().contains("com.demo.jizhang"));
		// pkgfirsttime is the first-open time the watch service recorded for the package; the
		// reward is checked only after more than 1000 ms have passed.
		assertTrue(poll(() -> System.currentTimeMillis() - prefs("tasknote").getLong("pkgfirsttime" + "com.demo.jizhang", 0) > 1000, 5000));

		// Coming back to the stopped detail is what triggers the check of the time spent in the
		// app.
		c.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("恭喜您完成任务，金币已存入您的账户！", lastNotification().toString());
		assertTrue(stepDone(a, 1));
		assertFalse(stepDone(a, 2));
		// updatemytask tells the task list to reload.
		assertTrue(prefs("userInfo").getBoolean("updatemytask", false));
		long before = user("tester").getLong("coins");
		// The coins are paid by the GainAfterOnback service the page started; building that
		// service here runs the payout.
		Intent gain = shadowOf(app()).getNextStartedService();
		assertEquals(GainAfterOnback.class.getName(), gain.getComponent().getClassName());
		Robolectric.buildService(GainAfterOnback.class, gain).create().startCommand(0, 1);
		// 350 is what the server gives for step 1 of app 1.
		assertTrue(poll(() -> user("tester").getLong("coins") == before + 350, 5000));
		// The file gainlate.txt ends empty once the payout has gone through.
		assertTrue(poll(() -> new File(app().getFilesDir(), "gainlate.txt").length() == 0, 5000));
		assertEquals(1, user("tester").getJSONObject("tasks").getJSONObject("1").getInt("done"));

		// the finished task gives the right to share articles for coins
		WebActivity web = TestSupport.start(WebActivity.class, new Intent().putExtra("share_id", "1")
				.putExtra("share_url", "http://www.appsite.example/article.html?id=1&username=tester"));
		web.findViewById(R.id.gameshare_sharetip_layout).performClick();
		TestSupport.next(web, GainbeforeSHARE.class).findViewById(R.id.gainbeforeshare_qqzone).performClick();
		// The share adds 1000 on top of the task's 350.
		assertTrue(poll(() -> user("tester").getLong("coins") == before + 350 + 1000, 5000));

		// coming back again gives nothing more; opening the app again and coming straight back is too early
		c.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(TestSupport.startedService(GainAfterOnback.class));
		// Tapping the open button launches the app again; coming straight back is judged too
		// early.
		a.findViewById(R.id.download_layout).performClick();
		c.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("任务未完成，请按要求打开试用后再来领取金币。", lastNotification().toString());
	}

	@Test
	public void errorPageForTheApkWithASlowServerClosesTheDialogAtOnce() throws Exception {
		// the server hands out an error page as the task's APK, and is slow to take the download's note
		File page = new File("target/apks/com.demo.broken.apk");
		// The stub server serves target/apks/<package>.apk as the task's APK, so this HTML file
		// becomes the download.
		Files.write(page.toPath(), "<html>error</html>".getBytes());
		find("apps", "id", "1").put("pkg", "com.demo.broken");
		// Holds the slow server's reply until the test releases it, or 5 seconds pass.
		CountDownLatch answer = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", ex -> {
			try {
				answer.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// answer now
			}
			// An empty 200 answer.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		slow.start();
		ActivityController<TJTaskActivity_Info> c = detail(1, "天天记账");
		TJTaskActivity_Info a = c.get();
		a.findViewById(R.id.download_layout).performClick();
		// Points the sendurl extra at the slow server before DownloadActivity is built from the
		// intent.
		Intent open = shadowOf(a).getNextStartedActivity().putExtra("sendurl", "http://127.0.0.1:" + slow.getAddress().getPort() + "/");
		DownloadActivity dl = TestSupport.start(DownloadActivity.class, open);
		TestSupport.download(true);
		// The download activity finishes without waiting for the note, and neither preference is
		// written yet.
		assertTrue(dl.isFinishing());
		assertFalse(prefs("userInfo").getBoolean("Reflash_tuijian", false));
		assertEquals("", prefs("userInfo").getString("APPNAME" + "天天记账", ""));
		Intent installer = shadowOf(dl).getNextStartedActivity();
		// Releasing the reply lets the note finish, and only then is Reflash_tuijian set.
		answer.countDown();
		assertTrue(poll(() -> prefs("userInfo").getBoolean("Reflash_tuijian", false), 5000));
		slow.stop(0);
		page.delete();

		c.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// The file is already on the card, so the button offers to install.
		assertEquals("立即安装", button(a));
		a.findViewById(R.id.download_layout).performClick();
		// Tapping it starts the installer again on the same file.
		assertEquals(installer.getData(), shadowOf(a).getNextStartedActivity().getData());
	}

	@Test
	public void anUpdateDownloadCancelledAfterATaskDetailCanStartAgain() throws Exception {
		// Leaving a detail first is the condition under which the update download is tested.
		detail(1, "天天记账").pause().stop().destroy();// the user has left a task detail
		// A newer version on the server makes the dialog offer the update.
		StubServer.store().getJSONObject("version").put("name", "2.0.0");
		More_update_dialog update = Robolectric.buildActivity(More_update_dialog.class).setup().windowFocusChanged(true).get();
		View sure = update.findViewById(0);// the update button, renumbered by the dialog
		assertTrue(poll(() -> sure.getVisibility() == View.VISIBLE, 10000));
		sure.performClick();
		DownloadActivity dl = TestSupport.start(DownloadActivity.class, shadowOf(update).getNextStartedActivity());
		// Cancelling the download must not stop a second click from starting DownloadActivity
		// again.
		dl.findViewById(R.id.task_tuijianrenwu_downloadcancel).performClick();
		sure.performClick();
		assertEquals(DownloadActivity.class.getName(), shadowOf(update).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void returningTooEarlyGivesTheFailureNotice() throws Exception {
		// App 6 keeps the server's step time, so coming back right after opening it is too early.
		ActivityController<TJTaskActivity_Info> c = detail(6, "极简相册");
		downloadInstallOpen(c, "极简相册", "com.demo.xiangce");
		c.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("任务未完成，请按要求打开试用后再来领取金币。", lastNotification().toString());
		assertFalse(stepDone(c.get(), 1));
		// No late-reward file is written, and the server keeps done at 0.
		assertFalse(new File(app().getFilesDir(), "gainlate.txt").exists());
		assertEquals(0, user("tester").getJSONObject("tasks").getJSONObject("6").getInt("done"));
	}

	@Test
	public void appDataAlreadyOnTheCardClosesTheTask() throws Exception {
		// A biji folder on the card stands for app 3's data already being on the phone.
		new File(Environment.getExternalStorageDirectory(), "biji").mkdirs();
		ActivityController<TJTaskActivity_Info> c = detail(3, "随手笔记");
		TJTaskActivity_Info a = c.get();
		// The tip is started after the detail loads, so it is polled for.
		assertTrue(poll(() -> shadowOf(a).peekNextStartedActivity() != null, 5000));
		Intent tip = shadowOf(a).getNextStartedActivity();
		assertEquals(RecommendTip.class.getName(), tip.getComponent().getClassName());
		assertEquals("检测到手机里已有随手笔记的数据，无法参加此任务", tip.getStringExtra("detail"));
		// The download area is turned grey with color hui.
		assertEquals(app().getResources().getColor(R.color.hui), ((ColorDrawable) a.findViewById(R.id.down_layout).getBackground()).getColor());
		a.findViewById(R.id.download_layout).performClick();
		// With the task closed, tapping download starts nothing.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("随手笔记", ((TextView) a.findViewById(R.id.app_name)).getText().toString());
	}

	@Test
	public void anUnreachableServerIsTold() throws Exception {
		// Every request of the detail page now fails.
		StubServer.stop();
		TJTaskActivity_Info a = open(1, "天天记账").get();
		String tip = a.getString(R.string.nonettips);
		assertTrue(poll(() -> tip.equals(ShadowToast.getTextOfLatestToast()), 5000));
		// The loading image is hidden once the failure is reported.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.task_tuijianrenwu_App_details_getloading_loadimg).getVisibility());
	}
}
