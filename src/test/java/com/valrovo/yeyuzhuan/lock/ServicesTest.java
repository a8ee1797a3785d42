/*
 * Runs the app's background services one at a time against the stub server and checks what each
 * leaves behind in preferences, started intents and the stub's user record. The one-key install
 * runs from the recommend dialog through OneKeydownloadinstall, with package installs announced by
 * hostInstalls. Install reports go from the PACKAGE_ADDED receiver to Send_InstallData. Ad-wall
 * points go from ScoreReciver to SDK_guomeng_gain. GainForLock and the refresh services each set a
 * preference flag or value. Started intents are taken from the shadow application and run by hand
 * through run.
 */
package com.valrovo.yeyuzhuan.lock;

import static com.valrovo.yeyuzhuan.TestSupport.app;
import static com.valrovo.yeyuzhuan.TestSupport.prefs;
import static com.valrovo.yeyuzhuan.TestSupport.startedService;
import static com.valrovo.yeyuzhuan.TestSupport.until;
import static com.valrovo.yeyuzhuan.TestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.TestSupport;
import com.valrovo.yeyuzhuan.broadcastreceiver.ScoreReciver;
import com.valrovo.yeyuzhuan.dialog.RecommendTip;
import com.valrovo.yeyuzhuan.service.GainForLock;
import com.valrovo.yeyuzhuan.service.GetMyTask;
import com.valrovo.yeyuzhuan.service.GetNewTask;
import com.valrovo.yeyuzhuan.service.GetRecommendTipData;
import com.valrovo.yeyuzhuan.service.GetTodayGain;
import com.valrovo.yeyuzhuan.service.OneKeydownloadinstall;
import com.valrovo.yeyuzhuan.service.SDK_guomeng_gain;
import com.valrovo.yeyuzhuan.service.Send_InstallData;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** One-key install, install reporting, ad-wall points, the refresh services and GainForLock. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	@Before
	public void setUp() {
		// Each test starts the stub server and logs in tester, whose server record user("tester")
		// reads back.
		TestSupport.server();
		TestSupport.login("tester", "e10adc3949ba59abbe56e057f20f883e");
	}

	@Test
	public void oneKeyInstallDownloadsInstallsReportsAndOpens() throws Exception {
		run(GetRecommendTipData.class, new Intent());
		// GetRecommendTipData stores the recommend list as a JSON string in the recommendtip
		// preferences, and five entries must arrive.
		assertTrue(until(() -> new JSONArray(json()).length() == 5, 10000));
		RecommendTip tip = TestSupport.start(RecommendTip.class, exitDialog());
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) tip.findViewById(R.id.recommendtip_list);
		// Three rows are listed, and each one starts checked.
		assertEquals(3, list.getChildCount());
		// keep the first app only
		for (int i = 1; i < 3; i++) {
			CheckBox c = (CheckBox) list.getChildAt(i).findViewById(R.id.recommendtip_choose);
			assertTrue(c.isChecked());
			c.performClick();
		}
		// Install closes the dialog and drops the chosen app from the stored list, taking it from
		// 5 to 4. It then starts OneKeydownloadinstall with parallel arrays of urls, task ids and
		// names.
		tip.findViewById(R.id.recommendtip_install).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tip.isFinishing());
		// the chosen app leaves the stored list
		assertEquals(4, new JSONArray(json()).length());
		Intent start = startedService(OneKeydownloadinstall.class);
		String url = start.getStringArrayExtra("downloadurl")[0];
		String taskid = start.getStringArrayExtra("taskid")[0];
		// The package name is the url's last segment minus its four-character .apk suffix:
		// .../com.demo.jizhang.apk gives com.demo.jizhang.
		String pkg = url.substring(url.lastIndexOf('/') + 1, url.length() - 4);
		Robolectric.buildService(OneKeydownloadinstall.class, start).create().startCommand(0, 1);

		TestSupport.download(true);
		// The downloaded file reaches the installer as an apk view intent. The service also maps
		// APPNAME plus the app's name to the package in userInfo.
		Intent install = shadowOf(app()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(pkg + ".apk", new File(install.getData().getPath()).getName());
		assertEquals(pkg, app().getSharedPreferences("userInfo", 0).getString("APPNAME" + start.getStringArrayExtra("apkname")[0], ""));
		assertTrue(until(() -> task(taskid).has("downloaded"), 10000));

		// another app installed meanwhile is not the task's
		hostInstalls("com.example.notes");
		// Here until must time out and return false: an unrelated package must not mark the task
		// installed within 2 s.
		assertFalse(until(() -> task(taskid).has("installed"), 2000));
		hostInstalls(pkg);
		assertTrue(until(() -> task(taskid).has("installed"), 10000));
		// Once the task's own package installs, the stub records the task as installed and the app
		// is opened through its launcher activity.
		assertTrue(until(() -> {
			Intent open = shadowOf(app()).getNextStartedActivity();
			return open != null && pkg.equals(open.getComponent().getPackageName());
		}, 10000));
	}

	// mend: an entry without a name (no app) first in the list left the list empty and the install button to crash, and
	// one further on came up as a row whose unchecking crashed; a row view reused for another row kept the first row's
	// position and check mark
	@Test
	public void oneKeyInstallListsTheNamedAppsAndEachRowItsOwnChoice() throws Exception {
		run(GetRecommendTipData.class, new Intent());
		assertTrue(until(() -> new JSONArray(json()).length() == 5, 10000));
		JSONArray apps = new JSONArray(json());
		// The stored list becomes four entries: an empty name, apps[0], the string null as a name,
		// and apps[1]. Only the two named apps should become rows.
		prefs("recommendtip").edit().putString("json", new JSONArray().put(new JSONObject().put("tuijian_name", ""))
				.put(apps.get(0)).put(new JSONObject().put("tuijian_name", "null")).put(apps.get(1)).toString()).commit();
		RecommendTip tip = TestSupport.start(RecommendTip.class, exitDialog());
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) tip.findViewById(R.id.recommendtip_list);
		assertEquals(2, list.getChildCount());
		// the first row unchecked, its view then shows the second row, checked; unchecked and checked again there
		View row = list.getChildAt(0);
		CheckBox c = (CheckBox) row.findViewById(R.id.recommendtip_choose);
		c.performClick();
		// Passing the first row's view as convertView rebinds it to row 1, which must show row 1's
		// own checked state.
		list.getAdapter().getView(1, row, list);
		assertTrue(c.isChecked());
		c.performClick();
		c.performClick();
		tip.findViewById(R.id.recommendtip_install).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String[] chosen = startedService(OneKeydownloadinstall.class).getStringArrayExtra("apkname");
		// Only apps[1] is chosen, and the stored list ends with only apps[0]: the chosen app and
		// both nameless entries are gone.
		assertEquals(apps.getJSONObject(1).getString("tuijian_name"), String.join(",", chosen));
		assertEquals(new JSONArray().put(apps.get(0)).toString(), json());
	}

	@Test
	public void aBrokenDownloadIsNotInstalled() throws Exception {
		Intent start = new Intent(app(), OneKeydownloadinstall.class);
		Bundle b = new Bundle();
		b.putStringArray("downloadurl", new String[] { "http://www.appsite.example/apk/com.demo.jizhang.apk",
				"http://www.appsite.example/apk/com.demo.tianqi.apk" });
		// The arrays are parallel: index 0 describes the first app and index 1 the second.
		b.putStringArray("taskid", new String[] { "1", "2" });
		b.putStringArray("apkname", new String[] { "天天记账", "小猪天气" });
		b.putStringArray("softid", new String[] { "101", "102" });
		start.putExtras(b);
		OneKeydownloadinstall service = Robolectric.buildService(OneKeydownloadinstall.class, start).create().get();
		// killed and restarted, the service is handed its intent again
		assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(start, 0, 1));
		// download(false) returns the temp file of the broken download. That file must be deleted,
		// and no installer may be started.
		File temp = TestSupport.download(false);
		assertFalse(temp.exists());
		assertNull(shadowOf(app()).getNextStartedActivity());
		// the next app still downloads and installs, and then the service is done
		TestSupport.download(true);
		// The second app then goes to the installer under its own package name.
		assertEquals("com.demo.tianqi.apk", new File(shadowOf(app()).getNextStartedActivity().getData().getPath()).getName());
		hostInstalls("com.demo.tianqi");
		assertTrue(until(() -> task("2").has("installed"), 10000));
		// After the last app installs, the service stops itself.
		assertTrue(until(() -> shadowOf(service).isStoppedBySelf(), 10000));
	}

	@Test
	public void installsAreReported() throws Exception {
		hostInstalls("com.example.notes");
		Intent report = startedService(Send_InstallData.class);
		// The extra carries the whole data string, package: prefix included.
		assertEquals("package:com.example.notes", report.getStringExtra("packagename"));
		run(Send_InstallData.class, report);
		assertTrue(until(() -> installed().toString().contains("\"com.example.notes\""), 10000));
		// a PACKAGE_ADDED without a package name is not reported
		new com.valrovo.yeyuzhuan.broadcastreceiver.Send_InstallData().onReceive(app(), new Intent(Intent.ACTION_PACKAGE_ADDED));
		assertNull(startedService(Send_InstallData.class));
	}

	@Test
	public void adWallPointsAreReported() throws Exception {
		long before = user("tester").getLong("coins");
		// the SDK's broadcast: its running totals, the last one counts
		new ScoreReciver().onReceive(app(), new Intent().putExtra("content", "{\"GUOMOB\":{\"Pay\":[{\"Number\":300},{\"Number\":800}]}}"));
		run(SDK_guomeng_gain.class, startedService(SDK_guomeng_gain.class));
		assertTrue(until(() -> user("tester").getLong("coins") == before + 800, 10000));
		// gmfirst turns false once a payout has been reported.
		assertFalse(app().getSharedPreferences("otherway", 0).getBoolean("gmfirst", true));
	}

	@Test
	public void aMalformedAdWallPayloadReportsNothing() throws Exception {
		long before = user("tester").getLong("coins");
		// Without a Pay array nothing is reported.
		new ScoreReciver().onReceive(app(), new Intent().putExtra("content", "{\"GUOMOB\":{}}"));
		run(SDK_guomeng_gain.class, startedService(SDK_guomeng_gain.class));
		// restarted by the system after it was killed: no intent, nothing to report
		Robolectric.buildService(SDK_guomeng_gain.class).create().get().onStartCommand(null, 0, 2);
		assertTrue(app().getSharedPreferences("otherway", 0).getBoolean("gmfirst", true));
		assertEquals(before, user("tester").getLong("coins"));
	}

	@Test
	public void refreshServicesAndTheLockRewardHandOnWhatTheyFetch() throws Exception {
		long before = user("tester").getLong("coins");
		run(GainForLock.class, new Intent());
		assertTrue(until(() -> prefs("LockScreen_setting").getBoolean("GAIN", false), 10000));
		assertEquals(before + 500, user("tester").getLong("coins"));
		// GetTodayGain stores the day's lock earnings as a string, which is 500 after the claim
		// above.
		run(GetTodayGain.class, new Intent());
		assertTrue(until(() -> "500".equals(prefs("LockScreen_setting").getString("TodayGain", "")), 10000));
		run(GetMyTask.class, new Intent());
		assertTrue(until(() -> prefs("userInfo").getBoolean("updatemytask", false), 10000));
		run(GetNewTask.class, new Intent());
		assertTrue(until(() -> prefs("userInfo").getBoolean("Reflash_tuijian", false), 10000));

		// claimed again the same day (say after a reinstall): the server refuses, the day stays claimed
		prefs("LockScreen_setting").edit().putBoolean("GAIN", false).commit();
		run(GainForLock.class, new Intent());
		assertTrue(until(() -> prefs("LockScreen_setting").getBoolean("GAIN", false), 10000));
		assertEquals(before + 500, user("tester").getLong("coins"));
	}

	// ---- the host's part and small readers ----

	static <T extends android.app.Service> ServiceController<T> run(Class<T> cls, Intent intent) {
		// Idling the main looper runs what the service posted there before the caller checks
		// anything.
		ServiceController<T> c = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	static String json() {
		return app().getSharedPreferences("recommendtip", Context.MODE_PRIVATE).getString("json", "");
	}

	static JSONArray installed() throws Exception {
		// Returns an empty array when the stub's user has no installed list.
		return user("tester").optJSONArray("installed") == null ? new JSONArray() : user("tester").getJSONArray("installed");
	}

	static JSONObject task(String id) throws Exception {
		JSONObject tasks = user("tester").optJSONObject("tasks");
		// Returns an empty object when there are no tasks or no entry for id, so has() checks read
		// false instead of throwing.
		return tasks == null || !tasks.has(id) ? new JSONObject() : tasks.getJSONObject(id);
	}

	/** HomeActivity's Back: the exit dialog that offers the one-key install. */
	static Intent exitDialog() {
		Intent i = new Intent(app(), RecommendTip.class);
		i.putExtra("title", "提示");
		i.putExtra("detail", app().getString(R.string.exit_tip));
		// Three buttons, labelled by the buttondetail array.
		i.putExtra("buttonnum", 3);
		Bundle b = new Bundle();
		b.putStringArray("buttondetail", new String[] { "一键接受", "分享", "退出" });
		i.putExtras(b);
		return i;
	}

	/** The package installer installs pkg (an app with a launcher activity) and announces it to the receivers for it. */
	static void hostInstalls(String pkg) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		// Registers the package with the shadow package manager so that lookups of pkg succeed.
		shadowOf(app().getPackageManager()).installPackage(pi);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
		// The MAIN/LAUNCHER filter lets a launch intent for pkg resolve to pkg.Main.
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		try {
			shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, launcher);
		} catch (Exception e) {
			// The shadow call declares a checked exception, and wrapping it keeps this helper free
			// of a throws clause.
			throw new RuntimeException(e);
		}
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
		// Receivers registered for PACKAGE_ADDED are called directly with the package: data. The
		// looper then idles so the work they posted runs.
		for (android.content.BroadcastReceiver r : shadowOf(app()).getReceiversForIntent(added)) {
			r.onReceive(app(), added);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
