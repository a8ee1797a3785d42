/*
 * Drives the task tab and the pages it embeds. TaskActivity hosts three child pages,
 * TJTaskActivity hosts the apps and games lists in a ViewPager, and each list is an XListView
 * whose adapter is wrapped in a HeaderViewListAdapter. Helpers read row counts and row views, make
 * the pull-to-refresh gesture, tap the load-more footer and swipe to the games page. The tests
 * check paging (15 rows, 17 after loading more, back to 15 on refresh), the "new" badges the
 * server decides, and recovery from failed loads once the stub server is back.
 */
package com.valrovo.yeyuzhuan.task;

import static com.valrovo.yeyuzhuan.TestSupport.app;
import static com.valrovo.yeyuzhuan.TestSupport.text;
import static com.valrovo.yeyuzhuan.task.TaskDetailTest.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.TaskActivity;
import com.valrovo.yeyuzhuan.TestSupport;
import com.valrovo.yeyuzhuan.task.moretask.MoreTaskActivity;
import com.valrovo.yeyuzhuan.task.moretask.SDK_WanPuActivity;
import com.valrovo.yeyuzhuan.task.tuiguang.TGTaskActivity;
import com.valrovo.yeyuzhuan.task.tuijian.TJTaskActivity;
import com.valrovo.yeyuzhuan.task.tuijian.TJTaskActivity_App;
import com.valrovo.yeyuzhuan.task.tuijian.TJTaskActivity_Game;
import com.valrovo.yeyuzhuan.task.tuijian.XListView;

import java.net.URL;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The task tab: recommended apps and games (paging, refresh, "new" badges), more tasks, promotion. */
@RunWith(RobolectricTestRunner.class)
public class TaskTabTest {

	@Before
	public void setUp() {
		TestSupport.server();
		TestSupport.login("tester", "e10adc3949ba59abbe56e057f20f883e");
	}

	static XListView list(Activity page) {
		return (XListView) page.findViewById(R.id.xListView);
	}

	/**
	 * Gives -1 when the list has no adapter yet or none is wrapped, which tells "never loaded"
	 * from an empty list. Otherwise it gives the wrapped count, without the header and footer.
	 */
	static int rows(Activity page) {
		HeaderViewListAdapter a = (HeaderViewListAdapter) list(page).getAdapter();
		return a == null || a.getWrappedAdapter() == null ? -1 : a.getWrappedAdapter().getCount();
	}

	/** The row view of list position i (0 = first task), as drawn. */
	static View row(Activity page, int i) {
		// Child 0 is the header when the list shows from the top, so task i is child i + 1,
		// shifted by the first visible position.
		XListView l = list(page);
		return l.getChildAt(i + 1 - l.getFirstVisiblePosition());
	}

	static boolean isNew(Activity page, int i) {
		// A row is "new" when its new_image holds a drawable.
		return ((ImageView) row(page, i).findViewById(R.id.new_image)).getDrawable() != null;
	}

