/*
 * Drives the daily sign-in page against the stub server: the page's counters and level list,
 * claiming a level reward, signing in through the share page, a repeated sign-in on one day, and
 * an unreachable server. Each test checks what the server kept by reading the stub's user record
 * through user("tester"). It checks what the app showed through the page's views, toasts and
 * launched intents.
 */
package com.valrovo.yeyuzhuan.home;

import static com.valrovo.yeyuzhuan.TestSupport.later;
import static com.valrovo.yeyuzhuan.TestSupport.started;
import static com.valrovo.yeyuzhuan.TestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.TestSupport;
import com.valrovo.yeyuzhuan.dialog.RecommendTip;
import com.valrovo.yeyuzhuan.home.qiandao.GainbeforeSHARE;
import com.valrovo.yeyuzhuan.home.qiandao.QiandaoActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends HomeTest {

	/**
	 * Formats the current date in the default zone as yyyy-MM-dd. That is the form compared with
	 * the stub's signLast field.
	 */
	static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/**
	 * Starts the sign-in page and waits until its day count is filled in and its loading image is
	 * no longer visible, so the list rows exist before a test reads them.
	 */
	QiandaoActivity qiandao() {
		final QiandaoActivity q = focus(TestSupport.start(QiandaoActivity.class, null));
		waitFor(() -> ((TextView) q.findViewById(R.id.home_qiandao_toptext21)).getText().length() > 0
				&& q.findViewById(R.id.home_qiandao_getloading_loadimg).getVisibility() != android.view.View.VISIBLE);
		later(100);
		return q;
	}

	/**
	 * Reads a view's solid background colour. It throws ClassCastException if the background is
	 * not a ColorDrawable.
	 */
	int color(android.view.View v) {
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	@Test
	public void signInAfterAShareAndClaimALevelReward() throws Exception {
		QiandaoActivity q = qiandao();
		assertEquals("5", ((TextView) q.findViewById(R.id.home_qiandao_toptext21)).getText().toString());
		assertEquals("2", ((TextView) q.findViewById(R.id.home_qiandao_toptext22)).getText().toString());
		ListView list = (ListView) q.findViewById(R.id.lvList);
		assertEquals("lv2", ((TextView) list.getChildAt(1).findViewById(R.id.lv_text)).getText().toString());
		// Claimable rows carry the top colour and the others grey. Here row 0 is grey and row 1,
		// level 2, is claimable.
		int top = q.getResources().getColor(R.color.top), hui = q.getResources().getColor(R.color.hui);
		assertEquals(hui, color(list.getChildAt(0).findViewById(R.id.get_jiangli)));
		assertEquals(top, color(list.getChildAt(1).findViewById(R.id.get_jiangli)));
		// level 2's reward, once
		click(list.getChildAt(1).findViewById(R.id.get_jiangli));
		// The stub records the claim in levelGained and the wallet ends at 260000. The second
		// claim below leaves it at 260000, so the reward is paid once.
		waitFor(() -> user("tester").getJSONArray("levelGained").length() == 2);
		assertEquals(260000, user("tester").getLong("coins"));
		assertEquals("领取成功！获得金币：10000", started(RecommendTip.class).getStringExtra("detail"));
		click(list.getChildAt(1).findViewById(R.id.get_jiangli));
		assertEquals("领取失败，请稍后重试。本级奖励金币：10000", started(RecommendTip.class).getStringExtra("detail"));
		assertEquals(260000, user("tester").getLong("coins"));
		// sign in: the button asks for a share first, then the share signs in
		click(q.findViewById(R.id.qiandao_anjian));
		// The button only launches the share page with from=qiandao. The test starts that page
		// itself from the captured intent.
		Intent i = started(GainbeforeSHARE.class);
		assertEquals("qiandao", i.getStringExtra("from"));
		GainbeforeSHARE share = TestSupport.start(GainbeforeSHARE.class, i);
		assertEquals("分享后才可以领取奖励哦", ShadowToast.getTextOfLatestToast());
		click(share.findViewById(R.id.gainbeforeshare_qqzone));
		waitFor(() -> share.isFinishing());
		Intent tip = started(RecommendTip.class);
		assertEquals("签到成功", tip.getStringExtra("title"));
		assertTrue(tip.getStringExtra("detail").startsWith("签到成功，获得100金币！"));
		// signLast must equal the date that today() produces, and signDays goes from the 5 shown
		// at the top to 6.
		assertEquals(today(), user("tester").getString("signLast"));
		assertEquals(6, user("tester").getInt("signDays"));
		// The stub's shares tally for the clicked target must reach 1.
		waitFor(() -> StubServer.store().getJSONObject("shares").getInt("qzone") == 1);
		// signed today: the button is grey and opens nothing
		q = qiandao();
		assertEquals(hui, color(q.findViewById(R.id.qiandao_anjian)));
		click(q.findViewById(R.id.qiandao_anjian));
		assertTrue(none(GainbeforeSHARE.class));
	}

	@Test
	public void aSecondSignInTheSameDayFails() throws Exception {
		// With signLast already today, the share's sign-in request is refused: the tip says
		// failure and signDays stays at 5.
		user("tester").put("signLast", today());
		GainbeforeSHARE share = TestSupport.start(GainbeforeSHARE.class, new Intent().putExtra("from", "qiandao"));
		click(share.findViewById(R.id.gainbeforeshare_qqzone));
		waitFor(() -> share.isFinishing());
		assertEquals("签到失败", started(RecommendTip.class).getStringExtra("title"));
		assertEquals(5, user("tester").getInt("signDays"));
	}

	@Test
	public void anUnreachableServerIsTold() throws Exception {
		QiandaoActivity q = qiandao();
		// Once the stub stops, every later request fails, so each step below should show the
		// no-network toast.
		StubServer.stop();
		final String tip = q.getString(R.string.nonettips);
		// claiming a level's reward
		click(((ListView) q.findViewById(R.id.lvList)).getChildAt(1).findViewById(R.id.get_jiangli));
		waitFor(() -> tip.equals(ShadowToast.getTextOfLatestToast()));
		// Resetting makes the next wait match a fresh toast rather than the one just shown.
		ShadowToast.reset();
		focus(TestSupport.start(QiandaoActivity.class, null));
		waitFor(() -> tip.equals(ShadowToast.getTextOfLatestToast()));
		TestSupport.until(() -> false, 500);// the page's load and its reading each tell: let both arrive
		ShadowToast.reset();
		GainbeforeSHARE share = TestSupport.start(GainbeforeSHARE.class, new Intent().putExtra("from", "qiandao"));
		click(share.findViewById(R.id.gainbeforeshare_qqzone));
		waitFor(() -> tip.equals(ShadowToast.getTextOfLatestToast()));
		// After a failed request the share page stays open.
		assertFalse(share.isFinishing());
	}
}
