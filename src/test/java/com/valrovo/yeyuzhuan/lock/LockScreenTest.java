/*
 * Checks turning the lock screen on and off, what the lock screen shows, and what unlocking does.
 * It runs the real lock service, screen-off broadcasts and touch drags, and reads the shadow
 * window manager, the wallpaperDB table and the LockScreen_setting preferences. setUp starts the
 * stub server and logs in tester. It also clears the overlay helper's static fields and moves the
 * JVM's default time zone so the clock always reads 15:xx. tearDown restores that zone. The lock's
 * day-reward test goes through GainForLock against the stub and reads coins back from the user
 * record.
 */
package com.valrovo.yeyuzhuan.lock;

import static com.valrovo.yeyuzhuan.TestSupport.app;
import static com.valrovo.yeyuzhuan.TestSupport.prefs;
import static com.valrovo.yeyuzhuan.TestSupport.started;
import static com.valrovo.yeyuzhuan.TestSupport.startedService;
import static com.valrovo.yeyuzhuan.TestSupport.until;
import static com.valrovo.yeyuzhuan.TestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrovo.yeyuzhuan.HomeActivity;
import com.valrovo.yeyuzhuan.MoreActivity;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.TestSupport;
import com.valrovo.yeyuzhuan.home.youxihuodong.GameActivity;
import com.valrovo.yeyuzhuan.screenlock.CloseLockChoose;
import com.valrovo.yeyuzhuan.screenlock.DatabaseHelper;
import com.valrovo.yeyuzhuan.screenlock.GuideDialog;
import com.valrovo.yeyuzhuan.screenlock.LockView;
import com.valrovo.yeyuzhuan.screenlock.StartLockChoose;
import com.valrovo.yeyuzhuan.screenlock.lockscreen_WindowManager;
import com.valrovo.yeyuzhuan.service.GainForLock;
import com.valrovo.yeyuzhuan.service.GuideService;
import com.valrovo.yeyuzhuan.service.SaveService;
import com.valrovo.yeyuzhuan.service.StartLockService;
import com.valrovo.yeyuzhuan.task.tuijian.myappinfo.TJTaskActivity_Info;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Turning the lock screen on and off, and the lock screen itself. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
	/**
	 * Holds the default zone from before setUp shifts it, so tearDown can restore it.
	 */
	private TimeZone zone;

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
		TestSupport.login("tester", "e10adc3949ba59abbe56e057f20f883e");
		// the overlay helper keeps its window manager and view in static fields
		lockscreen_WindowManager.myWindow = null;
		lockscreen_WindowManager.mWindowManager = null;
		TestSupport.grantPermissions();
		// The phone's time zone is the host's part: one where it is now 15:xx and the lock screen's day
		// (its GMT+8 date, read in the local zone) began 15 to 16 hours ago, whenever the test runs.
		zone = TimeZone.getDefault();
		// Worked example: at 10:xx in GMT+8 the zone becomes GMT+13, five hours ahead of GMT+8, so
		// local time reads 15:xx. In general the local hour is h8 + (23 - h8) - 8 = 15. The %02d
		// pads single digits, so h8 = 23 gives GMT+00:00.
		int h8 = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:00", 23 - h8)));
	}

	@After
	public void tearDown() {
		// TimeZone.setDefault is JVM-wide, so without restoring it the shifted zone would leak
		// into later tests.
		TimeZone.setDefault(zone);
	}

	@Test
	public void turningTheLockScreenOnAndOff() {
		// The service runs first because it sets StartLockService.mKeyguardLock, which
		// keyguardEnabled reads.
		startLockService();
		StartLockChoose on = TestSupport.start(StartLockChoose.class, null);
		// not MIUI here: one confirm turns it on
		Button sure = (Button) on.findViewById(R.id.home_noticetlock_surestart);
		assertEquals("确定", sure.getText().toString());
		sure.performClick();
		// Confirming writes OPEN=true to LockScreen_setting, disables the keyguard and closes the
		// page.
		assertTrue(prefs("LockScreen_setting").getBoolean("OPEN", false));
		assertEquals(app().getString(R.string.home_startlock_confirm), ShadowToast.getTextOfLatestToast());
		assertFalse(keyguardEnabled());
		assertTrue(on.isFinishing());

		CloseLockChoose off = TestSupport.start(CloseLockChoose.class, null);
		off.findViewById(R.id.closelock__surebtn).performClick();
		assertFalse(prefs("LockScreen_setting").getBoolean("OPEN", true));
		assertTrue(keyguardEnabled());
		// Turning the lock off also stops StartLockService, which shows up as the activity's next
		// stopped service.
		assertEquals(StartLockService.class.getName(), shadowOf(off).getNextStoppedService().getComponent().getClassName());
		assertTrue(off.isFinishing());
	}

	@Test
	public void aNewUserTurnsTheLockOnFromTheHomeNoticeAndOffFromMore() {
		// Clearing userInfo gives a new user's home page, whose notice opens StartLockChoose.
		prefs("userInfo").edit().clear().commit();
		StartLockService.mKeyguardLock = null;// the lock service has not run in this process
		HomeActivity home = TestSupport.start(HomeActivity.class, null);
		home.findViewById(R.id.home_notice_layout).performClick();
		TestSupport.start(StartLockChoose.class, started(StartLockChoose.class)).findViewById(R.id.home_noticetlock_surestart).performClick();
		assertTrue(prefs("LockScreen_setting").getBoolean("OPEN", false));
		// Runs the lock service with the intent the confirm started. After this run mKeyguardLock
		// is set again, so keyguardEnabled can read it.
		Robolectric.buildService(StartLockService.class, startedService(StartLockService.class)).create().startCommand(0, 1);
		assertFalse(keyguardEnabled());
		screenOff();
		shownLockView();

		MoreActivity more = TestSupport.start(MoreActivity.class, null);
		more.findViewById(R.id.gengduo_ruanjianshengji).performClick();
		TestSupport.start(CloseLockChoose.class, started(CloseLockChoose.class)).findViewById(R.id.closelock__surebtn).performClick();
		assertFalse(prefs("LockScreen_setting").getBoolean("OPEN", true));
		assertTrue(keyguardEnabled());
	}

	@Test
	public void turningTheLockOffWhenTheServiceHasNotRun() {
		prefs("LockScreen_setting").edit().putBoolean("OPEN", true).commit();
		// With no keyguard lock, turning off must still clear OPEN and close the page.
		// keyguardEnabled is not called because there is no lock for it to read.
		StartLockService.mKeyguardLock = null;
		CloseLockChoose off = TestSupport.start(CloseLockChoose.class, null);
		off.findViewById(R.id.closelock__surebtn).performClick();
		assertFalse(prefs("LockScreen_setting").getBoolean("OPEN", true));
		assertTrue(off.isFinishing());
	}

	@Test
	public void onMiuiTheFirstConfirmOnlyOpensThePermissionPageAndTheGuide() throws Exception {
		startLockService();
		// the host is MIUI V6 (what getprop answers) with its security center installed
		ComponentName editor = new ComponentName("com.miui.securitycenter",
				"com.miui.permcenter.permissions.AppPermissionsEditorActivity");
		// Gives the shadow package manager the permission editor and its action, so the page's
		// intent resolves to that editor.
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(editor);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(editor,
				new android.content.IntentFilter("miui.intent.action.APP_PERM_EDITOR"));
		StartLockChoose on = TestSupport.start(StartLockChoose.class, null);
		// Setting miuiversion and suretosure directly puts the page on its first-confirm path for
		// V6.
		on.miuiversion = "V6";
		on.suretosure = false;
		Button sure = (Button) on.findViewById(R.id.home_noticetlock_surestart);
		sure.performClick();
		// The first confirm leaves OPEN false. Instead it opens the editor with this app's package
		// name and starts GuideService.
		assertFalse(prefs("LockScreen_setting").getBoolean("OPEN", false));
		Intent perm = shadowOf(on).getNextStartedActivity();
		assertEquals(editor, perm.getComponent());
		assertEquals(app().getPackageName(), perm.getStringExtra("extra_pkgname"));
		Intent guide = startedService(GuideService.class);
		// Running GuideService launches GuideDialog from the application context, and the dialog's
		// image must be the V6 guide drawable.
		Robolectric.buildService(GuideService.class, guide).create().startCommand(0, 1);
		Intent shown = shadowOf(app()).getNextStartedActivity();
		assertEquals(GuideDialog.class.getName(), shown.getComponent().getClassName());
		GuideDialog dialog = TestSupport.start(GuideDialog.class, shown);
		ImageView img = (ImageView) dialog.findViewById(R.id.screenlock_guide_img);
		assertEquals(R.drawable.screenlock_guidetofloat_miui6, shadowOf(img.getBackground()).getCreatedFromResId());
		// back from the permission page, the second confirm turns it on
		sure.performClick();
		assertTrue(prefs("LockScreen_setting").getBoolean("OPEN", false));
	}

	@Test
	public void theLockScreenShowsWallpapersAndUnlocks() throws Exception {
		// Seeds the default row so it is the first wallpaper the lock shows.
		seedDefaultWallpaper();
		prefs("LockScreen_setting").edit().putBoolean("OPEN", true).commit();
		startLockService();
		screenOff();
		LockView lock = shownLockView();
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
		// Calendar.MONTH counts from 0, hence the +1. The date uses GMT+8, the lock screen's day.
		assertEquals((c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日", text(lock, 1));
		assertTrue(text(lock, 2).matches("星期[一二三四五六天]"));
		// The time reads 15:xx because setUp picked that zone.
		assertTrue(text(lock, 3).matches("15:\\d\\d"));
		assertNotNull(((android.graphics.drawable.BitmapDrawable) ((ImageView) lock.getChildAt(0)).getDrawable()).getBitmap());
		assertEquals("2130837586", lock.imagePath);
		// the default wallpaper has no task: the left target shares (the games page) for +0.1元
		assertEquals("+0.1元", text(lock, 9));

		// meanwhile the wallpapers after it are fetched and downloaded
		assertTrue(until(() -> count() == 6, 15000));
		File dir = new File(Environment.getExternalStorageDirectory(), "yeyuzhuan/wallpaper");
		for (int i = 1; i <= 5; i++) {
			assertTrue(new File(dir, "wallpaper" + i + ".png").isFile());
		}

		// Dragging right unlocks: the view leaves the window manager and nothing is launched.
		drag(lock, 1);
		assertNull(shownLockViewOrNull());
		assertNull(shadowOf(app()).getNextStartedActivity());

		// the next screen-off shows the next wallpaper, a downloaded one
		screenOff();
		lock = shownLockView();
		// The lock now shows the row with id 2, whose imagePATH is its downloaded file named after
		// its wallpaperID.
		ContentValues row = row(2);
		assertEquals(row.getAsString("imagePATH"), lock.imagePath);
		assertEquals(dir + "/wallpaper" + row.getAsString("wallpaperID") + ".png", lock.imagePath);
		// Dragging left opens the wallpaper's task. That is the games page when activityname is
		// empty, otherwise TJTaskActivity_Info with the row's softname and softdetail as name and
		// url.
		drag(lock, -1);
		assertNull(shownLockViewOrNull());
		Intent task = shadowOf(app()).getNextStartedActivity();
		if (row.getAsString("activityname").isEmpty()) {
			assertEquals(GameActivity.class.getName(), task.getComponent().getClassName());
		} else {
			assertEquals(TJTaskActivity_Info.class.getName(), task.getComponent().getClassName());
			assertEquals(row.getAsString("softname"), task.getStringExtra("name"));
			assertEquals(row.getAsString("softdetail"), task.getStringExtra("url"));
		}
	}

	@Test
	public void onAWifiOnlyTabletAWallpaperWhoseTaskScreenThisVersionLacksUnlocksToNothing() throws Exception {
		// no mobile radio, on wifi
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null mobile entry together with a connected wifi entry models a device without a
		// mobile radio.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// a wallpaper whose task screen, named by the server, is not in this version
		seedDefaultWallpaper();
		SQLiteDatabase db = new DatabaseHelper(app()).getWritableDatabase();
		// With no where clause every row gets the class name, but at this point only the seeded
		// row exists.
		db.execSQL("update wallpaperDB set activityname='com.valrovo.yeyuzhuan.task.NewTaskActivity'");
		db.close();
		prefs("LockScreen_setting").edit().putBoolean("OPEN", true).commit();
		startLockService();
		screenOff();
		LockView lock = shownLockView();
		// the wallpapers after it are fetched over wifi
		assertTrue(until(() -> count() == 6, 15000));
		// When the task's class is one the app cannot start, dragging left unlocks and launches
		// nothing.
		drag(lock, -1);
		assertNull(shownLockViewOrNull());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void theFirstUnlockEightHoursIntoTheDayClaimsTheRewardOnce() throws Exception {
		// TIME 0 means no first unlock has been recorded for the day.
		prefs("LockScreen_setting").edit().putBoolean("OPEN", true).putLong("TIME", 0).commit();
		startLockService();
		long before = user("tester").getLong("coins");
		// the first unlock of the day only records its time
		screenOff();
		drag(shownLockView(), 1);
		// TIME is kept in seconds, so now is too; the 60 s slack absorbs the test's own run time.
		long now = System.currentTimeMillis() / 1000;
		assertTrue(Math.abs(prefs("LockScreen_setting").getLong("TIME", 0) - now) < 60);
		assertNull(startedService(GainForLock.class));

		// 9 hours after the first unlock of the day
		prefs("LockScreen_setting").edit().putLong("TIME", now - 9 * 3600).commit();
		screenOff();
		drag(shownLockView(), 1);
		Intent claim = startedService(GainForLock.class);
		assertNotNull(claim);
		Robolectric.buildService(GainForLock.class, claim).create().startCommand(0, 1);
		// GAIN marks the day's reward as claimed, and the stub adds 500 coins.
		assertTrue(until(() -> prefs("LockScreen_setting").getBoolean("GAIN", false), 10000));
		assertEquals(before + 500, user("tester").getLong("coins"));

		// With GAIN already set, a later unlock the same day starts no claim.
		screenOff();
		drag(shownLockView(), 1);
		assertNull(startedService(GainForLock.class));
	}

	@Test
	public void withTheLockScreenOffNothingShows() {
		// With OPEN false, the screen-off receiver adds no LockView.
		prefs("LockScreen_setting").edit().putBoolean("OPEN", false).commit();
		startLockService();
		screenOff();
		assertNull(shownLockViewOrNull());
	}

	@Test
	public void saveServiceRestartsTheLockService() {
		// Creates, starts and destroys the service. At some point in that cycle SaveService must
		// start StartLockService.
		Robolectric.buildService(SaveService.class).create().startCommand(0, 1).destroy();
		assertEquals(StartLockService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}

	// ---- the host's part and small readers ----

	static void startLockService() {
		// Flags 0 and start id 1 are what a first start passes.
		Robolectric.buildService(StartLockService.class).create().startCommand(0, 1);
	}

	static boolean keyguardEnabled() {
		// Valid only after the lock service has set the static mKeyguardLock. It reads the enabled
		// state kept by the Robolectric shadow.
		return ((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(StartLockService.mKeyguardLock)).isEnabled();
	}

	/** What WelcomeActivity stores on the first start: the default wallpaper row. */
	static void seedDefaultWallpaper() {
		// The columns are wallpaperID 0, the bundled drawable's resource id as imagePATH, no task
		// coins and an empty activityname. The five task fields hold the literal string null.
		ContentValues values = new ContentValues();
		values.put("wallpaperID", 0);
		values.put("imagePATH", R.drawable.lockscreen_default1);
		values.put("taskcoin", 0);
		values.put("activityname", "");
		for (String k : new String[] { "taskid", "softname", "softsize", "softicon", "softdetail" }) {
			values.put(k, "null");
		}
		SQLiteDatabase db = new DatabaseHelper(app()).getWritableDatabase();
		db.insert("wallpaperDB", null, values);
		db.close();
	}

	static int count() {
		SQLiteDatabase db = new DatabaseHelper(app()).getReadableDatabase();
		Cursor c = db.rawQuery("select count(*) from wallpaperDB", null);
		// count(*) always yields one row, so moving to the first row and reading column 0 gives
		// the total.
		c.moveToFirst();
		int n = c.getInt(0);
		db.close();
		return n;
	}

	static ContentValues row(int id) {
		SQLiteDatabase db = new DatabaseHelper(app()).getReadableDatabase();
		// Selects by the id column. Every column is read back as a string, so numbers come back as
		// text.
		Cursor c = db.query("wallpaperDB", null, "id=?", new String[] { "" + id }, null, null, null);
		c.moveToFirst();
		ContentValues v = new ContentValues();
		for (int i = 0; i < c.getColumnCount(); i++) {
			v.put(c.getColumnName(i), c.getString(i));
		}
		db.close();
		return v;
	}

	static void screenOff() {
		// The broadcast is only queued. Idling the main looper runs the receivers before the
		// caller checks for a LockView.
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static LockView shownLockViewOrNull() {
		WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
		// The shadow window manager lists the views added to it. The first LockView is returned,
		// or null when there is none.
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
		for (View v : views) {
			if (v instanceof LockView) {
				return (LockView) v;
			}
		}
		return null;
	}

	static LockView shownLockView() {
		LockView v = shownLockViewOrNull();
		assertNotNull("no lock screen", v);
		return v;
	}

	static String text(ViewGroup lock, int child) {
		return ((TextView) lock.getChildAt(child)).getText().toString();
	}

	/** Drags the ring (the view with id 2) to the right (dir > 0) or left edge and lets go. */
	static void drag(LockView lock, int dir) {
		// Presses at the ring's centre, moves to the edge and releases, then idles the looper so
		// the unlock's work runs. Example: on a 480-wide lock the move and release go to x = 479
		// when dragging right and to 0 when dragging left.
		View ring = lock.findViewById(2);
		float x = ring.getLeft() + ring.getWidth() / 2f, y = ring.getTop() + ring.getHeight() / 2f;
		float to = dir > 0 ? lock.getWidth() - 1 : 0;
		touch(lock, MotionEvent.ACTION_DOWN, x, y);
		touch(lock, MotionEvent.ACTION_MOVE, to, y);
		touch(lock, MotionEvent.ACTION_UP, to, y);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void touch(View v, int action, float x, float y) {
		// Down time, event time and meta state are all 0. recycle returns the event to the pool
		// once it has been dispatched.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}
}
