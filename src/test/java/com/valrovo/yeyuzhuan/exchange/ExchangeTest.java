/*
 * Drives the exchange tab and its purchase flow under Robolectric against the stub server, whose
 * JSON store each test seeds before acting or reads afterwards to check what the app sent. Each
 * test logs a user in, builds ExchangeActivity or a later screen, and then polls with until,
 * because replies arrive on background threads. The helpers detail and account walk from the tab
 * to an amount's detail screen and fill in the account, and tap sends real touch events. Several
 * tests stop the stub server to check the no-network toast, and some count the stored exchanges to
 * prove a submit happened once or not at all.
 */
package com.valrovo.yeyuzhuan.exchange;

import static com.valrovo.yeyuzhuan.TestSupport.next;
import static com.valrovo.yeyuzhuan.TestSupport.text;
import static com.valrovo.yeyuzhuan.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valrovo.yeyuzhuan.ExchangeActivity;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.TestSupport;
import com.valrovo.yeyuzhuan.dialog.RecommendTip;
import com.valrovo.yeyuzhuan.myself.Myself_main;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so every test starts with the server this helper sets up and with
		// permissions granted before any activity is built.
		TestSupport.server();
		TestSupport.grantPermissions();
	}

	@Test
	public void exchangeTabShowsBalanceAndPagedRecentExchanges() throws Exception {
		// The balance of this stored user, read back below as 250000 coins, shows on screen as
		// 25.00万.
		TestSupport.login("tester", "e10adc3949ba59abbe56e057f20f883e");
		JSONArray all = StubServer.store().getJSONArray("exchanges");
		// Adds 22 completed exchanges with minutes 10 to 31. With the 3 exchanges the store
		// already holds (the count of 3 in a later test), the recent list totals 25 rows: a first
		// page of 20 and a second of 5.
		for (int i = 0; i < 22; i++) {
			all.put(new JSONObject().put("username", "bob").put("type", "支付宝充值").put("money", 1).put("coin", 100000)
					.put("account", "b").put("time", "2014-05-04 10:" + (10 + i) + ":00").put("status", "已完成"));
		}
		// Window focus is given as well as setup, as in every test here that waits for the
		// balance.
		final ExchangeActivity a = Robolectric.buildActivity(ExchangeActivity.class).setup().windowFocusChanged(true).get();
		assertTrue(until(() -> text(a, R.id.exchange_top2).equals("25.00万"), 10000));
		final ListView list = (ListView) a.findViewById(R.id.exchange_currentnote);
		// Waits for the first page only: exactly 20 rows, though 25 are stored.
		assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 20, 10000));
		// the newest first
		View row = list.getAdapter().getView(0, null, list);
		// The detail is built from the username and the type without its 充值 suffix: bob with 支付宝充值
		// gives bob兑换了支付宝.
		assertEquals("bob兑换了支付宝", ((TextView) row.findViewById(R.id.exchange_currentnote_detail)).getText().toString());
		// i = 21 is the newest added entry, at 10:31. The year is dropped from 2014-05-04
		// 10:31:00.
		assertEquals("05-04 10:31:00", ((TextView) row.findViewById(R.id.exchange_currentnote_time)).getText().toString());
		// scrolling to the fifth last row loads page 2
		for (int i = 0; i < 20 && list.getAdapter().getCount() == 20; i++) {
			// Selects rows one by one, waiting at most 300 ms after each, and stops as soon as the
			// count leaves 20. The loop's own waits are not asserted; the wait below is.
			list.setSelection(i);
			until(() -> list.getAdapter().getCount() > 20, 300);
		}
		// 20 + 5 = 25 rows once page 2 is appended.
		assertTrue(until(() -> list.getAdapter().getCount() == 25, 10000));
		row = list.getAdapter().getView(24, null, list);
		// The last row is one of the store's own entries, not one of the 22 added here: alice,
		// whose money shows as 30元.
		assertEquals("alice兑换了支付宝", ((TextView) row.findViewById(R.id.exchange_currentnote_detail)).getText().toString());
		assertEquals("30元", ((TextView) row.findViewById(R.id.exchange_currentnote_gain)).getText().toString());
		// Loading and scrolling started nothing, so the next intent read can only come from the
		// click.
		assertNull(shadowOf(a).getNextStartedActivity());
		// 兑换记录 opens the exchange page of Myself_main
		a.findViewById(R.id.exchange_top3).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Myself_main.class.getName(), i.getComponent().getClassName());
		// Number 2 is the same extra that MyselfTest's tile 2 sends to Myself_main.
		assertEquals(2, i.getExtras().getInt("number"));
	}

	// mend: coming back to the tab loaded page 1 again on top of the rows it had
	@Test
	public void comingBackToTheTabShowsTheRecentExchangesOnce() throws Exception {
		TestSupport.login("tester", "e10adc3949ba59abbe56e057f20f883e");
		// The controller is kept so the activity can be paused and resumed later.
		ActivityController<ExchangeActivity> c = Robolectric.buildActivity(ExchangeActivity.class).setup();
		final ListView list = (ListView) c.get().findViewById(R.id.exchange_currentnote);
		// Three rows: the store's own exchanges, before any are added.
		assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3, 10000));
		// Added after the first load, so a reload must show 4 rows. The old rows plus a full
		// reload would give 3 + 4 = 7.
		StubServer.store().getJSONArray("exchanges").put(new JSONObject().put("username", "bob").put("type", "支付宝充值")
				.put("money", 1).put("time", "2014-05-04 10:00:00"));
		// Pausing and then resuming is how the test leaves the tab and returns.
		c.pause().resume();
		assertTrue(until(() -> list.getAdapter().getCount() == 4, 10000));
		View row = list.getAdapter().getView(0, null, list);
		// The added entry is listed first.
		assertEquals("bob兑换了支付宝", ((TextView) row.findViewById(R.id.exchange_currentnote_detail)).getText().toString());
	}

	// mend: the balance's thread requested again and again until the main thread took the reply
	@Test
	public void theBalanceIsRequestedOncePerFocus() throws Exception {
		TestSupport.login("tester", "e10adc3949ba59abbe56e057f20f883e");
		final ExchangeActivity a = Robolectric.buildActivity(ExchangeActivity.class).setup().windowFocusChanged(true).get();
		// The prefix ending in $ matches the activity's inner and anonymous classes. This waits,
		// without running the main looper, for every thread running their code to end, so a thread
		// waiting on the main thread for its reply would still be alive after 5 s.
		assertTrue(MyselfTest.ended(ExchangeActivity.class.getName() + "$", 5000));
		// Only after those threads are gone is the reply expected on screen.
		assertTrue(until(() -> text(a, R.id.exchange_top2).equals("25.00万"), 10000));
	}

	// mend: a balance that could not be loaded looked up the no-network tip and dropped it
	@Test
	public void anUnreachableServerIsTold() {
		TestSupport.login("tester", "e10adc3949ba59abbe56e057f20f883e");
		// The server is stopped before the activity is built, so the very first balance request
		// fails.
		StubServer.stop();
		final ExchangeActivity a = Robolectric.buildActivity(ExchangeActivity.class).setup().windowFocusChanged(true).get();
		// The nonettips string is the toast expected whenever the server cannot be reached.
		assertTrue(until(() -> a.getString(R.string.nonettips).equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	/** Exchange tab → 财付通 or 支付宝 → the row-th amount: the detail screen. */
	static ItemDetailActivity detail(boolean alipay, int row, String title) {
		// Each call builds a new tab activity, so every test that needs a detail screen gets one
		// of its own.
		ExchangeActivity tab = Robolectric.buildActivity(ExchangeActivity.class).setup().windowFocusChanged(true).get();
		tab.findViewById(alipay ? R.id.exchange_zhifubao : R.id.exchange_caifutong).performClick();
		ItemChooseActivity choose = next(tab, ItemChooseActivity.class);
		// The title on the choosing screen tells which payment kind was opened.
		assertEquals(title, text(choose, R.id.exchange_choose_topname));
		ListView list = (ListView) choose.findViewById(R.id.exchange_choose_detail_listview);
		// Rows are laid out later, so this waits up to 2 s for the row to exist. The wait's result
		// is not checked.
		until(() -> list.getChildCount() > row, 2000);
		list.getChildAt(row).performClick();
		return next(choose, ItemDetailActivity.class);
	}

	// mend: back recycled the rows' pictures and dropped their texts while the list was still on screen
	@Test
	public void theAmountsStayDrawableWhileTheListCloses() {
		// Started directly, without the tab, with the extra choose set to 5.
		ItemChooseActivity choose = TestSupport.start(ItemChooseActivity.class,
				new Intent(TestSupport.app(), ItemChooseActivity.class).putExtra("choose", 5));
		// The back button finishes the screen, but its views can still be reached for a redraw.
		choose.findViewById(R.id.exchange_choose_topbackbtn).performClick();
		assertTrue(choose.isFinishing());
		ListView list = (ListView) choose.findViewById(R.id.exchange_choose_detail_listview);
		View row = list.getAdapter().getView(0, null, list);// a redraw while it closes
		assertEquals("支付宝充值1元(10万金币)", text(row, R.id.exchange_choose_itemdata));
	}

	/**
	 * Fills both account fields, which must be non-empty and equal, then submits. The rejection of
	 * bad input is checked in anEmptyOrMismatchedAccountIsNotSubmitted.
	 */
	static void account(Activity a, String one, String two) {
		((EditText) a.findViewById(R.id.exchange_detail_nextinput1)).setText(one);
		((EditText) a.findViewById(R.id.exchange_detail_nextinput2)).setText(two);
		a.findViewById(R.id.exchange_detail_nextsubmit).performClick();
	}

	@Test
	public void exchangingCoinsForATopUp() throws Exception {
		TestSupport.login("tester", "e10adc3949ba59abbe56e057f20f883e");
		// The first 财付通 amount is 1 元, which costs 100000 coins, as the balance check below shows.
		ItemDetailActivity d = detail(false, 0, "财付通充值");
		assertEquals("财付通充值1元", text(d, R.id.exchange_detail_toptitle));
		account(d, "800001", "800001");
		// The submit screen echoes the account so it can be confirmed.
		final SubmitActivity s = next(d, SubmitActivity.class);
		assertEquals("800001", text(s, R.id.exchange_submittips_number));
		s.findViewById(R.id.exchange_submittips_ok).performClick();
		// The reply arrives on another thread. The submit screen starting its next activity shows
		// that the reply was handled.
		assertTrue(until(() -> shadowOf(s).peekNextStartedActivity() != null, 10000));
		assertTrue(s.isFinishing());
		GainOneDialog g = next(s, GainOneDialog.class);
		// The dialog text carries an order number, EX1004 here, that the stub server returns.
		assertTrue(text(g, R.id.exchange_gainonetips_text).contains("EX1004"));
		JSONObject user = StubServer.store().getJSONArray("users").getJSONObject(0);
		// 250000 − 100000 = 150000: the 1 元 top-up cost 100000 coins.
		assertEquals(150000, user.getLong("coins"));
		JSONArray all = StubServer.store().getJSONArray("exchanges");
		// The new exchange is appended last, with the submitted user, type, money and account.
		JSONObject e = all.getJSONObject(all.length() - 1);
		assertEquals("tester 财付通充值 1 800001", e.getString("username") + " " + e.getString("type") + " "
				+ e.getInt("money") + " " + e.getString("account"));
		// 取消 closes the detail screen with the dialog
		g.findViewById(R.id.exchange_gainonetips_cancle).performClick();
		// One cancel finishes both the dialog and the detail screen behind it.
		assertTrue(g.isFinishing() && d.isFinishing());
	}

	/** A finger's tap: a disabled button takes it without a click. */
	static void tap(View v) {
		// Touch events are used instead of performClick, so a disabled button's own rule applies:
		// it consumes the touch without clicking.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		// On ACTION_UP the view posts its click to the main looper, so idling the looper runs that
		// click.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// mend: a second tap on OK before the reply submitted the exchange again; a failed submit showed nothing
	@Test
	public void okSubmitsOnceAndAgainAfterAFailure() throws Exception {
		TestSupport.login("tester", "e10adc3949ba59abbe56e057f20f883e");
		// as ItemDetailActivity starts it for 财付通充值1元
		final SubmitActivity s = TestSupport.start(SubmitActivity.class, new Intent(TestSupport.app(), SubmitActivity.class)
				.putExtra("type", "财付通充值").putExtra("momey", 1).putExtra("coin", 100000).putExtra("account", "800001"));
		View ok = s.findViewById(R.id.exchange_submittips_ok);
		// The first tap must fail and show the tip, and afterwards OK must be usable again.
		StubServer.stop();
		tap(ok);
		assertTrue(until(() -> s.getString(R.string.nonettips).equals(ShadowToast.getTextOfLatestToast()), 10000));
		StubServer.start();
		// Two taps in a row with the server up; only one of them may submit.
		tap(ok);
		tap(ok);
		assertTrue(until(() -> shadowOf(s).peekNextStartedActivity() != null, 10000));
		// A condition that is never true simply waits one more second, so a second submit would
		// have time to reach the store.
		until(() -> false, 1000);
		// 3 stored exchanges + 1 submit = 4; a double submit would give 5.
		assertEquals(4, StubServer.store().getJSONArray("exchanges").length());
	}

	@Test
	public void exchangeRefusedWhenTheBalanceDoesNotCoverIt() throws Exception {
		TestSupport.login("tester", "e10adc3949ba59abbe56e057f20f883e");
		// Row 1 of the 支付宝 amounts is one the 250000-coin balance cannot pay for.
		ItemDetailActivity d = detail(true, 1, "支付宝充值");
		account(d, "tester@example.com", "tester@example.com");
		final SubmitActivity s = next(d, SubmitActivity.class);
		s.findViewById(R.id.exchange_submittips_ok).performClick();
		assertTrue(until(() -> shadowOf(s).peekNextStartedActivity() != null, 10000));
		Intent tip = shadowOf(s).getNextStartedActivity();
		// The refusal shows as a RecommendTip with the exchange_suretips2 text, not as the success
		// dialog.
		assertEquals(RecommendTip.class.getName(), tip.getComponent().getClassName());
		assertEquals(s.getString(R.string.exchange_suretips2), tip.getStringExtra("detail"));
		// Balance and store are unchanged: 250000 coins and 3 exchanges.
		assertEquals(250000, StubServer.store().getJSONArray("users").getJSONObject(0).getLong("coins"));
		assertEquals(3, StubServer.store().getJSONArray("exchanges").length());
	}

	@Test
	public void anEmptyOrMismatchedAccountIsNotSubmitted() {
		TestSupport.login("tester", "e10adc3949ba59abbe56e057f20f883e");
		ItemDetailActivity d = detail(true, 0, "支付宝充值");
		account(d, "", "");
		// Empty input is rejected on the device with a toast, before any request.
		assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
		account(d, "tester@example.com", "tester@example.co");
		// The two fields differ by one character.
		assertEquals("两次输入的账号不一致", ShadowToast.getTextOfLatestToast());
		// Neither bad input reached the submit screen.
		assertNull(shadowOf(d).getNextStartedActivity());
	}
}
