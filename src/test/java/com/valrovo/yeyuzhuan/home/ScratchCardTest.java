/*
 * Tests of the scratch card in GuaJiangActivity. card() builds the activity, focuses it and waits
 * until its loading image is gone, and stroke() wipes one full-width line across the RubberView.
 * The card stays hidden until the user has shared through GainbeforeSHARE. Wiping enough of it
 * claims the prize from the stub server, which credits the user's coins, and a RecommendTip is
 * started.
 */
package com.valrovo.yeyuzhuan.home;

import static com.valrovo.yeyuzhuan.TestSupport.later;
import static com.valrovo.yeyuzhuan.TestSupport.prefs;
import static com.valrovo.yeyuzhuan.TestSupport.started;
import static com.valrovo.yeyuzhuan.TestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.TestSupport;
import com.valrovo.yeyuzhuan.dialog.RecommendTip;
import com.valrovo.yeyuzhuan.home.qiandao.GainbeforeSHARE;
import com.valrovo.yeyuzhuan.home.youxihuodong.GuaJiangActivity;
import com.valrovo.yeyuzhuan.home.youxihuodong.RubberView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ScratchCardTest extends HomeTest {

	static TextView text(GuaJiangActivity g, int id) {
		return (TextView) g.findViewById(id);
	}

	static ActivityController<GuaJiangActivity> card() {
		final ActivityController<GuaJiangActivity> c = Robolectric.buildActivity(GuaJiangActivity.class, new Intent()).setup();
		focus(c.get());
		// The loading image leaves view once the card's request has answered, whether it got
		// through or failed.
		waitFor(() -> c.get().findViewById(R.id.home_guajiang_getloading_loadimg).getVisibility() != View.VISIBLE);
		return c;
	}

	/**
	 * A down at x 0, a move to the view's right edge and an up, all at height y and with one
	 * timestamp; idle then runs whatever the touches posted.
	 */
	static void stroke(View v, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, v.getWidth(), y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, v.getWidth(), y, 0));
		idle();
	}

	@Test
	public void shareThenScratchTheCardOnce() throws Exception {
		ActivityController<GuaJiangActivity> c = card();
		GuaJiangActivity g = c.get();
		// The prize name and its coins come from the stub server's record for the user.
		String item = user("tester").getJSONObject("scratch").getString("item");
		long coins = user("tester").getJSONObject("scratch").getLong("coins");
		RubberView rubber = (RubberView) g.findViewById(R.id.rubberView1);
		assertEquals(item, rubber.getText().toString());
		// The card's text is already the prize, but the card stays GONE until a share is done.
		assertEquals(View.GONE, rubber.getVisibility());
		// the rules texts take the size the screen gives, dengji2 as well as dengji1
		assertEquals(text(g, R.id.home_youxihuodong_dengji1).getTextSize(), text(g, R.id.home_youxihuodong_dengji2).getTextSize(), 0);
		// With this test's default screen, both rules texts are 36 px.
		assertEquals(36f, text(g, R.id.home_youxihuodong_dengji2).getTextSize(), 0);
		// share first
		click(text(g, R.id.home_youxihuodong_button));
		Intent i = started(GainbeforeSHARE.class);
		assertEquals("youxi", i.getStringExtra("from"));
		final GainbeforeSHARE share = TestSupport.start(GainbeforeSHARE.class, i);
		click(share.findViewById(R.id.gainbeforeshare_qqzone));
		waitFor(() -> share.isFinishing());
		// The return from the share page is replayed by a pause and a resume, after which the card
		// shows.
		c.pause().resume();
		later(100);
		assertEquals(View.VISIBLE, rubber.getVisibility());
		// wiping half of it claims nothing; past 60 % the prize is claimed
		stroke(rubber, 15);
		// After the stroke at height 15, 300 ms pass so that a claim would have reached the server
		// before the test checks that none was made.
		later(300);
		assertFalse(user("tester").getJSONObject("scratch").getBoolean("claimed"));
		stroke(rubber, 45);
		Intent tip = started(RecommendTip.class);
		assertEquals("恭喜您刮中" + item + "，获得" + coins + "金币！", tip.getStringExtra("detail"));
		// The user starts with 250000 coins, and the claim adds the prize's coins.
		assertEquals(250000 + coins, user("tester").getLong("coins"));
		assertEquals("今天已刮完", text(g, R.id.home_youxihuodong_button).getText().toString());
		assertEquals(View.GONE, rubber.getVisibility());
	}

	@Test
	public void aSecondTryTheSameDay() throws Exception {
		card().get().finish();
		// With the day's card marked claimed on the server, the second card reports that today's
		// card is used up, and its button opens no share page.
		user("tester").getJSONObject("scratch").put("claimed", true);
		GuaJiangActivity g = card().get();
		assertEquals("今天已刮完", text(g, R.id.home_youxihuodong_tip).getText().toString());
		click(text(g, R.id.home_youxihuodong_button));
		assertTrue(none(GainbeforeSHARE.class));
	}

	@Test
	@Config(qualifiers = "w400dp-h640dp-xhdpi")
	public void aWiderScreenALoadThatFailsAndLeavingBeforeThePrize() throws Exception {
		// shared already (a share sets youxitype), but the card's own load cannot reach the server
		prefs("recommendtip").edit().putString("youxitype", "yes").commit();
		StubServer.stop();
		ActivityController<GuaJiangActivity> c = card();
		assertEquals(c.get().getString(R.string.nonettips), ShadowToast.getTextOfLatestToast());
		RubberView rubber = (RubberView) c.get().findViewById(R.id.rubberView1);
		// A youxitype of "yes" counts as shared, so the card shows even though its own load
		// failed.
		assertEquals(View.VISIBLE, rubber.getVisibility());
		// The server is restarted before the wipes so that the claim can reach it.
		StubServer.start();
		stroke(rubber, 15);
		stroke(rubber, 45);
		// The screen is destroyed right after the wipes, yet the claim's tip is still started.
		c.pause().stop().destroy();
		assertTrue(started(RecommendTip.class).getStringExtra("detail").startsWith("恭喜您刮中"));
	}

	@Test
	public void leavingBeforeTheCardArrives() throws Exception {
		// Built without card(), so the screen is destroyed before its card request answers; the
		// button must still end up showing the coin text.
		ActivityController<GuaJiangActivity> c = Robolectric.buildActivity(GuaJiangActivity.class, new Intent()).setup();
		GuaJiangActivity g = focus(c.get());
		c.pause().stop().destroy();
		waitFor(() -> text(g, R.id.home_youxihuodong_button).getText().toString().equals(g.getString(R.string.home_youxihuodong_jinbi)));
	}
}
