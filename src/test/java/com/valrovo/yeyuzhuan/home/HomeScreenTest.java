/*
 * Robolectric tests of HomeActivity's home screen against the stub server. Each test first edits
 * the stub server's store or the record of the user "tester", who is logged in by HomeTest's
 * setUp. It then opens the screen, waits with waitFor for the background loads to reach
 * preferences or views, taps views and checks the start intents that TestSupport records.
 * Update_FirstIn is the one screen started for real, from the intent the home screen sent; the
 * others are checked only through their start intents.
 */
package com.valrovo.yeyuzhuan.home;

import static com.valrovo.yeyuzhuan.TestSupport.later;
import static com.valrovo.yeyuzhuan.TestSupport.prefs;
import static com.valrovo.yeyuzhuan.TestSupport.started;
import static com.valrovo.yeyuzhuan.TestSupport.starts;
import static com.valrovo.yeyuzhuan.TestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valrovo.yeyuzhuan.HomeActivity;
import com.valrovo.yeyuzhuan.MyGridView;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.TestSupport;
import com.valrovo.yeyuzhuan.Update_FirstIn;
import com.valrovo.yeyuzhuan.dialog.RecommendTip;
import com.valrovo.yeyuzhuan.home.youxihuodong.GameActivity;
import com.valrovo.yeyuzhuan.screenlock.StartLockChoose;
import com.valrovo.yeyuzhuan.task.moretask.SDK_DuoMengActivity;
import com.valrovo.yeyuzhuan.task.moretask.SDK_LiMeiActivity;
import com.valrovo.yeyuzhuan.task.moretask.SDK_MiDiActivity;
import com.valrovo.yeyuzhuan.task.moretask.SDK_WanPuActivity;
import com.valrovo.yeyuzhuan.task.moretask.SDK_YouMiActivity;
import com.valrovo.yeyuzhuan.task.tuijian.myappinfo.DownloadActivity;
import com.valrovo.yeyuzhuan.task.tuijian.myappinfo.TJTaskActivity_Info;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.taptwo.android.widget.ViewFlow;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends HomeTest {

	/**
	 * Both refresh flags are committed before the activity starts, so its first reads see them
	 * true; focus then gives the window the focus, as when the screen comes to the front.
	 */
	HomeActivity home() {
		prefs("userInfo").edit().putBoolean("needrefresh", true).putBoolean("Reflash_tuijian", true).commit();
		return focus(TestSupport.start(HomeActivity.class, null));
	}

	@Test
	public void homeScreen() throws Exception {
		// One task, id 1, with done 1 and an empty finished stamp: this is the single started task
		// that the red dot later shows as "1".
		user("tester").put("tasks", new JSONObject().put("1", new JSONObject().put("done", 1).put("finished", "")));
		// Raising the server's version and setting force to "1" is what makes the screen start
		// Update_FirstIn with the extra force = "force"; bannerNamingNoScreenAndCurrentVersion
		// keeps the stored version and gets no Update_FirstIn.
		StubServer.store().getJSONObject("version").put("name", "9.0").put("force", "1");
		final HomeActivity home = home();
		// banner: the server's banners, shown with their images; a tap opens the activity the banner names
		final ViewFlow flow = (ViewFlow) home.findViewById(R.id.viewflow);
		// The banner preference is written once the banner load is done, so waiting for it means
		// the flow has views to tap.
		waitFor(() -> prefs("userInfo").getString("banner", "").contains("QiandaoActivity"));
		click(flow.getSelectedView());
		assertEquals(GameActivity.class.getName(), started(GameActivity.class).getComponent().getClassName());
		// After 3000 ms the flow shows the next banner, so the second tap opens a task's detail
		// page rather than GameActivity.
		later(3000);
		click(flow.getSelectedView());
		assertEquals("小猪天气", started(TJTaskActivity_Info.class).getStringExtra("name"));
		// the forced update: Update_FirstIn, whose "sure" opens DownloadActivity and whose cancel quits
		waitFor(() -> prefs("recommendtip").getBoolean("newversiontip", false));
		Intent update = started(Update_FirstIn.class);
		assertEquals("force", update.getStringExtra("force"));
		assertEquals("新版本1.0.0：任务更多，到账更快", update.getStringExtra("tip"));
		assertEquals("好消息", started(RecommendTip.class).getStringExtra("title"));
		// the red dot counts the started tasks
		final TextView dot = (TextView) home.findViewById(R.id.home_woderenwu_tipnumber);
		// The count comes from a background request, so the test polls for up to 15 s instead of
		// reading it at once.
		waitFor(() -> "1".equals(dot.getText().toString()));
		assertEquals(View.VISIBLE, home.findViewById(R.id.home_woderenwu_tiplayout).getVisibility());
		// the grid of recommended tasks: a tap opens the task and clears the cell's "new" badge
		final MyGridView grid = (MyGridView) home.findViewById(R.id.home_tuijiantask_gridview);
		// The grid can be visible before its adapter has made any cell, so both conditions are
		// awaited.
		waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() > 0);
		View cell = grid.getChildAt(0);
		assertEquals(View.VISIBLE, cell.findViewById(R.id.newimage_layout).getVisibility());
		assertEquals("天天记账", ((TextView) cell.findViewById(R.id.NameView)).getText().toString());
		click(cell);
		assertEquals("天天记账", started(TJTaskActivity_Info.class).getStringExtra("name"));
		later(100);
		// The grid's current child is read again after 100 ms, so the check sees the redrawn cell.
		assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.newimage_layout).getVisibility());
		// lock-screen notice, the five ad-wall tiles, the back key's exit dialog
		click(home.findViewById(R.id.home_notice_layout));
		started(StartLockChoose.class);
		// tiles and walls are parallel arrays: tapping tiles[i] must start walls[i], each time
		// with a qudaoname extra.
		int[] tiles = { R.id.home_mortask_layout1, R.id.home_mortask_layout2, R.id.home_mortask_layout3, R.id.home_mortask_layout4,
				R.id.home_mortask_layout5 };
		Class<?>[] walls = { SDK_DuoMengActivity.class, SDK_MiDiActivity.class, SDK_YouMiActivity.class, SDK_WanPuActivity.class,
				SDK_LiMeiActivity.class };
		for (int i = 0; i < tiles.length; i++) {
			click(home.findViewById(tiles[i]));
			assertTrue(started(walls[i]).hasExtra("qudaoname"));
		}
		// The back key goes straight to onKeyDown; the exit prompt it brings up is a RecommendTip
		// with three buttons.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(3, started(RecommendTip.class).getIntExtra("buttonnum", 0));
		// the forced update dialog: "sure" downloads the new version, cancel ("离开") quits the app
		Update_FirstIn dialog = TestSupport.start(Update_FirstIn.class, update);
		// The two buttons carry the ids 0 and 1, given in code rather than from resources.
		Button sure = (Button) dialog.findViewById(0), cancel = (Button) dialog.findViewById(1);
		assertEquals("离开", cancel.getText().toString());
		click(sure);
		assertEquals("http://www.appsite.example/apk/yeyuzhuan.apk", started(DownloadActivity.class).getStringExtra("downloadurl"));
		click(cancel);
		// Cancel on a forced update must finish both the dialog and the home screen under it.
		assertTrue(home.isFinishing() && dialog.isFinishing());
	}

	// mend: entries without an icon sent the index that evens the grid up past the kept entries, so the grid never came;
	// a cell view reused for a new task kept the hidden "new" badge of the visited one it showed before
	@Test
	public void recommendedGridOfTheIconedTasksBadgesEachNewOne() throws Exception {
		// Started without home()'s flags or focus; the test hands the task list to the parser
		// itself instead of waiting for the server.
		HomeActivity home = TestSupport.start(HomeActivity.class, null);
		JSONArray tasks = new JSONArray();
		// Seven tasks, of which only the first three have an icon and only task 0 is visited. Only
		// iconed tasks are kept and the grid pads to an even count, so 3 kept + 1 = 4 adapter
		// entries.
		for (int i = 0; i < 7; i++) {
			tasks.put(new JSONObject().put("task_tuijian_icon", i < 3 ? "http://www.appsite.example/files/icon.png" : JSONObject.NULL)
					.put("task_tuijian_name", "任务" + i).put("task_tuijian_size", "1M").put("task_tuijian_gold", "100")
					.put("task_tuijian_intro", "").put("task_tuijian_json", "").put("is_visited", i == 0 ? "1" : "0"));
		}
		// the server's reply, as the loading thread hands it on
		ReflectionHelpers.callInstanceMethod(home, "JSONAnalysis_tuijian", ReflectionHelpers.ClassParameter.from(String.class, tasks.toString()));
		// The parse posts its result to the main looper; idle runs it so the grid has its adapter.
		idle();
		MyGridView grid = (MyGridView) home.findViewById(R.id.home_tuijiantask_gridview);
		assertEquals(4, grid.getAdapter().getCount());
		// Position 0 is the visited task, so its badge is GONE; handing that same view to position
		// 1, an unvisited task, must show the badge again.
		View cell = grid.getAdapter().getView(0, null, grid);
		assertEquals(View.GONE, cell.findViewById(R.id.newimage_layout).getVisibility());
		grid.getAdapter().getView(1, cell, grid);
		assertEquals(View.VISIBLE, cell.findViewById(R.id.newimage_layout).getVisibility());
	}

	// mend: a request that failed looked up the no-network tip and dropped it
	@Test
	public void anUnreachableServerIsTold() {
		// Stopping the stub server before the screen opens makes every request fail.
		StubServer.stop();
		final HomeActivity home = home();
		waitFor(() -> home.getString(R.string.nonettips).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void bannerNamingNoScreenAndCurrentVersion() throws Exception {
		// Banner 2 now names a class that does not exist; tapping the banner must start nothing
		// and leave the screen open.
		StubServer.store().getJSONArray("banners").getJSONObject(2).put("activity", "com.valrovo.yeyuzhuan.NoSuchScreen");
		HomeActivity home = home();
		waitFor(() -> prefs("recommendtip").getBoolean("newversiontip", false));
		// The version tip's start is taken first, so starts.isEmpty() below sees only what the
		// banner tap started.
		started(RecommendTip.class);
		click(((ViewFlow) home.findViewById(R.id.viewflow)).getSelectedView());
		assertTrue(none(Update_FirstIn.class) && starts.isEmpty());
		// No task is seeded for the user here, so the red-dot layout stays INVISIBLE.
		assertEquals(View.INVISIBLE, home.findViewById(R.id.home_woderenwu_tiplayout).getVisibility());
		assertFalse(home.isFinishing());
	}
}
