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
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.valrovo.yeyuzhuan.MoreActivity;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.TestSupport;
import com.valrovo.yeyuzhuan.home.qiandao.Qiandao_share;
import com.valrovo.yeyuzhuan.screenlock.CloseLockChoose;
import com.valrovo.yeyuzhuan.screenlock.StartLockChoose;
import com.valrovo.yeyuzhuan.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {

	private static Intent started(Activity from, Class<?> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static int colour(View v) {
		return ((BitmapDrawable) v.getBackground()).getBitmap().getPixel(1, 1);
	}

	@Test
	public void shareTileOpensShareAndLockTileFollowsTheLockSetting() {
		ActivityController<MoreActivity> c = Robolectric.buildActivity(MoreActivity.class).setup();
		MoreActivity more = c.get();
		more.findViewById(R.id.gengduo_fenxiangyeyuzhuan).performClick();
		assertEquals("more", started(more, Qiandao_share.class).getStringExtra("which"));

		View lock = more.findViewById(R.id.gengduo_ruanjianshengji);
		Bitmap tolock = Utils.readBitMap(more, R.drawable.more_locksetting_tolock);
		Bitmap tounlock = Utils.readBitMap(more, R.drawable.more_locksetting_tounlock);
		assertEquals(tolock.getPixel(1, 1), colour(lock));
		lock.performClick();
		started(more, StartLockChoose.class);

		more.getSharedPreferences("LockScreen_setting", Context.MODE_PRIVATE).edit().putBoolean("OPEN", true).commit();
		c.pause().resume();
		assertEquals(tounlock.getPixel(1, 1), colour(lock));
		lock.performClick();
		started(more, CloseLockChoose.class);
	}

	@Test
	public void beginnersGuideAndAboutShowTheirTexts() {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		more.findViewById(R.id.gengduo_xinshougonglve).performClick();
		More_xinshougonglve guide = TestSupport.next(more, More_xinshougonglve.class);
		ExpandableListView list = (ExpandableListView) guide.findViewById(R.id.expandable);
		assertEquals(9, list.getExpandableListAdapter().getGroupCount());
		list.expandGroup(7);
		TestSupport.until(() -> list.getChildCount() > 11, 1000);
		TextView child = (TextView) list.getChildAt(9).findViewById(R.id.tv_wei);
		assertEquals(guide.getString(R.string.more_xinshougonglue_shibai2), child.getText().toString());
		guide.findViewById(R.id.xitong_btn).performClick();
		assertTrue(guide.isFinishing());

		more.findViewById(R.id.gengduo_guanyuyeyuzhuan).performClick();
		More_about about = TestSupport.next(more, More_about.class);
		assertEquals("当前版本：1.0.0", ((TextView) about.findViewById(R.id.more_about_version)).getText().toString());
		about.findViewById(R.id.backlayout).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void promotionTipsShowOpenAndCopyTheLinksAndShare() {
		String url = "http://www.appsite.example/reg.html?u=1", pkg = "http://www.appsite.example/apk/yeyuzhuan.apk",
				pic = "http://www.appsite.example/files/qr.png";
		TestSupport.app().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("tuiguangURL", url)
				.putString("tuiguangPKG", pkg).putString("tuiguangPIC", pic).commit();
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		more.findViewById(R.id.gengduo_tuiguangmiji).performClick();
		More_tuiguangmiji tips = TestSupport.next(more, More_tuiguangmiji.class);
		Spanned text1 = (Spanned) ((TextView) tips.findViewById(R.id.more_tuiguang_text1)).getText();
		ForegroundColorSpan red = text1.getSpans(0, text1.length(), ForegroundColorSpan.class)[0];
		assertEquals("(10万金币+35%任务分成)", text1.subSequence(text1.getSpanStart(red), text1.getSpanEnd(red)).toString());

		tips.findViewById(R.id.more_tuiguang_text31_button1).performClick();
		Intent view = shadowOf(tips).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(url, view.getDataString());
		tips.findViewById(R.id.more_tuiguang_text32_button2).performClick();
		ClipboardManager cmb = (ClipboardManager) tips.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(pkg, cmb.getText().toString());
		assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());

		tips.findViewById(R.id.more_tuiguang_text33_button1).performClick();
		assertEquals(pic, started(tips, More_tuiguangmiji_picdialog.class).getStringExtra("url"));
		tips.findViewById(R.id.more_tuijianmiji_qzone).performClick();
		assertEquals("more", started(tips, Qiandao_share.class).getStringExtra("which"));
	}
}
