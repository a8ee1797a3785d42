/*
 * Tests of MyTask_main, which hosts three page activities in its LocalActivityManager under
 * "activity00", "activity01" and "activity02". These hold today's, the unfinished and the finished
 * tasks, and tabs with ids 0, 1 and 2 switch between them. myTasks() seeds the user with one
 * unfinished task, one finished task and one coin log entry, builds the screen through the
 * controller kept in c and gives it focus. page() waits for the share view to be visible again,
 * which the tests take as the sign that a page's load has ended, and only then are rows read.
 */
package com.valrovo.yeyuzhuan.home;

import static com.valrovo.yeyuzhuan.TestSupport.later;
import static com.valrovo.yeyuzhuan.TestSupport.prefs;
import static com.valrovo.yeyuzhuan.TestSupport.started;
import static com.valrovo.yeyuzhuan.TestSupport.starts;
import static com.valrovo.yeyuzhuan.TestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.TestSupport;
import com.valrovo.yeyuzhuan.home.woderenwu.Done;
import com.valrovo.yeyuzhuan.home.woderenwu.MyTask_main;
import com.valrovo.yeyuzhuan.home.woderenwu.NoFinish;
import com.valrovo.yeyuzhuan.home.woderenwu.TodayTask;
import com.valrovo.yeyuzhuan.task.moretask.SDK_YouMiActivity;
import com.valrovo.yeyuzhuan.task.tuijian.myappinfo.TJTaskActivity_Info;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MyTasksTest extends HomeTest {

	/**
	 * Kept so that tests can pause, resume or destroy the same screen that myTasks() built.
	 */
	ActivityController<MyTask_main> c;

	MyTask_main myTasks() throws Exception {
		// Task 1 is started but has no finished stamp, while task 6 is finished; the log entry of
		// 400 coins for app 6 feeds the finished page.
		user("tester").put("tasks", new JSONObject().put("1", new JSONObject().put("done", 1).put("finished", ""))
				.put("6", new JSONObject().put("done", 1).put("finished", "2014-05-01 10:00:00")));
		user("tester").put("log", new JSONArray().put(new JSONObject().put("name", "极简相册").put("content", "试玩").put("time", "2014-05-01 10:00:00")
				.put("coin", 400).put("kind", "task").put("app", "6")));
		// setup() runs the activity up to resumed before focus is given.
		return focus((c = Robolectric.buildActivity(MyTask_main.class, null).setup()).get());
	}

	/** The list of the embedded page activity. */
	ListView page(final MyTask_main main, String page, int listId) {
		// Each page is an activity with its own view tree, so the list is looked up there rather
		// than in main.
		final ListView list = (ListView) main.getLocalActivityManager().getActivity(page).findViewById(listId);
		waitFor(() -> main.findViewById(R.id.share).getVisibility() == View.VISIBLE);
		// The extra 100 ms lets the list lay out its rows, since text() reads only laid-out
		// children.
		later(100);
		return list;
	}

	/**
	 * Reads a view inside a laid-out row, so row must be below the list's current child count.
	 */
	static String text(ListView list, int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	@Test
	public void threePagesAndContinue() throws Exception {
		MyTask_main main = myTasks();
		ListView today = page(main, "activity00", R.id.home_mytask_detaillist_jintianxu);
		// Three rows: row 0 is app task 1 and row 1 is the wall that is continued below.
		assertEquals(3, today.getChildCount());
		assertEquals("天天记账", text(today, 0, R.id.home_mytask_three_title));
		assertEquals("第2步：次日再打开试玩3分钟", text(today, 0, R.id.home_mytask_three_text1));
		click(today.getChildAt(0).findViewById(R.id.home_mytask_three_text2layout));
		// The detail URL carries the task id 1 and the username tester.
		assertEquals("http://api.taskapp.example/androidAPI.php?action=Main_task_GetSoftwareinfo&id=1&username=tester",
				started(TJTaskActivity_Info.class).getStringExtra("url"));
		click(today.getChildAt(1).findViewById(R.id.home_mytask_three_text2layout));
		assertEquals("(有米)", started(SDK_YouMiActivity.class).getStringExtra("qudaoname"));
		// unfinished tasks
		click(main.findViewById(1));
		// 1000 ms pass after the tab tap before page() starts waiting for the share view.
		later(1000);
		ListView notFinished = page(main, "activity01", R.id.home_mytask_detaillist_weiwancheng);
		assertEquals(1, notFinished.getChildCount());
		assertEquals("1", text(notFinished, 0, R.id.home_mytask_four_text1));
		assertEquals("2", text(notFinished, 0, R.id.home_mytask_four_text2));
		click(notFinished.getChildAt(0).findViewById(R.id.home_mytask_four_text3layout));
		assertEquals("天天记账", started(TJTaskActivity_Info.class).getStringExtra("name"));
		// finished tasks
		click(main.findViewById(2));
		later(1000);
		ListView done = page(main, "activity02", R.id.home_mytask_detaillist_yiwancheng);
		assertEquals("极简相册", text(done, 0, R.id.home_mytask_three_title));
		// The 400 logged coins are shown in units of ten thousand: 400 / 10000 = 0.04.
		assertEquals("0.04万", text(done, 0, R.id.home_mytask_three_text2));
	}

	@Test
	public void continueOnAWallThatNamesNoScreen() throws Exception {
		// Wall 0's tab now names java.lang.String, a class that exists but is no screen;
		// continuing on it must start nothing.
		StubServer.store().getJSONArray("walls").getJSONObject(0).put("tab", "java.lang.String");
		MyTask_main main = myTasks();
		ListView today = page(main, "activity00", R.id.home_mytask_detaillist_jintianxu);
		assertEquals("有米积分墙", text(today, 1, R.id.home_mytask_three_title));
		click(today.getChildAt(1).findViewById(R.id.home_mytask_three_text2layout));
		assertTrue(none(SDK_YouMiActivity.class) && starts.isEmpty());
	}

	@Test
	public void listsFillAfterALoadThatFoundNone() throws Exception {
		// the server names no task (name null) for an unfinished and a finished one
		JSONArray apps = StubServer.store().getJSONArray("apps");
		// Apps 0 and 5 carry the names later restored for the unfinished and the finished task;
		// while their names are null, the finished row shows an empty title.
		apps.getJSONObject(0).put("name", JSONObject.NULL);
		apps.getJSONObject(5).put("name", JSONObject.NULL);
		MyTask_main main = myTasks();
		click(main.findViewById(1));
		later(1000);
		page(main, "activity01", R.id.home_mytask_detaillist_weiwancheng);
		click(main.findViewById(2));
		later(1000);
		ListView done = page(main, "activity02", R.id.home_mytask_detaillist_yiwancheng);
		assertEquals("", text(done, 0, R.id.home_mytask_three_title));
		// the tasks come back: a reload of the shown page, then of the other one
		apps.getJSONObject(0).put("name", "天天记账");
		apps.getJSONObject(5).put("name", "极简相册");
		// The updatemytask flag, followed by a pause and a resume, asks the screen to reload its
		// pages.
		prefs("userInfo").edit().putBoolean("updatemytask", true).commit();
		c.pause().resume();
		later(1000);
		// an earlier page's late reply may end the spinner first: wait for the rows themselves
		ListView reloaded = page(main, "activity02", R.id.home_mytask_detaillist_yiwancheng);
		waitFor(() -> "极简相册".equals(text(reloaded, 0, R.id.home_mytask_three_title)));
		click(main.findViewById(1));
		later(1000);
		ListView notFinished = page(main, "activity01", R.id.home_mytask_detaillist_weiwancheng);
		waitFor(() -> "天天记账".equals(text(notFinished, 0, R.id.home_mytask_four_title)));
	}

	@Test
	public void anUnreachableServerIsToldOnEachPage() throws Exception {
		StubServer.stop();
		// the spinner's frames run the clock past the first page's delayed load as the screen opens: its tip may come then
		ShadowToast.reset();
		final MyTask_main main = myTasks();
		// Each of the three tabs must give its own no-network toast; the reset at the end of each
		// pass keeps one page's toast from passing the next page's check.
		for (int p = 0; p < 3; p++) {
			click(main.findViewById(p));
			later(1000);
			waitFor(() -> main.findViewById(R.id.share).getVisibility() == View.VISIBLE);
			assertEquals(main.getString(R.string.nonettips), ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
	}

	@Test
	public void leavingWhileThePagesLoad() throws Exception {
		MyTask_main main = myTasks();
		page(main, "activity00", R.id.home_mytask_detaillist_jintianxu);
		// A reload is requested and both other tabs are tapped, then the screen is destroyed while
		// their loads are still running.
		prefs("userInfo").edit().putBoolean("updatemytask", true).commit();
		c.pause().resume();
		main.findViewById(1).performClick();
		main.findViewById(2).performClick();
		c.pause().stop().destroy();
		later(1000);
		// Each page keeps its loaded list in a static data field; all three must still be set
		// after the screen is gone.
		waitFor(() -> ReflectionHelpers.getStaticField(TodayTask.class, "data") != null
				&& ReflectionHelpers.getStaticField(NoFinish.class, "data") != null
				&& ReflectionHelpers.getStaticField(Done.class, "data") != null);
		// The condition never holds, so this only lets 300 ms pass for late replies to land before
		// the test ends.
		TestSupport.until(() -> false, 300);
	}
}
