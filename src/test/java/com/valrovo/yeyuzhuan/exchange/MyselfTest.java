/*
 * Covers the Myself tab's figures and the four record pages that Myself_main hosts, run under
 * Robolectric against the stub server. Tests open the tab and tap a tile with open, which keeps
 * the controller in main so tearDown can destroy the pages and their static paging state. They
 * then select a page and wait for its list with page and list. Helpers read private fields and
 * queued handler messages, so some tests can stop between a page's load and its reply: the reply
 * is held back while the screen closes or while the list is checked. ended and queued poll in real
 * time without running the main looper, so background threads make progress on their own.
 */
package com.valrovo.yeyuzhuan.exchange;

import static com.valrovo.yeyuzhuan.TestSupport.text;
import static com.valrovo.yeyuzhuan.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.valrovo.yeyuzhuan.MyselfActivity;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.TestSupport;
import com.valrovo.yeyuzhuan.myself.Myself_invitenote;
import com.valrovo.yeyuzhuan.myself.Myself_main;
import com.valrovo.yeyuzhuan.myself.Myself_tasknote;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MyselfTest {
	/**
	 * Set by open and cleared by closeMain; tearDown destroys whatever is still open.
	 */
	private ActivityController<Myself_main> main;

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
		TestSupport.grantPermissions();
	}

	// The pages keep their paging state in statics until they are destroyed.
	@After
	public void tearDown() {
		// Tests that never open a page leave this null.
		if (main != null) {
			main.pause().stop().destroy();
		}
	}

	static MyselfActivity tab() {
		// setup takes the tab through create, start, resume and visible in one call.
		return Robolectric.buildActivity(MyselfActivity.class).setup().get();
	}

	/** Taps a tile of the Myself tab (ids 0..3) and starts Myself_main as the host would. */
	Myself_main open(MyselfActivity tab, int tile) {
		tab.findViewById(tile).performClick();
		// The tab only starts an intent; the test builds Myself_main from it.
		Intent i = shadowOf(tab).getNextStartedActivity();
		assertEquals(tile, i.getExtras().getInt("number"));
		// The controller is kept so the pages can be destroyed later.
		main = Robolectric.buildActivity(Myself_main.class, i).setup();
		return main.get();
	}

	/** Lets the selected page's delayed load start; the page's activity. */
	static Activity page(Myself_main m, int page) {
		// One second of looper time lets the delayed load start. Page activities are registered as
		// activity0 followed by the index, so page 2 is activity02.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return m.getLocalActivityManager().getActivity("activity0" + page);
	}

	static ListView list(Activity page, int id, int rows) {
		final ListView l = (ListView) page.findViewById(id);
		// Waits for the exact count, which includes the footer when a page is not the last.
		assertTrue(until(() -> l.getAdapter().getCount() == rows, 10000));
		return l;
	}

	static String row(ListView l, int pos, int... ids) {
		View v = l.getAdapter().getView(pos, null, l);
		String s = "";
		for (int id : ids) {
			// Each text is followed by |, so a title and a text give, for example, 用户帐号|tester|,
			// and a single empty text gives just |.
			s += text(v, id) + "|";
		}
		return s;
	}

	@Test
	public void myselfTabShowsTheFiguresAndOpensTheFourPages() {
		TestSupport.login("tester", "e10adc3949ba59abbe56e057f20f883e");
		final MyselfActivity a = tab();
		assertTrue(until(() -> text(a, R.id.myself_main_textgongzhuan).equals("25.00万"), 10000));
		// The four figures are joined with spaces so one assertion checks them all.
		assertEquals("2 5 0.00万 25.00万", text(a, R.id.myself_main_textdengji) + " " + text(a, R.id.myself_main_textqiandao)
				+ " " + text(a, R.id.myself_main_textyidui) + " " + text(a, R.id.myself_main_textkedui));
		assertEquals(View.VISIBLE, a.findViewById(R.id.share).getVisibility());
		for (int tile = 0; tile < 4; tile++) {
			// The tiles have the view ids 0 to 3, and each starts Myself_main with its own number.
			a.findViewById(tile).performClick();
			Intent i = shadowOf(a).getNextStartedActivity();
			assertEquals(Myself_main.class.getName(), i.getComponent().getClassName());
			assertEquals(tile, i.getExtras().getInt("number"));
		}
	}

	/** Waits up to ms, without running the main looper, for every thread running code of cls to end; whether they did. */
	static boolean ended(String cls, long ms) throws InterruptedException {
		// Polls until the deadline; the time is checked again after each sleep.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			Thread.sleep(100);// a thread just started shows its code a moment later
			// A thread counts as running the class while any frame of its stack has a class name
			// starting with cls.
			if (Thread.getAllStackTraces().values().stream()
					.noneMatch(st -> Arrays.stream(st).anyMatch(e -> e.getClassName().startsWith(cls)))) {
				return true;
			}
		}
		return false;
	}

	// mend: the figures' thread requested again and again until the main thread took the reply
	@Test
	public void theFiguresAreRequestedOncePerVisit() throws Exception {
		TestSupport.login("tester", "e10adc3949ba59abbe56e057f20f883e");
		// Built without setup's visible step; idling the looper below starts the request.
		final MyselfActivity a = Robolectric.buildActivity(MyselfActivity.class).create().start().resume().get();
		shadowOf(Looper.getMainLooper()).idle();// the request starts
		// ended does not run the main looper, so the reply stays undelivered. A thread that kept
		// requesting until its reply was taken would still be running after 5 s.
		assertTrue(ended(MyselfActivity.class.getName() + "$", 5000));
		assertTrue(until(() -> text(a, R.id.myself_main_textgongzhuan).equals("25.00万"), 10000));
	}

	@Test
	public void myselfTabShowsNothingForAUserTheServerDoesNotKnow() throws Exception {
		TestSupport.login("nobody", "e10adc3949ba59abbe56e057f20f883e");
		final MyselfActivity a = tab();
		// needload is private; reading it by reflection lets the test wait until the load gives
		// up.
		final java.lang.reflect.Field loop = MyselfActivity.class.getDeclaredField("needload");
		loop.setAccessible(true);
		assertTrue(until(() -> !loop.getBoolean(a), 10000));
		// For an unknown user nothing is written, the spinner is hidden, the share icon is shown
		// again and the no-network tip appears.
		assertEquals("", text(a, R.id.myself_main_textgongzhuan));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.myself_getloading_loadimg).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.share).getVisibility());
		assertEquals(a.getString(R.string.nonettips), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void userInfoAndInvitationPages() {
		TestSupport.login("tester", "e10adc3949ba59abbe56e057f20f883e");
		Myself_main m = open(tab(), 0);
		final Activity p = page(m, 0);
		// Waits for one figure, then checks the others that arrive in the same reply.
		assertTrue(until(() -> text(p, R.id.myself_userinfo_kedui).equals("25.00万"), 10000));
		assertEquals("25.00万 25.00万 0.00万", text(p, R.id.myself_userinfo_gongzhuan1) + " "
				+ text(p, R.id.myself_userinfo_gongzhuan2) + " " + text(p, R.id.myself_userinfo_yidui));
		ListView info = list(p, R.id.myself_detaillist_wodeziliao, 10);
		// Position 6 of the 10 rows is the account row; position 4 is the share shown in 万.
		assertEquals("用户帐号|tester|", row(info, 6, R.id.myselfper_jilu_title, R.id.myselfper_jilu_text));
		assertEquals("已获分成|91.50万|", row(info, 4, R.id.myselfper_jilu_title, R.id.myselfper_jilu_text));
		assertEquals(View.VISIBLE, m.findViewById(R.id.share).getVisibility());
		// Inside Myself_main, view id 3 switches to the invitation page.
		m.findViewById(3).performClick();
		final Activity i = page(m, 3);
		// All of tester's invitation figures are 1: one invitee, alice.
		assertTrue(until(() -> text(i, R.id.myself_invitenote_text1).equals("1"), 10000));
		assertEquals("1 1", text(i, R.id.myself_invitenote_text2) + " " + text(i, R.id.myself_invitenote_text3));
		assertEquals("alice|2014-03-05 09:30:00|91.50万|", row(list(i, R.id.myself_detaillist_yaoqingjilu, 1), 0,
				R.id.myselfper_three_title, R.id.myselfper_three_text1, R.id.myselfper_three_text2));
	}

	@Test
	public void taskAndExchangeRecordsArePaged() throws Exception {
		TestSupport.login("tester", "e10adc3949ba59abbe56e057f20f883e");
		JSONObject tester = StubServer.store().getJSONArray("users").getJSONObject(0);
		JSONArray log = new JSONArray(), all = StubServer.store().getJSONArray("exchanges");
		for (int i = 0; i < 25; i++) {
			// i / 10 gives days 1 to 3 and 10 + i gives the minutes, so i = 0 is 2014-05-01
			// 10:10:00 and i = 24, the newest, is 2014-05-03 10:34:00.
			String time = "2014-05-0" + (1 + i / 10) + " 10:" + (10 + i) + ":00";
			log.put(new JSONObject().put("name", "任务" + i).put("content", "试玩").put("time", time).put("coin", 500)
					.put("kind", "task"));
			all.put(new JSONObject().put("username", "tester").put("type", "财付通充值").put("money", 1).put("coin", 100000)
					.put("account", "800001").put("time", time).put("status", "已完成"));
		}
		// The new log replaces whatever log tester's stored user had.
		tester.put("log", log);
		Myself_main m = open(tab(), 1);
		// 21 rows: 20 entries plus the load-more footer.
		ListView tasks = list(page(m, 1), R.id.myself_detaillist_renwujilu, 21);
		assertEquals("任务24|试玩|2014-05-03 10:34:00|0.05万|", row(tasks, 0, R.id.myselfper_three_title,
				R.id.myselfper_three_text1, R.id.myselfper_three_text2, R.id.myselfper_three_text3));
		// the footer loads page 2, and goes when it is the last
		tasks.getAdapter().getView(20, null, tasks).findViewById(R.id.list_loadmore_layout).performClick();
		// 20 + 5 = 25 rows, and the footer is gone because page 2 is the last.
		assertTrue(until(() -> tasks.getAdapter().getCount() == 25, 10000));
		assertEquals("任务0|", row(tasks, 24, R.id.myselfper_three_title));
		// View id 2 switches to the exchange record, which pages tester's 25 exchanges in the same
		// way.
		m.findViewById(2).performClick();
		ListView notes = list(page(m, 2), R.id.myself_detaillist_duihuanjilu, 21);
		assertEquals("财付通充值|1元|2014-05-03 10:34:00|已完成|", row(notes, 0, R.id.myselfper_three_title,
				R.id.myselfper_three_text1, R.id.myselfper_three_text2, R.id.myselfper_three_text3));
		notes.getAdapter().getView(20, null, notes).findViewById(R.id.list_loadmore_layout).performClick();
		assertTrue(until(() -> notes.getAdapter().getCount() == 25, 10000));
	}

	@Test
	public void aUserWithoutTasksSeesAnEmptyTaskRecord() {
		TestSupport.login("bob", "2acba7f51acfd4fd5102ad090fc612ee");
		Myself_main m = open(tab(), 1);
		// Even with no tasks the list has one row, and that row's title is empty.
		ListView tasks = list(page(m, 1), R.id.myself_detaillist_renwujilu, 1);
		// The share icon coming back marks the load as done.
		assertTrue(until(() -> m.findViewById(R.id.share).getVisibility() == View.VISIBLE, 10000));
		assertEquals("|", row(tasks, 0, R.id.myselfper_three_title));
	}

	/** Runs the main looper's tasks one at a time until the page's load (message 0) has run; the page's handler. */
	static Handler loadStarted(Class<?> page) throws Exception {
		// handler is a static field of the page class, so it is read with a null target.
		java.lang.reflect.Field f = page.getDeclaredField("handler");
		f.setAccessible(true);
		Handler h = (Handler) f.get(null);
		// Message 0 is the queued load. Running one task at a time stops the loop right after it,
		// before any reply message is handled.
		while (h.hasMessages(0)) {
			shadowOf(Looper.getMainLooper()).runToNextTask();
		}
		return h;
	}

	/** Waits, without running the main looper, until one of these messages is queued on the handler. */
	static void queued(Handler h, int... what) throws Exception {
		// Checks every 20 ms for up to 10 s. The reply is queued by a background thread, so this
		// wait does not need the looper.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			for (int w : what) {
				if (h.hasMessages(w)) {
					return;
				}
			}
		}
		// Fails the test when none of the wanted messages appeared.
		throw new AssertionError("no reply queued");
	}

	/** Waits until the page's load stopped the shared spinner (and showed the share icon). */
	static void loaded(Myself_main m) {
		// The share icon is the only sign of the load ending that this checks.
		assertTrue(until(() -> m.findViewById(R.id.share).getVisibility() == View.VISIBLE, 10000));
	}

	void closeMain() {
		// Clearing main keeps tearDown from destroying the controller a second time.
		main.pause().stop().destroy();
		main = null;
	}

	@Test
	public void aFailedLoadShowsTheTipAndStopsTheSpinnerOnEachPage() {
		TestSupport.login("tester", "e10adc3949ba59abbe56e057f20f883e");
		final MyselfActivity tab = tab();
		// The tab's own figures load while the server is up, so only the pages meet the stopped
		// server.
		assertTrue(until(() -> text(tab, R.id.myself_main_textgongzhuan).equals("25.00万"), 10000));
		StubServer.stop();
		try {
			// the spinner's frames run the clock past the first page's delayed load as the screen opens: its tip may come then
			ShadowToast.reset();
			Myself_main m = open(tab, 0);
			// Opens each of the four pages in turn, and each must show the tip exactly once.
			for (int p = 0; p < 4; p++) {
				m.findViewById(p).performClick();
				page(m, p);
				// the tip itself is awaited: a reply a last test left may stop the shared spinner first
				assertTrue(until(() -> m.getString(R.string.nonettips).equals(ShadowToast.getTextOfLatestToast()), 10000));
				loaded(m);
				// Exactly one toast: a second one would mean the failure was reported twice.
				assertEquals(1, ShadowToast.shownToastCount());
				ShadowToast.reset();
			}
		} finally {
			// Restarted even when an assertion above fails.
			StubServer.start();
		}
	}

	@Test
	public void leavingTheTaskRecordBeforeItsReplyIsShown() throws Exception {
		// A single task entry is set before login, so the task page has something to reply with.
		TestSupport.user("tester").put("log", new JSONArray().put(new JSONObject().put("name", "任务").put("content", "试玩")
				.put("time", "2014-05-01 10:00:00").put("coin", 500).put("kind", "task")));
		TestSupport.login("tester", "e10adc3949ba59abbe56e057f20f883e");
		open(tab(), 1);
		// Runs the load, then waits until its reply, message 1, is queued but not yet handled.
		queued(loadStarted(Myself_tasknote.class), 1);
		// The screen is destroyed while the reply is still waiting.
		closeMain();
		// The only check is that delivering the reply after destroy does not throw.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void exchangeRecordsAfterOneWithoutAName() throws Exception {
		// Added with an empty type string and the status 处理中.
		StubServer.store().getJSONArray("exchanges").put(new JSONObject().put("username", "carol").put("type", "")
				.put("money", 1).put("coin", 100000).put("account", "800004").put("time", "2014-05-04 10:00:00")
				.put("status", "处理中"));
		TestSupport.login("carol", "35d9b8a73dad4919a46dfed32701f481");
		// carol's record is opened, loaded and closed before alice's is opened in the same test.
		Myself_main m = open(tab(), 2);
		page(m, 2);
		loaded(m);// carol's newest record has no name
		closeMain();
		TestSupport.login("alice", "7abdccbea8473767e91378e37850d296");
		final ListView notes = (ListView) page(open(tab(), 2), 2).findViewById(R.id.myself_detaillist_duihuanjilu);
		// alice has two exchanges; the newest is 50元 via 财付通.
		assertTrue(until(() -> notes.getCount() == 2, 10000));
		assertEquals("财付通充值|50元|", row(notes, 0, R.id.myselfper_three_title, R.id.myselfper_three_text1));
	}

	/** tester with 25 invitees: the first 20 on the invitation page, with the load-more footer; loaded. */
	ListView invitations() throws Exception {
		// 24 guests whose parent is tester, plus the invitee alice the store already has, make 25.
		for (int i = 0; i < 24; i++) {
			StubServer.store().getJSONArray("users").put(new JSONObject().put("username", "guest" + i).put("parent", "tester")
					.put("regtime", "2014-05-01 10:00:00").put("coins", 0));
		}
		TestSupport.login("tester", "e10adc3949ba59abbe56e057f20f883e");
		// 20 rows plus the footer.
		return list(page(open(tab(), 3), 3), R.id.myself_detaillist_yaoqingjilu, 21);
	}

	@Test
	public void invitationPagesAfterAnEmptyOne() throws Exception {
		TestSupport.login("carol", "35d9b8a73dad4919a46dfed32701f481");
		Myself_main m = open(tab(), 3);
		page(m, 3);
		loaded(m);// carol has invited nobody
		closeMain();
		final ListView l = invitations();
		// Clicking the footer loads page 2.
		l.getAdapter().getView(20, null, l).findViewById(R.id.list_loadmore_layout).performClick();
		// Stops while the reply, message 1 or 3, is queued.
		queued(loadStarted(Myself_invitenote.class), 1, 3);
		// the list's rows change only when it is told, on its own thread
		assertEquals(l.getCount(), l.getAdapter().getCount());
		// the second page is the last: the footer goes
		assertTrue(until(() -> l.getAdapter().getCount() == 25, 10000));
	}

	@Test
	public void aFailedSecondInvitationPageAddsNothing() throws Exception {
		final ListView l = invitations();
		// The request for the second page meets a stopped server.
		StubServer.stop();
		try {
			l.getAdapter().getView(20, null, l).findViewById(R.id.list_loadmore_layout).performClick();
			// showedToast checks every toast shown so far, not only the latest one.
			assertTrue(until(() -> ShadowToast.showedToast(l.getContext().getString(R.string.nonettips)), 10000));
			// the first page's rows are not added again
			assertFalse(until(() -> l.getAdapter().getCount() > 20, 2000));
		} finally {
			// Restarted even when an assertion above fails.
			StubServer.start();
		}
	}
}
