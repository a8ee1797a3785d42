/*
 * Tests the article list reached from the games list, and the web page and sharing it leads to,
 * using HomeTest's click, wait and posted helpers against the stub server. jokes opens the second
 * row of GameActivity's list and returns the article list once its share icon shows. drag and pull
 * then feed raw touch events to the XListView to refresh it. The tests check paging through list
 * counts that include the header and the footer, the coins earned by a share, the route to the
 * task tab without share access, and the no-network tip.
 */
package com.valrovo.yeyuzhuan.home;

import static com.valrovo.yeyuzhuan.TestSupport.later;
import static com.valrovo.yeyuzhuan.TestSupport.prefs;
import static com.valrovo.yeyuzhuan.TestSupport.started;
import static com.valrovo.yeyuzhuan.TestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.valrovo.yeyuzhuan.MainActivity;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.TestSupport;
import com.valrovo.yeyuzhuan.dialog.RecommendTip;
import com.valrovo.yeyuzhuan.home.qiandao.GainbeforeSHARE;
import com.valrovo.yeyuzhuan.home.youxihuodong.GameActivity;
import com.valrovo.yeyuzhuan.home.youxihuodong.GameItemListActivity;
import com.valrovo.yeyuzhuan.home.youxihuodong.NoAccessTaskActivity;
import com.valrovo.yeyuzhuan.home.youxihuodong.WebActivity;
import com.valrovo.yeyuzhuan.task.tuijian.XListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GamesTest extends HomeTest {

	GameItemListActivity jokes() {
		GameActivity games = TestSupport.start(GameActivity.class, null);
		later(100);
		// Child 1 is the second row of the games list, and its intent must ask for cate=2.
		click(((ListView) games.findViewById(R.id.home_youxihuodong_List)).getChildAt(1));
		Intent i = started(GameItemListActivity.class);
		assertTrue(i.getStringExtra("visiturl").contains("action=Main_home_articalshare&cate=2&"));
		final GameItemListActivity list = TestSupport.start(GameItemListActivity.class, i);
		// The share icon returning marks the first page as loaded.
		waitFor(() -> list.findViewById(R.id.share).getVisibility() == View.VISIBLE);
		later(100);
		return list;
	}

	static String footer(XListView list) {
		// The last adapter position is the footer, and its first child holds the footer's text.
		return ((TextView) ((ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list)).getChildAt(0)).getText().toString();
	}

	/** The row of the n-th article (the pull-down header is position 0). */
	static View article(ListView list, int n) {
		// Only visible rows are children, so the list position is shifted by the first visible
		// one.
		return list.getChildAt(n - list.getFirstVisiblePosition());
	}

	static void drag(View v, float y, int action) {
		// Down time and event time are both now, at x 100.
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 100, y, 0));
	}

	/** Pulls the list down far enough to refresh it. */
	static void pull(XListView list) {
		drag(list, 100, MotionEvent.ACTION_DOWN);
		// Moves in 50 px steps from 150 to 700, which ends 600 px below the down point.
		for (int y = 150; y <= 700; y += 50) {
			drag(list, y, MotionEvent.ACTION_MOVE);
		}
		drag(list, 700, MotionEvent.ACTION_UP);
	}

	@Test
	public void articlesPagesAndShareForCoins() throws Exception {
		final GameItemListActivity page = jokes();
		final XListView list = (XListView) page.findViewById(R.id.home_youxihuodong_home_youxihuodong_gameitemlist);
		assertEquals(page.getString(R.string.home_youxihuodong_gameinfo2), ((TextView) page.findViewById(R.id.home_youxihuodong_toptext)).getText().toString());
		// 20 articles plus the pull-down header and the load-more footer.
		assertEquals(20 + 2, list.getCount());
		assertEquals("开心一刻第1则", ((TextView) article(list, 1).findViewById(R.id.home_youxihuodong_list_itemname)).getText().toString());
		// load more: the last 2 of 22, then no more
		click(((ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list)).getChildAt(0));
		// Page 2 adds 2 articles, giving 22 + 2.
		waitFor(() -> list.getCount() == 22 + 2);
		assertEquals("没有更多了", footer(list));
		// pull to refresh: page 0 again
		pull(list);
		// A refresh replaces the list with page 0 again instead of adding to it.
		waitFor(() -> list.getCount() == 20 + 2);
		assertEquals("查看更多", footer(list));
		// an article, then its share for coins
		later(100);
		click(article(list, 1));
		Intent i = started(WebActivity.class);
		// The share url carries the article id and the user name.
		assertEquals("http://www.appsite.example/article.html?id=1&username=tester", i.getStringExtra("share_url"));
		WebActivity web = TestSupport.start(WebActivity.class, i);
		// The loaded page adds further query parameters, the IMEI among them.
		assertTrue(shadowOf((WebView) web.findViewById(R.id.home_youxihuodong_webview)).getLastLoadedUrl().contains("id=1&username=tester&type=yeyuzhuan&IMEI="));
		click(web.findViewById(R.id.gameshare_sharetip_layout));
		i = started(GainbeforeSHARE.class);
		assertEquals("gameshare", i.getStringExtra("from"));
		// Opens the share screen twice with the same intent: the first share earns the coins, the
		// second is refused.
		for (int n = 0; n < 2; n++) {
			GainbeforeSHARE share = TestSupport.start(GainbeforeSHARE.class, i);
			click(share.findViewById(R.id.gainbeforeshare_qqzone));
			assertEquals(i.getStringExtra("share_url"), posted("QZone").get("titleUrl"));
			// once per article
			assertEquals(n == 0 ? "分享成功\n恭喜获得1000金币" : "分享失败\n请重试!", started(RecommendTip.class).getStringExtra("detail"));
		}
		// 250000 + 1000 for the one accepted share = 251000.
		assertEquals(251000, user("tester").getLong("coins"));
	}

	@Test
	public void noShareAccessSendsToTheTaskTab() throws Exception {
		// Setting accesstask to 0 in userInfo before any screen starts takes away share access.
		prefs("userInfo").edit().putString("accesstask", "0").commit();
		// MainActivity is started first so its tab host exists for the check below.
		MainActivity main = TestSupport.start(MainActivity.class, null);
		GameItemListActivity page = jokes();
		XListView list = (XListView) page.findViewById(R.id.home_youxihuodong_home_youxihuodong_gameitemlist);
		click(article(list, 1).findViewById(R.id.home_youxihuodong_list_itembutton));
		NoAccessTaskActivity no = TestSupport.start(NoAccessTaskActivity.class, started(NoAccessTaskActivity.class));
		click(no.findViewById(R.id.noaccess_gototask));
		// Going to the task tab finishes all three screens and selects tab 1.
		assertTrue(no.isFinishing() && page.isFinishing() && GameActivity.gameActivity.isFinishing());
		assertEquals(1, MainActivity.mTabHost.getCurrentTab());
		assertTrue(none(GainbeforeSHARE.class));
	}

	@Test
	public void aRefreshThatCannotReachTheServer() throws Exception {
		final GameItemListActivity page = jokes();
		XListView list = (XListView) page.findViewById(R.id.home_youxihuodong_home_youxihuodong_gameitemlist);
		// Stopped after the first page is shown, so only the refresh fails.
		StubServer.stop();
		pull(list);
		waitFor(() -> page.findViewById(R.id.home_youxihuodong_getloading_loadimg).getVisibility() != View.VISIBLE);
		assertEquals(page.getString(R.string.nonettips), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, page.findViewById(R.id.share).getVisibility());
		// mRefreshing is private to XListView; reading it shows the list has left its refreshing
		// state.
		assertFalse((Boolean) ReflectionHelpers.getField(list, "mRefreshing"));
		// an article the host's WebView cannot load either
		ShadowToast.reset();
		click(article(list, 1));
		WebActivity web = TestSupport.start(WebActivity.class, started(WebActivity.class));
		WebView view = (WebView) web.findViewById(R.id.home_youxihuodong_webview);
		// The error is raised by calling the WebViewClient the activity set, reporting a refused
		// connection for the last loaded url.
		shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_CONNECT,
				"net::ERR_CONNECTION_REFUSED", shadowOf(view).getLastLoadedUrl());
		idle();
		assertEquals(page.getString(R.string.nonettips), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, web.findViewById(R.id.home_youxihuodong_getloading_loadimg).getVisibility());
	}
}
