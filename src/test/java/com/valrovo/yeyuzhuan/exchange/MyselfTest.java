package com.valrovo.yeyuzhuan.exchange;

import static com.valrovo.yeyuzhuan.TestSupport.text;
import static com.valrovo.yeyuzhuan.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.valrovo.yeyuzhuan.MyselfActivity;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.TestSupport;
import com.valrovo.yeyuzhuan.myself.Myself_main;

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

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MyselfTest {
	private ActivityController<Myself_main> main;

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
		TestSupport.grantPermissions();
	}

	// The pages keep their paging state in statics until they are destroyed.
	@After
	public void tearDown() {
		if (main != null) {
			main.pause().stop().destroy();
		}
	}

	static MyselfActivity tab() {
		return Robolectric.buildActivity(MyselfActivity.class).setup().get();
	}

	/** Taps a tile of the Myself tab (ids 0..3) and starts Myself_main as the host would. */
	Myself_main open(MyselfActivity tab, int tile) {
		tab.findViewById(tile).performClick();
		Intent i = shadowOf(tab).getNextStartedActivity();
		assertEquals(tile, i.getExtras().getInt("number"));
		main = Robolectric.buildActivity(Myself_main.class, i).setup();
		return main.get();
	}

	/** Lets the selected page's delayed load start; the page's activity. */
	static Activity page(Myself_main m, int page) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return m.getLocalActivityManager().getActivity("activity0" + page);
	}

	static ListView list(Activity page, int id, int rows) {
		final ListView l = (ListView) page.findViewById(id);
		assertTrue(until(() -> l.getAdapter().getCount() == rows, 10000));
		return l;
	}

	static String row(ListView l, int pos, int... ids) {
		View v = l.getAdapter().getView(pos, null, l);
		String s = "";
		for (int id : ids) {
			s += text(v, id) + "|";
		}
		return s;
	}

	@Test
	public void myselfTabShowsTheFiguresAndOpensTheFourPages() {
		TestSupport.login("tester", "e10adc3949ba59abbe56e057f20f883e");
		final MyselfActivity a = tab();
		assertTrue(until(() -> text(a, R.id.myself_main_textgongzhuan).equals("25.00万"), 10000));
		assertEquals("2 5 0.00万 25.00万", text(a, R.id.myself_main_textdengji) + " " + text(a, R.id.myself_main_textqiandao)
				+ " " + text(a, R.id.myself_main_textyidui) + " " + text(a, R.id.myself_main_textkedui));
		assertEquals(View.VISIBLE, a.findViewById(R.id.share).getVisibility());
		for (int tile = 0; tile < 4; tile++) {
			a.findViewById(tile).performClick();
			Intent i = shadowOf(a).getNextStartedActivity();
			assertEquals(Myself_main.class.getName(), i.getComponent().getClassName());
			assertEquals(tile, i.getExtras().getInt("number"));
		}
	}

	/** Waits up to ms, without running the main looper, for every thread running code of cls to end; whether they did. */
	static boolean ended(String cls, long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			Thread.sleep(100);// a thread just started shows its code a moment later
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
		final MyselfActivity a = Robolectric.buildActivity(MyselfActivity.class).create().start().resume().get();
		shadowOf(Looper.getMainLooper()).idle();// the request starts
		assertTrue(ended(MyselfActivity.class.getName() + "$", 5000));
		assertTrue(until(() -> text(a, R.id.myself_main_textgongzhuan).equals("25.00万"), 10000));
	}

	@Test
	public void myselfTabShowsNothingForAUserTheServerDoesNotKnow() throws Exception {
		TestSupport.login("nobody", "e10adc3949ba59abbe56e057f20f883e");
		final MyselfActivity a = tab();
		final java.lang.reflect.Field loop = MyselfActivity.class.getDeclaredField("Threadclose");
		loop.setAccessible(true);
		assertTrue(until(() -> !loop.getBoolean(a), 10000));
		assertEquals("", text(a, R.id.myself_main_textgongzhuan));
		assertEquals(View.VISIBLE, a.findViewById(R.id.myself_getloading_loadimg).getVisibility());
	}

	@Test
	public void userInfoAndInvitationPages() {
		TestSupport.login("tester", "e10adc3949ba59abbe56e057f20f883e");
		Myself_main m = open(tab(), 0);
		final Activity p = page(m, 0);
		assertTrue(until(() -> text(p, R.id.myself_userinfo_kedui).equals("25.00万"), 10000));
		assertEquals("25.00万 25.00万 0.00万", text(p, R.id.myself_userinfo_gongzhuan1) + " "
				+ text(p, R.id.myself_userinfo_gongzhuan2) + " " + text(p, R.id.myself_userinfo_yidui));
		ListView info = list(p, R.id.myself_detaillist_wodeziliao, 10);
		assertEquals("用户帐号|tester|", row(info, 6, R.id.myselfper_jilu_title, R.id.myselfper_jilu_text));
		assertEquals("已获分成|91.50万|", row(info, 4, R.id.myselfper_jilu_title, R.id.myselfper_jilu_text));
		assertEquals(View.VISIBLE, m.findViewById(R.id.share).getVisibility());
		m.findViewById(3).performClick();
		final Activity i = page(m, 3);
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
			String time = "2014-05-0" + (1 + i / 10) + " 10:" + (10 + i) + ":00";
			log.put(new JSONObject().put("name", "任务" + i).put("content", "试玩").put("time", time).put("coin", 500)
					.put("kind", "task"));
			all.put(new JSONObject().put("username", "tester").put("type", "财付通充值").put("money", 1).put("coin", 100000)
					.put("account", "800001").put("time", time).put("status", "已完成"));
		}
		tester.put("log", log);
		Myself_main m = open(tab(), 1);
		ListView tasks = list(page(m, 1), R.id.myself_detaillist_renwujilu, 21);
		assertEquals("任务24|试玩|2014-05-03 10:34:00|0.05万|", row(tasks, 0, R.id.myselfper_three_title,
				R.id.myselfper_three_text1, R.id.myselfper_three_text2, R.id.myselfper_three_text3));
		// the footer loads page 2, and goes when it is the last
		tasks.getAdapter().getView(20, null, tasks).findViewById(R.id.list_loadmore_layout).performClick();
		assertTrue(until(() -> tasks.getAdapter().getCount() == 25, 10000));
		assertEquals("任务0|", row(tasks, 24, R.id.myselfper_three_title));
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
		ListView tasks = list(page(m, 1), R.id.myself_detaillist_renwujilu, 1);
		assertTrue(until(() -> m.findViewById(R.id.share).getVisibility() == View.VISIBLE, 10000));
		assertEquals("|", row(tasks, 0, R.id.myselfper_three_title));
	}
}
