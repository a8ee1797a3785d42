/*
 * Robolectric tests that drive the More tab's tiles and the screens they open, checking what each
 * screen shows and what it starts. Each test builds MoreActivity and clicks a tile. It then either
 * reads the next started intent with started, or builds the target activity from that intent with
 * open, and inspects its views. Tests that need replies call TestSupport.server() first, and the
 * assertions compare the shown text with the stub server's store. Loads run asynchronously, so the
 * checks poll with TestSupport.until against a time limit. StubServer.stop() makes the loads fail
 * so that the no-network toast can be checked.
 */
package com.valrovo.yeyuzhuan.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrovo.yeyuzhuan.MoreActivity;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.TestSupport;
import com.valrovo.yeyuzhuan.dialog.RecommendTip;
import com.valrovo.yeyuzhuan.home.qiandao.Qiandao_share;
import com.valrovo.yeyuzhuan.more.Paihangbang.PaiHangBang_main;
import com.valrovo.yeyuzhuan.screenlock.CloseLockChoose;
import com.valrovo.yeyuzhuan.screenlock.StartLockChoose;
import com.valrovo.yeyuzhuan.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {

	/**
	 * Takes the next intent recorded on the shadow of from and asserts that it targets cls. Each
	 * call consumes one recorded start, so repeated calls check successive starts in order. If
	 * nothing was started, intent is null and getComponent throws, which fails the test.
	 */
	private static Intent started(Activity from, Class<?> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Starts the activity the given one started, as the host does, and gives its window the focus. */
	private static <T extends Activity> T open(Activity from, Class<T> cls) {
		// Building from the recorded intent keeps its extras, so the new screen sees what the
		// caller passed.
		return Robolectric.buildActivity(cls, started(from, cls)).setup().windowFocusChanged(true).get();
	}

	/**
	 * Uses the pixel at (1,1) of the view's background bitmap as a fingerprint of which drawable
	 * is shown. A background that is not a BitmapDrawable throws ClassCastException.
	 */
	private static int colour(View v) {
		return ((BitmapDrawable) v.getBackground()).getBitmap().getPixel(1, 1);
	}

	@Test
	public void shareTileOpensShareAndLockTileFollowsTheLockSetting() {
		// The controller is kept so the test can pause and resume the same activity later.
		ActivityController<MoreActivity> c = Robolectric.buildActivity(MoreActivity.class).setup();
		MoreActivity more = c.get();
		more.findViewById(R.id.gengduo_fenxiangyeyuzhuan).performClick();
		assertEquals("more", started(more, Qiandao_share.class).getStringExtra("which"));

		View lock = more.findViewById(R.id.gengduo_ruanjianshengji);
		Bitmap tolock = Utils.readBitMap(more, R.drawable.more_locksetting_tolock);
		Bitmap tounlock = Utils.readBitMap(more, R.drawable.more_locksetting_tounlock);
		// With no lock setting stored, the lock tile shows the tolock image, and clicking it opens
		// StartLockChoose.
		assertEquals(tolock.getPixel(1, 1), colour(lock));
		lock.performClick();
		started(more, StartLockChoose.class);

		// commit writes synchronously, so OPEN is stored before the pause/resume cycle makes the
		// screen read the setting again; the tile then shows tounlock and opens CloseLockChoose.
		more.getSharedPreferences("LockScreen_setting", Context.MODE_PRIVATE).edit().putBoolean("OPEN", true).commit();
		c.pause().resume();
		assertEquals(tounlock.getPixel(1, 1), colour(lock));
		lock.performClick();
		started(more, CloseLockChoose.class);
	}

	@Test
	public void beginnersGuideAnnouncementsAndAboutShowTheirTexts() throws Exception {
		TestSupport.server();
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		more.findViewById(R.id.gengduo_xinshougonglve).performClick();
		More_xinshougonglve guide = TestSupport.next(more, More_xinshougonglve.class);
		ExpandableListAdapter faq = ((ExpandableListView) guide.findViewById(R.id.expandable)).getExpandableListAdapter();
		// The guide's FAQ has 9 groups, and group 7 has 4 children; its second child (index 1)
		// shows the more_xinshougonglue_shibai2 string.
		assertEquals(9, faq.getGroupCount());
		assertEquals(4, faq.getChildrenCount(7));
		assertEquals(guide.getString(R.string.more_xinshougonglue_shibai2),
				((TextView) faq.getChildView(7, 1, false, null, null).findViewById(R.id.tv_wei)).getText().toString());
		guide.findViewById(R.id.xitong_btn).performClick();
		assertTrue(guide.isFinishing());

		more.findViewById(R.id.gengduo_xitonggonggao).performClick();
		final More_xitonggonggao notes = open(more, More_xitonggonggao.class);
		// The announcements arrive asynchronously, and the share view turning visible marks the
		// end of the load, polled for up to 10000 ms.
		assertTrue(TestSupport.until(() -> notes.findViewById(R.id.share).getVisibility() == View.VISIBLE, 10000));
		ExpandableListAdapter adapter = ((ExpandableListView) notes.findViewById(R.id.expandable)).getExpandableListAdapter();
		// The stub server's announcements array drives the list: one group per entry, the group
		// title from "title" and the first child from "content", checked here on entry 1.
		JSONArray sent = StubServer.store().getJSONArray("announcements");
		assertEquals(sent.length(), adapter.getGroupCount());
		assertEquals(sent.getJSONObject(1).getString("title"),
				((TextView) adapter.getGroupView(1, false, null, null).findViewById(R.id.tv_tou)).getText().toString());
		assertEquals(sent.getJSONObject(1).getString("content"),
				((TextView) adapter.getChildView(1, 0, true, null, null).findViewById(R.id.tv_wei)).getText().toString());

		more.findViewById(R.id.gengduo_guanyuyeyuzhuan).performClick();
		More_about about = TestSupport.next(more, More_about.class);
		// The about screen shows the app's version as 1.0.0, and its back layout finishes it.
		assertEquals("当前版本：1.0.0", ((TextView) about.findViewById(R.id.more_about_version)).getText().toString());
		about.findViewById(R.id.backlayout).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void promotionTipsShowOpenCopyAndSaveThePictureAndShare() throws Exception {
		TestSupport.server();
		JSONObject user = StubServer.store().getJSONArray("users").getJSONObject(0);// as the login stores them
		String url = user.getString("tglink"), pkg = user.getString("dllink"), pic = user.getString("pnglink");
		// The promotion links are stored before the screen opens, since the screen reads them from
		// userInfo.
		TestSupport.app().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("tuiguangURL", url)
				.putString("tuiguangPKG", pkg).putString("tuiguangPIC", pic).commit();
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		more.findViewById(R.id.gengduo_tuiguangmiji).performClick();
		More_tuiguangmiji tips = TestSupport.next(more, More_tuiguangmiji.class);
		Spanned text1 = (Spanned) ((TextView) tips.findViewById(R.id.more_tuiguang_text1)).getText();
		// The first ForegroundColorSpan in the first paragraph must cover exactly the reward text.
		ForegroundColorSpan red = text1.getSpans(0, text1.length(), ForegroundColorSpan.class)[0];
		assertEquals("(10万金币+35%任务分成)", text1.subSequence(text1.getSpanStart(red), text1.getSpanEnd(red)).toString());

		tips.findViewById(R.id.more_tuiguang_text31_button1).performClick();
		// The first open button starts an ACTION_VIEW intent whose data is the stored tuiguangURL.
		Intent view = shadowOf(tips).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(url, view.getDataString());
		tips.findViewById(R.id.more_tuiguang_text32_button2).performClick();
		// The copy button puts the stored tuiguangPKG on the clipboard and shows the copied toast.
		ClipboardManager cmb = (ClipboardManager) tips.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(pkg, cmb.getText().toString());
		assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());

		tips.findViewById(R.id.more_tuiguang_text33_button1).performClick();
		// The picture button passes the stored tuiguangPIC to the picture dialog as the "url"
		// extra.
		assertEquals(pic, started(tips, More_tuiguangmiji_picdialog.class).getStringExtra("url"));
		File saved = new File(Environment.getExternalStorageDirectory(), "yeyuzhuan/sharepic/code.jpg");
		tips.findViewById(R.id.more_tuiguang_text33_button2).performClick();
		// Saving downloads the picture to yeyuzhuan/sharepic/code.jpg under external storage, and
		// the toast names that path. The test polls for the toast and then checks that the file is
		// not empty.
		assertTrue(TestSupport.until(() -> ("图片保存成功\n" + saved.getParent() + "/code.jpg").equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(saved.length() > 0);
		tips.findViewById(R.id.more_tuijianmiji_qzone).performClick();
		assertEquals("more", started(tips, Qiandao_share.class).getStringExtra("which"));
		// with no links stored the open buttons open nothing (no app handles a view of an empty Uri)
		TestSupport.app().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("tuiguangURL", "")
				.putString("tuiguangPKG", "").commit();
		// With checkActivities(true), the shadow refuses starts that no activity resolves, so
		// nothing is recorded for the empty links.
		shadowOf(TestSupport.app()).checkActivities(true);
		tips.findViewById(R.id.more_tuiguang_text31_button1).performClick();
		tips.findViewById(R.id.more_tuiguang_text32_button1).performClick();
		assertEquals(null, shadowOf(tips).getNextStartedActivity());
	}

	/**
	 * Builds a row through the adapter with no recycled view and reads one TextView, so the test
	 * does not depend on which rows are laid out on screen.
	 */
	private static String cell(ListView list, int row, int id) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	/**
	 * Each call opens a new ranking screen from a fresh MoreActivity, so each call starts a new
	 * first-page load.
	 */
	private static PaiHangBang_main rankings() {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		more.findViewById(R.id.gengduo_gaoshoupaihangbang).performClick();
		return open(more, PaiHangBang_main.class);
	}

	/** Waits for the shown page's load to end, then selects the page and waits for its load to end. */
	private static boolean load(PaiHangBang_main main, int page) {
		// The page selectors are looked up by view id equal to their index, 0 to 3. The method
		// returns false only if the second wait times out.
		View spinner = main.findViewById(R.id.more_paihangbang_getloading_loadimg);
		TestSupport.until(() -> spinner.getVisibility() != View.VISIBLE, 10000);
		main.findViewById(page).performClick();
		// Lets the one second between a page click and its load pass (see the idleFor in the
		// listing test), so the next wait watches the new load and not the finished one.
		TestSupport.later(1000);
		return TestSupport.until(() -> spinner.getVisibility() != View.VISIBLE, 10000);
	}

	@Test
	public void rankingPagesTellAFailedLoadAndListAgainAfterARowWithoutAName() throws Exception {
		TestSupport.server();
		TestSupport.login("tester", "e10adc3949ba59abbe56e057f20f883e");
		// With the server stopped before the screen opens, every page's load fails, including the
		// first page's load started on open.
		StubServer.stop();
		// the first page's load starts as the screen opens, and may fail before it is handed over
		ShadowToast.reset();
		PaiHangBang_main main = rankings();
		// Each of the four pages must end its load with the nonettips toast, and the reset makes
		// sure the next check sees that page's own toast.
		for (int page = 0; page < 4; page++) {
			assertTrue(load(main, page));
			assertEquals(main.getString(R.string.nonettips), ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}

		// a reply with a nameless row leaves that page's list as it was, but not the next screen's
		TestSupport.server();
		// Blanking carol's username gives the reply a nameless row. user("") finds that record
		// again by its blank name so the name can be restored.
		TestSupport.user("carol").put("username", "");
		assertTrue(load(rankings(), 1));
		TestSupport.user("").put("username", "carol");
		PaiHangBang_main again = rankings();
		assertTrue(load(again, 1));
		// Page 1's list lives in the embedded child activity "activity01", and four rows show that
		// a new screen lists the reply again.
		ListView list = (ListView) again.getLocalActivityManager().getActivity("activity01").findViewById(R.id.more_paihangbang_lvList);
		assertTrue(TestSupport.until(() -> list.getCount() == 4, 5000));
	}

	@Test
	public void rankingPagesListTheRankedUsersAndStopTheSpinner() throws Exception {
		TestSupport.server();
		TestSupport.login("tester", "e10adc3949ba59abbe56e057f20f883e");
		final PaiHangBang_main main = rankings();
		final View spinner = main.findViewById(R.id.more_paihangbang_getloading_loadimg);
		// For each page: the third column header, tester's rank, and tester's value in that
		// ranking.
		String[] header = { "金币总数", "推广人数", "赚取金币", "积分" };
		String[] mine = { "3", "1", "1", "3" };
		String[] gain = { "25.00万", "1", "0.00万", "120" };
		for (int page = 0; page < 4; page++) {
			if (page > 0) {
				main.findViewById(page).performClick();
				// Clicking a page shows the spinner at once, and idleFor advances the main looper
				// one second of virtual time so that the page's load starts.
				assertEquals(View.VISIBLE, spinner.getVisibility());
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			}
			// Pages are embedded child activities named "activity00" to "activity03".
			final View detail = main.getLocalActivityManager().getActivity("activity0" + page).getWindow().getDecorView();
			final ListView list = (ListView) detail.findViewById(R.id.more_paihangbang_lvList);
			assertTrue(TestSupport.until(() -> spinner.getVisibility() != View.VISIBLE && list.getCount() == 4, 10000));
			assertEquals(View.VISIBLE, main.findViewById(R.id.share).getVisibility());
			assertEquals(header[page], ((TextView) detail.findViewById(R.id.more_paihangbang_lan3)).getText().toString());
			assertEquals(mine[page], ((TextView) detail.findViewById(R.id.more_paihangbang_paiming2)).getText().toString());
			// Ranks are 1-based, so a rank of "3" on page 0 means row 2 of the list.
			int row = Integer.parseInt(mine[page]) - 1;
			assertEquals("tester", cell(list, row, R.id.myselfper_three_text1));
			assertEquals(gain[page], cell(list, row, R.id.myselfper_three_text2));
		}
	}

	@Test
	public void todaysGainShowsTheCoinsAndTasksOfToday() throws Exception {
		TestSupport.server();
		TestSupport.login("tester", "e10adc3949ba59abbe56e057f20f883e");
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		// The log entry's time is formatted as now so it counts as today: one task worth 350
		// coins.
		StubServer.store().getJSONArray("users").getJSONObject(0).put("log", new JSONArray()
				.put(new JSONObject().put("name", "天天记账").put("content", "试玩").put("time", now).put("coin", 350).put("kind", "task")));
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		more.findViewById(R.id.gengduo_jinriyizhuan).performClick();
		final More_jinriyizhuan_dialog dialog = open(more, More_jinriyizhuan_dialog.class);
		// The dialog finishes once its totals arrive and starts RecommendTip with the coin total
		// and the task count.
		assertTrue(TestSupport.until(() -> dialog.isFinishing(), 10000));
		Intent tip = started(dialog, RecommendTip.class);
		assertEquals("今日已赚金币：350\n今日完成任务数：1", tip.getStringExtra("detail"));
	}

	@Test
	public void failedLoadsShowTheTipAndEndTheLoading() throws Exception {
		TestSupport.server();
		TestSupport.login("tester", "e10adc3949ba59abbe56e057f20f883e");
		// With the server down, each of the three screens below ends its load with the nonettips
		// toast. The notes screen hides its spinner, and the today dialog and the update dialog
		// finish.
		StubServer.stop();
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		String tip = more.getString(R.string.nonettips);
		more.findViewById(R.id.gengduo_xitonggonggao).performClick();
		More_xitonggonggao notes = open(more, More_xitonggonggao.class);
		View spinner = notes.findViewById(R.id.more_xitonggonggao_getloading_loadimg);
		assertTrue(TestSupport.until(() -> spinner.getVisibility() != View.VISIBLE, 10000));
		assertEquals(tip, ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		more.findViewById(R.id.gengduo_jinriyizhuan).performClick();
		More_jinriyizhuan_dialog today = open(more, More_jinriyizhuan_dialog.class);
		assertTrue(TestSupport.until(() -> today.isFinishing(), 10000));
		assertEquals(tip, ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		More_update_dialog update = Robolectric.buildActivity(More_update_dialog.class).setup().windowFocusChanged(true).get();
		assertTrue(TestSupport.until(() -> update.isFinishing(), 10000));
		assertEquals(tip, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingAForcedUpdateQuitsTheAppAsTheBackKeyDoes() throws Exception {
		TestSupport.server();
		// The server reports version 2.0.0, above the 1.0.0 the about screen shows, with force set
		// to "1", so the dialog treats the update as forced.
		StubServer.store().getJSONObject("version").put("name", "2.0.0").put("force", "1");
		More_update_dialog update = Robolectric.buildActivity(More_update_dialog.class).setup().windowFocusChanged(true).get();
		TextView leave = (TextView) update.findViewById(1);// the cancel button, renumbered by the dialog
		// The button's text turns to 离开 once the version reply arrives. Clicking it must kill the
		// process, which ShadowProcess records.
		assertTrue(TestSupport.until(() -> leave.getVisibility() == View.VISIBLE && "离开".equals(leave.getText().toString()), 10000));
		leave.performClick();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
