/*
 * Tests of the quiz. FirstActivity's start button opens QandAActivity, and each question first
 * asks for the sponsored app's task. doTask() plays that task's part: it takes
 * TJTaskActivity_Info's start, writes the completion flag, then pauses and resumes the quiz.
 * answer() picks a choice, submits it and returns the tip of the dialog that follows. Both use the
 * controller that quiz() stores, so quiz() must run first.
 */
package com.valrovo.yeyuzhuan.home;

import static com.valrovo.yeyuzhuan.TestSupport.later;
import static com.valrovo.yeyuzhuan.TestSupport.prefs;
import static com.valrovo.yeyuzhuan.TestSupport.started;
import static com.valrovo.yeyuzhuan.TestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.widget.TextView;

import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.TestSupport;
import com.valrovo.yeyuzhuan.home.answer.FirstActivity;
import com.valrovo.yeyuzhuan.home.answer.QandAActivity;
import com.valrovo.yeyuzhuan.task.tuijian.myappinfo.TJTaskActivity_Info;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class QuizTest extends HomeTest {

	ActivityController<QandAActivity> quiz;

	/** The sponsored app's task comes first; TJTaskActivity_Info notes it done and the quiz comes back. */
	String doTask() {
		Intent task = started(TJTaskActivity_Info.class);
		assertTrue(task.getBooleanExtra("isfromanswer", false));
		// This is the flag that marks the task done; the pause and resume replay the user's return
		// to the quiz.
		prefs("Answer").edit().putBoolean("Task_COMPLETE", true).commit();
		quiz.pause().resume();
		return task.getStringExtra("name");
	}

	String answer(int choice) {
		QandAActivity q = quiz.get();
		// The choices carry plain integer ids; the submit click that follows runs the looper for
		// both taps.
		q.findViewById(choice).performClick();
		click(q.findViewById(R.id.home_answer_submitbtn));
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return text(ShadowDialog.getLatestDialog(), R.id.home_answer_dialog_tips);
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** The quiz as FirstActivity's start button opens it. */
	QandAActivity quiz() throws Exception {
		// Question 3 is marked answered for the user; the run in answerTheQuestions ends with 1
		// and 2 in the read list.
		user("tester").put("answered", new JSONArray().put("3"));
		final FirstActivity first = TestSupport.start(FirstActivity.class, null);
		final int bottom = first.getResources().getColor(R.color.bottom);
		// The start button takes the bottom colour once it is ready, so the test waits for that
		// colour before tapping it.
		waitFor(() -> ((ColorDrawable) first.findViewById(R.id.home_answer_first_startbtn).getBackground()).getColor() == bottom);
		click(first.findViewById(R.id.home_answer_first_startbtn));
		// The quiz is built from the intent that FirstActivity started, so it gets whatever extras
		// that screen passed.
		quiz = Robolectric.buildActivity(QandAActivity.class, started(QandAActivity.class)).setup();
		return quiz.get();
	}

	@Test
	public void answerTheQuestions() throws Exception {
		QandAActivity q = quiz();
		assertEquals("天天记账", doTask());
		assertEquals("一年有几个季节？", ((TextView) q.findViewById(R.id.home_answer_qtitle)).getText().toString());
		later(1000);
		// One second after the question shows, the submit label's countdown reads 19 seconds.
		assertEquals("提   交  (19秒)", ((TextView) q.findViewById(R.id.home_answer_submitbtn)).getText().toString());
		// right answer: coins
		assertEquals(q.getString(R.string.home_datiqiangqian_correcttip), answer(3));
		// 250000 starting coins plus the 500 paid for a right answer gives 250500.
		assertEquals(250500, user("tester").getLong("coins"));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.home_datiqiangqian_nextbutton));
		assertEquals("小猪天气", doTask());
		assertEquals("水在多少摄氏度时结冰？", ((TextView) q.findViewById(R.id.home_answer_qtitle)).getText().toString());
		// the first question's choice is not this one's, and nothing is sent without a choice
		String answered = user("tester").getJSONArray("answered").toString();
		click(q.findViewById(R.id.home_answer_submitbtn));
		assertEquals("请选择一个答案作答！", ShadowToast.getTextOfLatestToast());
		later(1000);
		assertEquals(answered, user("tester").getJSONArray("answered").toString());
		// wrong answer: none
		assertEquals(q.getString(R.string.home_datiqiangqian_wrongtip), answer(2));
		// A wrong answer pays nothing, so the total stays at 250500.
		assertEquals(250500, user("tester").getLong("coins"));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.home_datiqiangqian_nextbutton));
		assertEquals(q.getString(R.string.home_datiqiangqian_finishtip), text(ShadowDialog.getLatestDialog(), R.id.home_answer_dialog_tips));
		assertEquals("[\"1\",\"2\"]", user("tester").getJSONArray("read").toString());
	}

	@Test
	public void aSubmitThatFailsAfterARightAnswer() throws Exception {
		QandAActivity q = quiz();
		doTask();
		assertEquals(q.getString(R.string.home_datiqiangqian_correcttip), answer(3));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.home_datiqiangqian_nextbutton));
		doTask();
		// The server stops before the second answer, so that submit cannot get through; the dialog
		// then shows the wrong-answer tip.
		StubServer.stop();
		assertEquals(q.getString(R.string.home_datiqiangqian_wrongtip), answer(1));
		// closed: its countdown stops
		quiz.pause().stop().destroy();
		assertFalse(((Handler) ReflectionHelpers.getField(q, "handler")).hasMessages(2));
	}
}
