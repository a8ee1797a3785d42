/*
 * Tests of the sharing screens: Qiandao_share's ring menu of eight items, TencentweiboActivity's
 * edit box and GainbeforeSHARE's share-for-a-reward page. Posts go through ShareSDK, whose posted
 * list records each one and is cleared in setUp, and posted(platform) reads the last entry and
 * checks its platform. Items that need an app check whether its package is installed, which
 * install() controls. The SMS and mail items start intents that startedAction() finds by their
 * action.
 */
package com.valrovo.yeyuzhuan.home;

import static com.valrovo.yeyuzhuan.TestSupport.later;
import static com.valrovo.yeyuzhuan.TestSupport.prefs;
import static com.valrovo.yeyuzhuan.TestSupport.started;
import static com.valrovo.yeyuzhuan.TestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.TestSupport;
import com.valrovo.yeyuzhuan.dialog.RecommendTip;
import com.valrovo.yeyuzhuan.home.qiandao.GainbeforeSHARE;
import com.valrovo.yeyuzhuan.home.qiandao.MenuView;
import com.valrovo.yeyuzhuan.home.qiandao.Qiandao_share;
import com.valrovo.yeyuzhuan.home.qiandao.TencentweiboActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.framework.ShareSDK;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends HomeTest {

	/**
	 * URL is the same as the tuiguangURL stored by HomeTest's setUp; the text posts join BODY and
	 * URL.
	 */
	static final String BODY = "下载业余赚，金币轻松赚，话费、Q币等等奖品轻松换！", URL = "http://www.appsite.example/reg.html?u=1";

	@Test
	public void shareMenu() throws Exception {
		// Only this package is installed at first; the other one is installed mid-test, so item 3
		// opens the edit box before it posts directly.
		install("com.tencent.mm");
		final Qiandao_share page = TestSupport.start(Qiandao_share.class, new Intent().putExtra("which", "qiandao"));
		final File pic = new File(Environment.getExternalStorageDirectory(), "yeyuzhuan/sharepic/sharebig.png");
		// The share picture is written to external storage in the background, and a positive
		// length means it is ready to post.
		waitFor(() -> pic.length() > 0);
		final MenuView menu = (MenuView) page.findViewById(R.id.home_qiandao_sharemenu);
		// 600 ms let the menu unfold before its items are tapped.
		later(600);
		assertTrue(menu.isShown());
		// The menu items carry the ids 1 to 8.
		click(menu.findViewById(1));
		assertEquals(URL, posted("WechatMoments").get("url"));
		click(menu.findViewById(2));
		assertEquals(pic.getPath(), posted("Wechat").get("imagePath"));
		click(menu.findViewById(3));
		assertEquals("sina", started(TencentweiboActivity.class).getStringExtra("who"));
		install("com.sina.weibo");
		click(menu.findViewById(3));
		assertEquals(BODY + URL, posted("SinaWeibo").get("text"));
		click(menu.findViewById(4));
		assertEquals("tencent", started(TencentweiboActivity.class).getStringExtra("who"));
		click(menu.findViewById(5));
		assertEquals(URL, posted("QZone").get("titleUrl"));
		click(menu.findViewById(6));
		assertEquals(BODY, posted("QQ").get("text"));
		click(menu.findViewById(7));
		Intent sms = startedAction(Intent.ACTION_VIEW);
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals(BODY + URL, sms.getStringExtra("sms_body"));
		click(menu.findViewById(8));
		Intent mail = (Intent) startedAction(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(BODY + URL, mail.getStringExtra(Intent.EXTRA_TEXT));
		// Five posts went through: items 1 and 2, the second tap on item 3, and items 5 and 6.
		// Items 4, 7 and 8 started activities instead.
		assertEquals(5, ShareSDK.posted.size());
		// a tap beside the menu folds it and closes the page
		click(page.findViewById(R.id.home_qiandao_sharelayout));
		// 400 ms let the menu fold before the page is checked as finishing.
		later(400);
		assertTrue(page.isFinishing());
	}

	@Test
	public void withoutWeChatTheMenuOpensItsSite() {
		Qiandao_share page = TestSupport.start(Qiandao_share.class, null);
		later(600);
		// With no app installed, item 1 opens the app's website and posts nothing.
		click(page.findViewById(1));
		assertEquals("http://weixin.qq.com/", startedAction(Intent.ACTION_VIEW).getDataString());
		assertEquals("请下载微信，然后再分享！", ShadowToast.getTextOfLatestToast());
		assertTrue(ShareSDK.posted.isEmpty());
	}

	@Test
	public void weiboBoxSharesWhatTheUserTyped() {
		TencentweiboActivity box = TestSupport.start(TencentweiboActivity.class, new Intent().putExtra("who", "tencent").putExtra("type", "ok"));
		EditText edit = (EditText) box.findViewById(R.id.home_qiandao_tencentweibo_edit);
		// The box opens filled with BODY and URL, and the user's edit replaces that text.
		assertEquals(BODY + URL, edit.getText().toString());
		edit.setText("每天签到领金币 " + URL);
		// Button 0 sends, and the type extra "ok" is then stored under type in the recommendtip
		// preferences.
		click(box.findViewById(0));
		assertEquals("每天签到领金币 " + URL, posted("TencentWeibo").get("text"));
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertEquals("ok", prefs("recommendtip").getString("type", ""));
		assertTrue(box.isFinishing());
	}

	@Test
	public void weiboBoxCancelled() {
		TencentweiboActivity box = TestSupport.start(TencentweiboActivity.class, new Intent().putExtra("who", "sina").putExtra("type", "ok"));
		// Button 1 cancels, and the stored type becomes "no" even though the extra said "ok".
		click(box.findViewById(1));
		assertEquals("分享取消", ShadowToast.getTextOfLatestToast());
		assertEquals("no", prefs("recommendtip").getString("type", ""));
		assertTrue(box.isFinishing() && ShareSDK.posted.isEmpty());
	}

	@Test
	public void shareForARewardThroughWeibo() throws Exception {
		ActivityController<GainbeforeSHARE> c = Robolectric.buildActivity(GainbeforeSHARE.class, new Intent().putExtra("from", "qiandao")).setup();
		click(c.get().findViewById(R.id.gainbeforeshare_xinlangweibo));
		// The weibo item opens the edit box; the test starts that box from the intent and sends it
		// by hand.
		Intent i = started(TencentweiboActivity.class);
		TencentweiboActivity box = TestSupport.start(TencentweiboActivity.class, i);
		click(box.findViewById(0));
		assertEquals("SinaWeibo", posted("SinaWeibo").get("platform"));
		// Resuming the share page replays the return from the box, and the reward follows as a
		// sign-in tip and a count of one share on the server.
		c.pause().resume();
		assertEquals("签到成功", started(RecommendTip.class).getStringExtra("title"));
		waitFor(() -> StubServer.store().getJSONObject("shares").getInt("xinlang") == 1);
		assertEquals(6, user("tester").getInt("signDays"));
	}

	@Test
	@Config(qualifiers = "w270dp-h640dp-xhdpi")
	public void theMenuRingOnA540PixelScreen() {
		MenuView menu = (MenuView) TestSupport.start(Qiandao_share.class, null).findViewById(R.id.home_qiandao_sharemenu);
		later(600);
		// left, top and right icons lie apart on the ring, left to right
		assertTrue(menu.findViewById(1).getLeft() < menu.findViewById(3).getLeft() && menu.findViewById(3).getLeft() < menu.findViewById(6).getLeft());
	}
}
