/*
 * Runs a timed quiz over parallel arrays of questions and choices passed in the launching Intent,
 * and pairs each question with an app task opened in TJTaskActivity_Info before the question can
 * be answered. A main-thread Handler drives the flow by message code: 1 shows question num and
 * then 4 reports it as read on a worker thread, 2 is a one-second countdown tick, 0 submits the
 * chosen answer on a worker thread, and 3 shows the verdict. The flag Task_COMPLETE in the
 * "Answer" preferences is cleared before each task launch, and onResume starts the countdown only
 * when it reads true. The next button in the result dialog advances num until every question has
 * been used.
 */
package com.valrovo.yeyuzhuan.home.answer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.Constants;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;
import com.valrovo.yeyuzhuan.task.tuijian.myappinfo.TJTaskActivity_Info;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.json.JSONTokener;

public class QandAActivity extends Activity implements View.OnClickListener{

	/**
	 * Parallel arrays from the Intent, all indexed by num; the length of question_id sets how many
	 * questions are asked.
	 */
	private String[] question_id;
	private String[] question_title;
	private String[] question_choice1;
	private String[] question_choice2;
	private String[] question_choice3;
	private String[] question_choice4;
	private String[] question_choice5;
	/**
	 * App details for the task paired with each question, handed on to TJTaskActivity_Info by
	 * totask().
	 */
	private String[] soft_name;
	private String[] soft_icon;
	private String[] soft_size;
	private String[] soft_detail;
	private LinearLayout home_answer_submitlayout;
	private TextView home_answer_qtitle,home_answer_submitbtn;
	private RadioButton home_answer_qselect1,home_answer_qselect2,home_answer_qselect3,home_answer_qselect4,home_answer_qselect5;
	private RadioGroup home_answer_selectgroup;
	private ImageView home_answer_loading;
	private AnimationDrawable loading_animation;
	/**
	 * Set in onDestroy so that dialogshow does nothing once the activity is gone, for example when
	 * a verdict message arrives late.
	 */
	private boolean closed = false;
	private boolean taskcompleted = false;
	/**
	 * Stays true until the first totask() call; after that, onResume offers the continue dialog
	 * instead of reopening the task.
	 */
	private boolean firstin = true;
	/**
	 * Seconds left. Tick 2 decrements it while isanswered is false, and the timeout fires once it
	 * drops below zero: starting from 20, the label shows 19 down to 0 and the 21st tick ends the
	 * question.
	 */
	private int countdown = 20;
	/**
	 * True pauses the countdown. It starts true and only onResume sets it false.
	 */
	private boolean isanswered = true;
	private boolean ischosed = false;
	/**
	 * Checked button id, which init() renumbers to 1-5 so it can be sent directly as the answer.
	 */
	private int user_choice;
	private String account = "";
	private String url = "";
	/**
	 * Value of "submit" from the AddCoin reply, or "" after a failed parse.
	 */
	private String result ="";
	private String data;
	private int num = 0;
	private AlertDialog dialog;
	private final boolean output = true;  //是否输出
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent sendreult) {
		if(requestCode == 50 && sendreult != null){
			String order = sendreult.getStringExtra("order");
			if(order.equals("finish")){
				this.finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.home_answer_qanda);
		SysApplication.getInstance().addActivity(this);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Intent intent = super.getIntent();   //获取Intent容器
		question_id = intent.getStringArrayExtra("question_id");
		question_title = intent.getStringArrayExtra("question_title");
		question_choice1 = intent.getStringArrayExtra("question_choice1");
		question_choice2 = intent.getStringArrayExtra("question_choice2");
		question_choice3 = intent.getStringArrayExtra("question_choice3");
		question_choice4 = intent.getStringArrayExtra("question_choice4");
		question_choice5 = intent.getStringArrayExtra("question_choice5");
		soft_name = intent.getStringArrayExtra("soft_name");
		soft_icon = intent.getStringArrayExtra("soft_icon");
		soft_size = intent.getStringArrayExtra("soft_size");
		soft_detail = intent.getStringArrayExtra("soft_detail");
		// Sent as username in both requests; it is empty if USER_NAME was never stored.
		account = this.getSharedPreferences("userInfo", MODE_PRIVATE).getString("USER_NAME", "");
		init();
		// The first tick is queued one second out and then reschedules itself, so init() must have
		// found the views it updates.
		handler.sendEmptyMessageDelayed(2, 1*1000);
	}

	/**
	 * Runs on the main thread. The worker threads reach the UI only by sending code 3 from
	 * JSONAnalysis.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				new Thread(runnable).start();
			}else if(msg.what == 1){
				// A choice button shows only when its text is neither empty nor the literal
				// "null"; for example, if choice5 is "null", four buttons remain.
				home_answer_qtitle.setText(question_title[num]);
				if(!question_choice1[num].equals("")&&!question_choice1[num].equals("null")){
					home_answer_qselect1.setVisibility(View.VISIBLE);
					home_answer_qselect1.setText(question_choice1[num]);
				}else{
					home_answer_qselect1.setVisibility(View.GONE);
				}
				if(!question_choice2[num].equals("")&&!question_choice2[num].equals("null")){
					home_answer_qselect2.setVisibility(View.VISIBLE);
				    home_answer_qselect2.setText(question_choice2[num]);
				}else{
					home_answer_qselect2.setVisibility(View.GONE);
				}
				if(!question_choice3[num].equals("")&&!question_choice3[num].equals("null")){
					home_answer_qselect3.setVisibility(View.VISIBLE);
					home_answer_qselect3.setText(question_choice3[num]);
				}else{
					home_answer_qselect3.setVisibility(View.GONE);
				}
				if(!question_choice4[num].equals("")&&!question_choice4[num].equals("null")){
					home_answer_qselect4.setVisibility(View.VISIBLE);
					home_answer_qselect4.setText(question_choice4[num]);
				}else{
					home_answer_qselect4.setVisibility(View.GONE);
				}
				if(!question_choice5[num].equals("")&&!question_choice5[num].equals("null")){
					home_answer_qselect5.setVisibility(View.VISIBLE);
					home_answer_qselect5.setText(question_choice5[num]);
				}else{
					home_answer_qselect5.setVisibility(View.GONE);
				}
				// Each newly shown question is reported as read in the background.
				handler.sendEmptyMessage(4);
			}else if(msg.what == 2){
				if(!isanswered){
					countdown--;
					if(countdown < 0){
						dialogshow("timeout");
						isanswered = true;
						// Clearing the flag means a later onResume does not restart the countdown
						// for this question.
						QandAActivity.this.getSharedPreferences("Answer", MODE_PRIVATE).edit().putBoolean("Task_COMPLETE", false).commit();
					}else{
						buttonchange();
					}
				}
				// Rescheduled on every tick whether or not it counted, so the loop runs until
				// onDestroy removes it.
				handler.sendEmptyMessageDelayed(2, 1000);
			}else if(msg.what == 3){
				loading_animation.stop();
				home_answer_loading.setVisibility(View.GONE);
				home_answer_submitbtn.setVisibility(View.VISIBLE);
				// A null result, or any value other than "true", counts as wrong; this includes ""
				// from a failed parse.
				if(result != null){
					if(result.equals("true")){
						dialogshow("correct");
					}else{
						dialogshow("wrong");
					}
				}else{
					dialogshow("wrong");
				}
			}else if(msg.what == 4){
				new Thread(hadread_runnable).start();
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Finds the views, renumbers the radio buttons and queues message 1 to show the first
	 * question. startbtn_anim(true) also writes the initial 20-second label.
	 */
	private void init(){
		home_answer_submitlayout = (LinearLayout) findViewById(R.id.home_answer_submitlayout);
		home_answer_submitbtn = (TextView) findViewById(R.id.home_answer_submitbtn);
		home_answer_submitbtn.setOnClickListener(this);
		startbtn_anim(true);
		home_answer_loading = (ImageView) findViewById(R.id.home_answer_loading);
		loading_animation = (AnimationDrawable) home_answer_loading.getBackground();
		home_answer_qtitle = (TextView) findViewById(R.id.home_answer_qtitle);
		home_answer_qselect1 = (RadioButton) findViewById(R.id.home_answer_qselect1);
		// Replacing the ids with 1-5 makes the checked id passed to the group listener equal to
		// the choice number.
		home_answer_qselect1.setId(1);
		home_answer_qselect2 = (RadioButton) findViewById(R.id.home_answer_qselect2);
		home_answer_qselect2.setId(2);
		home_answer_qselect3 = (RadioButton) findViewById(R.id.home_answer_qselect3);
		home_answer_qselect3.setId(3);
		home_answer_qselect4 = (RadioButton) findViewById(R.id.home_answer_qselect4);
		home_answer_qselect4.setId(4);
		home_answer_qselect5 = (RadioButton) findViewById(R.id.home_answer_qselect5);
		home_answer_qselect5.setId(5);
		home_answer_selectgroup = (RadioGroup) findViewById(R.id.home_answer_selectgroup);
		home_answer_selectgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				ischosed = true;
				user_choice = checkedId;
			}
		});
		handler.sendEmptyMessage(1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		taskcompleted = QandAActivity.this.getSharedPreferences("Answer", MODE_PRIVATE).getBoolean("Task_COMPLETE", false);
		if(taskcompleted){
			isanswered = false;
		}else{
			if(firstin){
				totask();
			}else{
				dialogshow("continuetask");
			}
		}
		MobclickAgent.onResume(QandAActivity.this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(QandAActivity.this);
	}
	/**
	 * 获取金币
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try{
				// Runs on a worker thread. It sends the current qid and choice number 1-5 to
				// AddCoin, plus the suffix from Constants.genal.
				url = "http://api.quizapp.example/androidAPI.php?action=AddCoin" +
						"&type=question" +
						"&username=" + account + 
						"&qid=" +question_id[num] +
						"&answer=" + user_choice +
						Constants.genal(QandAActivity.this);
				data = getURLResponse(url);
				Constants.export("首页——问答抢钱——获取金币——>接口：" + url, output );
				Constants.export("首页——问答抢钱——获取金币——>数据：" + data, output );
				// An empty reply fails parsing in JSONAnalysis, which sets result to "" and so
				// shows the wrong dialog.
				if(data == null){
					data = "";
				}
				JSONAnalysis(data);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	Runnable hadread_runnable = new Runnable() {
		@Override
		public void run() {
			try{
				// Marks the current question as read; the reply is only logged.
				url = "http://api.quizapp.example/androidAPI.php?action=questionData" +
						"&qid=" + question_id[num] + "&username=" + account  +
						Constants.genal(QandAActivity.this);
				data = getURLResponse(url);
				Constants.export("首页——问答抢钱——通知已阅——>接口：" + url, output);
				Constants.export("首页——问答抢钱——通知已阅——>数据：" + data, output);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	/**
	 * Pauses the countdown and clears the task flag before opening the app task for question num.
	 * The outcome returns through onActivityResult under request code 50.
	 */
	private void totask(){
		isanswered = true;
		QandAActivity.this.getSharedPreferences("Answer", MODE_PRIVATE).edit().putBoolean("Task_COMPLETE", false).commit();
		Intent intent = new Intent(QandAActivity.this,TJTaskActivity_Info.class);
		intent.putExtra("url", soft_detail[num]);
		intent.putExtra("name", soft_name[num]);
		intent.putExtra("size", soft_size[num]);
		intent.putExtra("isfromanswer", true);
		intent.putExtra("iconurl", soft_icon[num]);
		startActivityForResult(intent, 50);
		firstin = false;
	}

	/**
	 * Blocking GET with 50-second connect and read timeouts, so it must run off the main thread.
	 * It returns the body with each line ended by "\n", or "" if the request fails before any line
	 * is read.
	 */
	private String getURLResponse(String urlString){
		HttpURLConnection conn = null;
		InputStream is = null;
		String resultData = "";
		try{
			URL url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(true);
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(50000);
			conn.setReadTimeout(50000);
			// The status is only logged. For an error status getInputStream throws, and the method
			// returns what was read so far, which is empty.
			int code = conn.getResponseCode();
			Constants.export(code + "", output);
			is = conn.getInputStream();
			String readLine = null;
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader bufferReader = new BufferedReader(isr);
			while((readLine = bufferReader.readLine()) != null){
				resultData += readLine + "\n";
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(is != null){
				try{
					is.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
			if(conn != null){
				conn.disconnect();
			}
		}
		return resultData;
	}

	/**
	 * Expects a JSON object with a string "submit"; any parse error, non-object value or missing
	 * key sets result to "". Message 3 is sent in every case, so the loading spinner is always
	 * replaced by the submit button.
	 */
	protected void JSONAnalysis(String string) {
		try {
			JSONTokener tokener = new JSONTokener(string);
			JSONObject reply = (JSONObject) tokener.nextValue();
			result = reply.getString("submit");
		} catch (Exception e) {
			e.printStackTrace();
			result = "";
		}
		handler.sendEmptyMessage(3);
	}
	/**
	 * Slides the submit layout over 300 ms, from its layout height to 45 dp less when show is
	 * true, and the reverse otherwise. Showing also refreshes the countdown label.
	 */
	private void startbtn_anim(boolean show){
		TranslateAnimation animation = null;
		if(show){
			animation = new TranslateAnimation(0,0,home_answer_submitlayout.getLayoutParams().height,
					home_answer_submitlayout.getLayoutParams().height - dip2px(45));
			animation.setDuration(300);
			buttonchange();
		}else{
			animation = new TranslateAnimation(0,0,
					home_answer_submitlayout.getLayoutParams().height - dip2px(45),
					home_answer_submitlayout.getLayoutParams().height);
		}
		animation.setDuration(300);
		home_answer_submitlayout.startAnimation(animation);
	}
	private void cleanchoicebtn(){
		home_answer_qselect1.setChecked(false);
		home_answer_qselect2.setChecked(false);
		home_answer_qselect3.setChecked(false);
		home_answer_qselect4.setChecked(false);
		home_answer_qselect5.setChecked(false);
	}

	/**
	 * For example, with countdown at 7 the label reads "提   交  (7秒)".
	 */
	private void buttonchange(){
		home_answer_submitbtn.setText("提   交  (" + countdown + "秒)");
	}
	/**
	 * A first back press on the dialog closes both the dialog and the activity. Returning false
	 * lets the key event continue.
	 */
	DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
				dialog.dismiss();
				startbtn_anim(false);
				finish();
				overridePendingTransition(R.anim.slide_left, R.anim.slide_left);
			}
			return false;
		}
	};
	/**
	 * Builds the result dialog only while the activity is alive. The back button is always shown;
	 * next is shown by default and continue is hidden, and each type then adjusts them and the tip
	 * text.
	 */
	private void dialogshow(String type){
		if(closed == false){
			dialog = new AlertDialog.Builder(QandAActivity.this).create();
			dialog.setOnKeyListener(keylistener);
			dialog.setCancelable(false);
			// The layout is set after show() because AlertDialog installs its own content when
			// first shown and would replace a layout set earlier.
			dialog.show();
			dialog.setContentView(R.layout.dialog_qiangda);
			TextView home_answer_dialog_tips = (TextView) dialog.findViewById(R.id.home_answer_dialog_tips);
			TextView home_datiqiangqian_nextbutton = (TextView) dialog.findViewById(R.id.home_datiqiangqian_nextbutton);
			home_datiqiangqian_nextbutton.setOnClickListener(this);
			home_datiqiangqian_nextbutton.setVisibility(View.VISIBLE);
			TextView home_datiqiangqian_continuebutton = (TextView) dialog.findViewById(R.id.home_datiqiangqian_continuebutton);
			home_datiqiangqian_continuebutton.setOnClickListener(this);
			home_datiqiangqian_continuebutton.setVisibility(View.GONE);
			View home_datiqiangqian_fengexian = dialog.findViewById(R.id.home_datiqiangqian_fengexian);
			TextView home_datiqiangqian_backbutton = (TextView) dialog.findViewById(R.id.home_datiqiangqian_backbutton);
			home_datiqiangqian_backbutton.setOnClickListener(this);
			if(type.equals("correct")){
				home_answer_dialog_tips.setText(getResources().getString(R.string.home_datiqiangqian_correcttip));
				home_datiqiangqian_fengexian.setVisibility(View.VISIBLE);
			}else if(type.equals("wrong")){
				home_answer_dialog_tips.setText(getResources().getString(R.string.home_datiqiangqian_wrongtip));
				home_datiqiangqian_fengexian.setVisibility(View.VISIBLE);
			}else if(type.equals("timeout")){
				home_answer_dialog_tips.setText(getResources().getString(R.string.home_datiqiangqian_timeouttip));
				home_datiqiangqian_fengexian.setVisibility(View.VISIBLE);
			}else if(type.equals("finish")){
				home_answer_dialog_tips.setText(getResources().getString(R.string.home_datiqiangqian_finishtip));
				home_datiqiangqian_nextbutton.setVisibility(View.GONE);
				home_datiqiangqian_fengexian.setVisibility(View.GONE);
			}else if(type.equals("continuetask")){
				home_datiqiangqian_nextbutton.setVisibility(View.GONE);
				home_datiqiangqian_fengexian.setVisibility(View.VISIBLE);
				home_datiqiangqian_continuebutton.setVisibility(View.VISIBLE);
				home_answer_dialog_tips.setText(getResources().getString(R.string.home_datiqiangqian_continuetip));
			}
		}
	}
	/**
	 * Rounds to the nearest pixel; for example, at density 3.0, 45 dp gives 135 + 0.5, which
	 * truncates to 135.
	 */
	private int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Back plays the slide-out, finishes the activity, and still passes the key on to the
	 * superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			startbtn_anim(false);
			this.finish();
			overridePendingTransition(R.anim.slide_left, R.anim.slide_left);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {	
		super.onDestroy();
		// Pending tick messages are removed here, and closed blocks any later dialogs.
		closed = true;
		handler.removeMessages(2);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.home_answer_submitbtn:
			// Submitting sets isanswered, which stops the countdown, then swaps the button for the
			// loading animation until message 3 arrives.
			if(ischosed){
				isanswered = true;
				handler.sendEmptyMessage(0);
				home_answer_loading.setVisibility(View.VISIBLE);
				home_answer_submitbtn.setVisibility(View.GONE);
				loading_animation.start();
			}else{
				Toast.makeText(QandAActivity.this, "请选择一个答案作答！", Toast.LENGTH_LONG).show();
			}

			break;
		case R.id.home_datiqiangqian_nextbutton:
			dialog.dismiss();
			num++;
			// num has already been advanced, so equality with the length means every question has
			// been shown.
			if(num >= question_id.length){
				dialogshow("finish");
			}else{
				countdown = 20;
				buttonchange();
				cleanchoicebtn();
				// ischosed is reset after the buttons are cleared, so a listener call made during
				// clearing cannot leave it set.
				ischosed = false;
				// totask() opens the next question's app task, and message 1 shows the question
				// behind it. The countdown stays paused until onResume finds the flag set.
				totask();
				handler.sendEmptyMessage(1);
			}
			break;
		case R.id.home_datiqiangqian_continuebutton:
			dialog.dismiss();
			totask();
			break;
		case R.id.home_datiqiangqian_backbutton:
			dialog.dismiss();
			startbtn_anim(false);
			// The flag is cleared on leaving so that no earlier task completion carries over.
			QandAActivity.this.getSharedPreferences("Answer", MODE_PRIVATE).edit().putBoolean("Task_COMPLETE", false).commit();
			finish();
			overridePendingTransition(R.anim.slide_left, R.anim.slide_left);
			break;
		}
	}
}