	/** The user pulls the list down from the top and lets go. */
	static void pull(XListView l) {
		// Presses at y 10, drags down in 50-pixel steps to y 460 with made-up timestamps, then
		// lets go there.
		long t = SystemClock.uptimeMillis();
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 60; y <= 460; y += 50) {
			l.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 460, 0));
	}

	/** The user taps the list's footer ("查看更多"). */
	static void more(XListView l) {
		// The footer is the adapter's last item, and getView returns the footer view itself; its
		// first child takes the click.
		ViewGroup footer = (ViewGroup) ((HeaderViewListAdapter) l.getAdapter()).getView(l.getCount() - 1, null, l);
		footer.getChildAt(0).performClick();
	}

	/** The user swipes the recommended pager to its games page. */
	static TJTaskActivity_Game games(TJTaskActivity tj) {
		// Drags left from x 600 to 150. setCurrentItem(1) then selects the games page whatever the
		// drag did, and the games activity is looked up as activity02 in the host's
		// LocalActivityManager.
		ViewPager pager = (ViewPager) tj.findViewById(R.id.vp_contains2);
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 300, 0));
		for (int x = 550; x >= 150; x -= 50) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 700 - x, MotionEvent.ACTION_MOVE, x, 300, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 300, 0));
		pager.setCurrentItem(1);
		return (TJTaskActivity_Game) tj.getLocalActivityManager().getActivity("activity02");
	}

	@Test
	public void recommendedMoreAndPromotionPages() throws Exception {
		TaskActivity task = Robolectric.buildActivity(TaskActivity.class).setup().get();
		ViewGroup main = (ViewGroup) task.findViewById(R.id.task_main);
		// The tab holds three child pages: recommended, more tasks and promotion.
		assertEquals(3, main.getChildCount());
		TJTaskActivity tj = (TJTaskActivity) TaskActivity.mActivityManager.getActivity("TJTaskActivity");
		TJTaskActivity_App apps = (TJTaskActivity_App) tj.getLocalActivityManager().getActivity("activity01");
		// Waits for 15 data rows and for more than two children to be drawn, so row 0 exists to be
		// read.
		assertTrue(poll(() -> rows(apps) == 15 && list(apps).getChildCount() > 2, 10000));
		View first = row(apps, 0);
		assertEquals("天天记账", text(first, R.id.NameView));
		assertEquals("可赚550金币", text(first, R.id.CanGetView));
		assertTrue(isNew(apps, 0));

		more(list(apps));
		// Loading more adds two rows to the first 15.
		assertTrue(poll(() -> rows(apps) == 17, 10000));
		more(list(apps));
		// The refresh right after a second "more" brings the list back to the first page's 15
		// rows.
		pull(list(apps));
		assertTrue(poll(() -> rows(apps) == 15, 10000));

		TJTaskActivity_Game games = games(tj);
		assertTrue(poll(() -> rows(games) == 4, 10000));

		// The tab buttons carry the ids 1 and 2 given in code; button 1 shows child page 1.
		task.findViewById(1).performClick();
		assertEquals(View.VISIBLE, main.getChildAt(1).getVisibility());
		MoreTaskActivity moreTasks = (MoreTaskActivity) TaskActivity.mActivityManager.getActivity("MoreTaskActivity");
		ListView channels = (ListView) moreTasks.findViewById(R.id.task_gengduo_detail1_list);
		shadowOf(Looper.getMainLooper()).idle();
		// Five channels; the one at index 3 is checked below.
		assertEquals(5, channels.getCount());
		View wanpu = channels.getChildAt(3);
		assertEquals("万万", text(wanpu, R.id.task_moretask_title1));
		wanpu.findViewById(R.id.moretask_viewbtn).performClick();
		// The channel's button starts its wall page through the application context, so the intent
		// is read from app().
		Intent open = shadowOf(app()).getNextStartedActivity();
		assertEquals(SDK_WanPuActivity.class.getName(), open.getComponent().getClassName());
		// The channel's coin text is passed on as qudaocoin.
		assertEquals("88万+", open.getStringExtra("qudaocoin"));

		task.findViewById(2).performClick();
		assertEquals(View.VISIBLE, main.getChildAt(2).getVisibility());
		assertNotNull((TGTaskActivity) TaskActivity.mActivityManager.getActivity("TGTaskActivity"));
	}

	@Test
	public void gamesRefreshShowsTheServersBadges() throws Exception {
		TJTaskActivity tj = Robolectric.buildActivity(TJTaskActivity.class).setup().get();
		TJTaskActivity_Game games = games(tj);
		assertTrue(poll(() -> rows(games) == 4 && list(games).getChildCount() > 4, 10000));
		assertTrue(isNew(games, 1));
		// the game's detail is seen elsewhere (home page), so the server marks it visited
		new URL(TaskDetailTest.DETAIL + "19&username=tester").openStream().close();
		pull(list(games));
		assertTrue(poll(() -> !isNew(games, 1), 10000));
		assertTrue(isNew(games, 0));
		// The refresh changes the badges but not the row count.
		assertEquals(4, rows(games));
	}

	@Test
	public void failedLoadMoreAndRefreshStopAndSayIt() throws Exception {
		TJTaskActivity tj = Robolectric.buildActivity(TJTaskActivity.class).setup().get();
		TJTaskActivity_App page = (TJTaskActivity_App) tj.getLocalActivityManager().getActivity("activity01");
		// Waits for the first load and for the loading view to be removed.
		assertTrue(poll(() -> rows(page) == 15 && page.findViewById(R.id.task_tuijian_getloading) == null, 10000));
		StubServer.stop();
		more(list(page));
		// One toast for the failed load of more.
		assertTrue(poll(() -> ShadowToast.shownToastCount() == 1, 10000));
		assertEquals("加载失败，点击重试", ShadowToast.getTextOfLatestToast());
		StubServer.start();
		more(list(page));
		// The same footer tap works once the server is back.
		assertTrue(poll(() -> rows(page) == 17, 10000));

		StubServer.stop();
		pull(list(page));
		// The failed refresh adds a second toast.
		assertTrue(poll(() -> ShadowToast.shownToastCount() == 2, 10000));
		StubServer.start();
		pull(list(page));
		assertTrue(poll(() -> rows(page) == 15, 10000));
	}

	@Test
	public void failedListLoadOffersRetry() throws Exception {
		JSONArray apps;
		// Keeps the real apps array and puts a string in its place, under the lock, so the list
		// request fails.
		synchronized (StubServer.class) {
			apps = StubServer.store().getJSONArray("apps");
			StubServer.store().put("apps", "unavailable");
		}
		TJTaskActivity tj = Robolectric.buildActivity(TJTaskActivity.class).setup().get();
		TJTaskActivity_App page = (TJTaskActivity_App) tj.getLocalActivityManager().getActivity("activity01");
		// The failure text is read from the whole window.
		assertTrue(poll(() -> "加载失败，点击重试".equals(text(page.getWindow().getDecorView(), R.id.task_tuijian_loadedtips)), 10000));
		assertEquals(-1, rows(page));
		synchronized (StubServer.class) {
			StubServer.store().put("apps", apps);
		}
		// Tapping the loading view retries after the real array is restored.
		page.findViewById(R.id.task_tuijian_getloading).performClick();
		assertTrue(poll(() -> rows(page) == 15, 10000));
	}
}
