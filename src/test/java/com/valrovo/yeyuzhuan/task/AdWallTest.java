/*
 * Checks how the ad-wall pages report points and finished tasks to the stub server, reading the
 * results from the server's stored user record. Each test starts the server and logs in first. The
 * channel test opens a wall page from MoreTaskActivity's list, then builds a second wall page from
 * the same start intent, so the second award shows whether points reported twice are credited
 * twice. The other tests build a wall page with the extras a "my tasks" row passes, then check the
 * walldel record, the userInfo refresh flag and the toast shown when the server is down.
 */
package com.valrovo.yeyuzhuan.task;

import static com.valrovo.yeyuzhuan.TestSupport.app;
import static com.valrovo.yeyuzhuan.task.TaskDetailTest.poll;
import static com.valrovo.yeyuzhuan.TestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.TestSupport;
import com.valrovo.yeyuzhuan.task.moretask.MoreTaskActivity;
import com.valrovo.yeyuzhuan.task.moretask.SDK_DuoMengActivity;
import com.valrovo.yeyuzhuan.task.moretask.SDK_MiDiActivity;
import com.valrovo.yeyuzhuan.task.moretask.SDK_YouMiActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import x.i.p.os.PointsManager;

/** Ad-wall channel pages: the wall's points reported once, whichever page shows them; a finished wall task removed. */
@RunWith(RobolectricTestRunner.class)
public class AdWallTest {

	@Before
	public void setUp() {
		// Every test needs the stub server running and the tester logged in before any page is
		// built.
		TestSupport.server();
		TestSupport.login("tester", "e10adc3949ba59abbe56e057f20f883e");
	}

	/**
	 * Reads the balance the server stored, not the app's copy, so it shows only what the server
	 * credited.
	 */
	static long coins() throws Exception {
		return user("tester").getLong("coins");
	}

	@Test
	public void channelPageReportsTheWallsPoints() throws Exception {
		MoreTaskActivity more = Robolectric.buildActivity(MoreTaskActivity.class).setup().get();
		ListView channels = (ListView) more.findViewById(R.id.task_gengduo_detail1_list);
		// Runs the main looper's pending work so the channel list has drawn its rows before row 0
		// is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		channels.getChildAt(0).performClick();
		// The click starts the wall page by intent; this intent is kept to build a second wall
		// page later in the test.
		Intent open = shadowOf(more).getNextStartedActivity();
		ActivityController<SDK_DuoMengActivity> c = Robolectric.buildActivity(SDK_DuoMengActivity.class, open).setup();
		SDK_DuoMengActivity page = c.get();
		assertEquals("多多", ((TextView) page.findViewById(R.id.task_gengduo_detail2_text12)).getText().toString());
		assertEquals("89万+", ((TextView) page.findViewById(R.id.task_gengduo_detail2_text22)).getText().toString());
		// Taken before the award, so the poll below can check for a gain of exactly 300.
		long before = coins();

		page.findViewById(R.id.task_gengduo_detail2_button).performClick();
		// Fires the award the wall page listens for; the report reaches the server off the main
		// thread, hence the poll.
		PointsManager.getInstance(page).awardPoints(300);
		assertTrue(poll(() -> coins() == before + 300, 5000));
		assertEquals(300, user("tester").getJSONObject("sdk").getInt("youmi"));

		// the YouMi page on the same wall reports the same total again: nothing is credited twice
		c.pause().stop().destroy();
		// Built from the same intent after the first page is destroyed, so only one page is alive
		// when the next award arrives.
		ActivityController<SDK_YouMiActivity> again = Robolectric.buildActivity(SDK_YouMiActivity.class, open).setup();
		PointsManager.getInstance(again.get()).awardPoints(50);
		// The tally goes from 300 to 350 and coins end at before + 350: the report carries the
		// running total, and only the new 50 is added.
		assertTrue(poll(() -> user("tester").getJSONObject("sdk").getInt("youmi") == 350, 5000));
		assertEquals(before + 350, coins());
	}

	/** Opens a wall page as "my tasks" opens a wall task. */
	static <T extends Activity> void fromMyTasks(Class<T> wall) {
		// The extras a task row hands over: task and soft id 901, the channel label and its coin
		// text.
		Intent open = new Intent(app(), wall).putExtra("taskid", "901").putExtra("softid", "901")
				.putExtra("qudaoname", "(有米)").putExtra("qudaocoin", "98万+");
		Robolectric.buildActivity(wall, open).setup();
	}

	@Test
	public void finishedWallTaskIsRemovedFromMyTasks() throws Exception {
		fromMyTasks(SDK_YouMiActivity.class);
		// optJSONArray returns null until the server first writes walldel, so the check can run
		// before the removal arrives without throwing.
		assertTrue(poll(() -> user("tester").optJSONArray("walldel") != null
				&& user("tester").getJSONArray("walldel").toString().contains("901"), 5000));
		// The app also sets updatemytask in userInfo, so the task list is reloaded.
		assertTrue(poll(() -> app().getSharedPreferences("userInfo", Context.MODE_PRIVATE).getBoolean("updatemytask", false), 5000));
	}

	@Test
	public void anUnreachableServerIsTold() throws Exception {
		// With the server stopped, every request from the pages fails.
		StubServer.stop();
		String tip = app().getString(R.string.nonettips);
		fromMyTasks(SDK_YouMiActivity.class);
		// the task's removal and the points' report both fail
		assertTrue(poll(() -> ShadowToast.shownToastCount() == 2 && tip.equals(ShadowToast.getTextOfLatestToast()), 5000));
		// Cleared so the check below sees only the toast from the second page.
		ShadowToast.reset();
		fromMyTasks(SDK_MiDiActivity.class);
		assertTrue(poll(() -> tip.equals(ShadowToast.getTextOfLatestToast()), 5000));
	}
}
