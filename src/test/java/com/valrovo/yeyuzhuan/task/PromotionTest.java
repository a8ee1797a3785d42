/*
 * Tests the promotion page, TGTaskActivity, which reads its referral link, package link and QR
 * picture address from the userInfo preferences that login fills. The helper open writes those
 * three values and builds the page. card resolves paths on the shadow external storage, where the
 * page caches the QR picture and saves the copy to share. One test walks the buttons in order
 * (open link, copy, show QR, save, share) and checks that the cached picture is deleted when the
 * page is destroyed. The other tests cover empty stored values and a picture the server cannot
 * supply.
 */
package com.valrovo.yeyuzhuan.task;

import static com.valrovo.yeyuzhuan.TestSupport.app;
import static com.valrovo.yeyuzhuan.task.TaskDetailTest.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.TestSupport;
import com.valrovo.yeyuzhuan.home.qiandao.Qiandao_share;
import com.valrovo.yeyuzhuan.more.More_tuiguangmiji_picdialog;
import com.valrovo.yeyuzhuan.task.tuiguang.TGTaskActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The promotion page: referral texts, links opened and copied, the QR picture shown, saved and shared. */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

	/**
	 * Fixed values written to the preferences, so the intents and clipboard can be compared with
	 * exact strings.
	 */
	static final String LINK = "http://www.appsite.example/reg.html?u=1";
	static final String APK = "http://www.appsite.example/apk/yeyuzhuan.apk";

	@Before
	public void setUp() {
		TestSupport.server();
		TestSupport.login("tester", "e10adc3949ba59abbe56e057f20f883e");
	}

	/** The promotion links as login stores them (tglink, dllink, pnglink of the user). */
	static ActivityController<TGTaskActivity> open(String pic) {
		// commit writes synchronously, so the values are in place before setup builds the page.
		app().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("tuiguangURL", LINK)
				.putString("tuiguangPKG", APK).putString("tuiguangPIC", pic).commit();
		return Robolectric.buildActivity(TGTaskActivity.class).setup();
	}

	static File card(String path) {
		// Relative to Robolectric's shadow external storage, which the page writes to.
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	@Test
	public void linksQrPictureAndShare() throws Exception {
		ActivityController<TGTaskActivity> c = open("http://www.appsite.example/files/qr.png");
		TGTaskActivity tg = c.get();
		assertTrue(((TextView) tg.findViewById(R.id.more_tuiguang_text1)).getText().toString().contains("10万金币+35%任务分成"));

		tg.findViewById(R.id.more_tuiguang_text31_button1).performClick();
		// The link button starts an ACTION_VIEW intent whose data is the stored referral link.
		Intent view = shadowOf(tg).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(LINK, view.getDataString());
		tg.findViewById(R.id.more_tuiguang_text32_button2).performClick();
		// The copy button puts the package link, not the referral link, on the clipboard and
		// confirms with a toast.
		assertEquals(APK, ((ClipboardManager) tg.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());

		tg.findViewById(R.id.more_tuiguang_text33_button1).performClick();
		// The QR button opens More_tuiguangmiji_picdialog as an activity; the picture loads into
		// its detail_image.
		More_tuiguangmiji_picdialog qr = TestSupport.next(tg, More_tuiguangmiji_picdialog.class);
		ImageView pic = (ImageView) qr.findViewById(R.id.detail_image);
		// the layout's placeholder shows until the server's 200×200 picture replaces it
		assertTrue(poll(() -> ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() == 200, 5000));
		// The downloaded picture is cached under yeyuzhuan/files, named after the last part of its
		// address.
		assertTrue(card("yeyuzhuan/files/qr.png").exists());

		tg.findViewById(R.id.more_tuiguang_text33_button2).performClick();
		// Saving runs off the main thread, so the success toast is polled for.
		assertTrue(poll(() -> ShadowToast.getTextOfLatestToast().startsWith("图片保存成功"), 5000));
		// The saved copy for sharing is a separate file, sharepic/code.jpg, and must not be empty.
		assertTrue(card("yeyuzhuan/sharepic/code.jpg").length() > 0);

		tg.findViewById(R.id.more_tuijianmiji_wechat).performClick();
		Intent share = shadowOf(tg).getNextStartedActivity();
		// The share button opens Qiandao_share and marks the source with which = "more".
		assertEquals(Qiandao_share.class.getName(), share.getComponent().getClassName());
		assertEquals("more", share.getStringExtra("which"));

		c.pause().stop().destroy();
		// Destroying the page deletes the cached QR picture, while the shared copy is kept.
		assertFalse(card("yeyuzhuan/files/qr.png").exists());
	}

	@Test
	public void nothingStoredYetOpensNothingAndCloses() throws Exception {
		// login has stored no promotion links nor QR picture address
		ActivityController<TGTaskActivity> c = open("");
		// Both links are cleared after setup, so the clicks below find empty strings rather than
		// the values open wrote.
		app().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("tuiguangURL", "")
				.putString("tuiguangPKG", "").commit();
		// From here on, startActivity throws if nothing can handle the intent, so any attempt to
		// open an empty link would fail the test.
		shadowOf(app()).checkActivities(true);
		c.get().findViewById(R.id.more_tuiguang_text31_button1).performClick();
		c.get().findViewById(R.id.more_tuiguang_text32_button1).performClick();
		// No intent was recorded, so neither button tried to start anything for empty links.
		assertNull(shadowOf(c.get()).getNextStartedActivity());
		c.pause().stop().destroy();
	}

	@Test
	public void missingPictureIsReportedNotSaved() throws Exception {
		// An address for which the stub server has no picture.
		TGTaskActivity tg = open("http://www.appsite.example/files/none.png").get();
		tg.findViewById(R.id.more_tuiguang_text33_button2).performClick();
		// Saving reports the network failure toast and leaves no file behind.
		assertTrue(poll(() -> "无法链接网络！".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertFalse(card("yeyuzhuan/sharepic/code.jpg").exists());
	}
}
