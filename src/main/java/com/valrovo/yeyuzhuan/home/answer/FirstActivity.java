/*
 * Shows the quiz entry screen, fetches the current batch of questions in the background and
 * enables a start button that passes them on to QandAActivity. Each onResume sends message 0 to
 * the handler, which runs the runnable on a new thread. The runnable builds the request from the
 * stored user name, downloads the body with getURLResponse and parses it in JSONAnalysis. Parsing
 * fills the eleven parallel arrays and posts message 1, or posts message 2 on any parse error, so
 * the UI updates back on the main thread. init must run before onResume, because the loading and
 * error helpers use the views it looks up.
 */
package com.valrovo.yeyuzhuan.home.answer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.Constants;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;
import com.valrovo.yeyuzhuan.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirstActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Created in onCreate on the main thread, so handleMessage always runs there; the worker
	 * thread only posts messages 0 to 2 to it.
	 */
	Handler handler;
	Runnable runnable;
	
	/**
	 * Written only by the message 1 branch; onClick opens the quiz only while it is true.
	 */
	private boolean canstart = false;
	
	private LinearLayout home_datiqiangqian_neterrorlayout, home_datiqiangqian_loadlayout;
	private ImageView home_answer_first_background, home_datiqiangqian_loadimg;
	private TextView home_answer_first_startbtn;
	
	private Animation animation;
	
	private String account = "";
	
	/**
	 * url and data are written on the worker thread; data keeps the last raw response body.
	 */
	private String url = "", data;
	/**
	 * These eleven arrays are parallel: index i in each holds one field of the i-th JSON object,
	 * and all have the same length after a successful parse.
	 */
	private String[] question_id;
	private String[] question_title;
	private String[] question_choice1;
	private String[] question_choice2;
	private String[] question_choice3;
	private String[] question_choice4;
	private String[] question_choice5;
	private String[] soft_name;
	private String[] soft_icon;
	private String[] soft_size;
	private String[] soft_detail;
	
	/**
	 * Passed as the second argument to every Constants.export call in this class.
	 */
	private final boolean output = true;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_answer_first);
		SysApplication.getInstance().addActivity(this);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				// what 0 starts a fetch, what 1 means the arrays are filled, and what 2 means
				// parsing failed.
				if(msg.what==0){
					new Thread(runnable).start();
				}else if(msg.what==1){
					// An empty array, or a first id that is empty or the literal "null" (what
					// org.json getString returns for a JSON null), leaves the button grey and
					// disabled.
					if(question_id.length==0||question_id[0].equals("null")||question_id[0].equals("")){  //判断是否还可回答
						canstart = false;
						home_answer_first_startbtn.setBackgroundColor(getResources().getColor(R.color.huibai));
					}else{
						canstart = true;
						home_answer_first_startbtn.setBackgroundColor(getResources().getColor(R.color.bottom));
					}
					loading_anim(false);
					startbtn_anim(true);
				}else if(msg.what==2){
					loading_anim(false);
					neterror_show(true);
				}
				super.handleMessage(msg);
			}
			
		};
		
		runnable = new Runnable(){

			@Override
			public void run() {
				try {
					// The user name is appended raw, followed by whatever Constants.genal adds;
					// account is refreshed in onResume just before message 0 is sent.
					url = "http://api.quizapp.example/androidAPI.php?action=questionData&qid=&username="+account+Constants.genal(FirstActivity.this);
					data = getURLResponse(url);
					Constants.export("首页——问答抢钱——获取数据——>接口："+url,output);
					Constants.export("首页——问答抢钱——获取数据——>数据："+data,output);
					// getURLResponse returns "" rather than null on failure, so an empty body
					// reaches JSONAnalysis, fails to parse and shows the network error layout.
					if(data==null){
						data = "";
					}
					JSONAnalysis(data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		};
		
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); 
		// Reading the name here, not in onCreate, picks up a login that changed while this screen
		// was in the background.
		SharedPreferences preferences = getSharedPreferences("userInfo", MODE_PRIVATE);
		account = preferences.getString("USER_NAME", "");
		
		// Data is fetched again on every resume, so coming back from the quiz refreshes whether
		// questions remain.
		handler.sendEmptyMessage(0);
		loading_anim(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * A method to initial widgets
	 */
	private void init(){
		// The error layout itself is the retry target; onClick handles its taps.
		home_datiqiangqian_neterrorlayout = (LinearLayout)findViewById(R.id.home_datiqiangqian_neterrorlayout);
		home_datiqiangqian_neterrorlayout.setOnClickListener(this);
		
		home_answer_first_background = (ImageView)findViewById(R.id.home_answer_first_background);
		Bitmap bitmap = Utils.readBitMap(FirstActivity.this, R.drawable.home_datijiangqian_background_first);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);  //设置背景图片
		home_answer_first_background.setBackground(bitmapDrawable);
		
		home_answer_first_startbtn = (TextView)findViewById(R.id.home_answer_first_startbtn);
		home_answer_first_startbtn.setOnClickListener(this);
		
		home_datiqiangqian_loadlayout = (LinearLayout)findViewById(R.id.home_datiqiangqian_loadlayout);
		home_datiqiangqian_loadimg = (ImageView)findViewById(R.id.home_datiqiangqian_loadimg);
		bitmap = Utils.readBitMap(FirstActivity.this, R.drawable.task_tuijian_loadimg);
		bitmapDrawable = new BitmapDrawable(bitmap);  //设置背景图片
		home_datiqiangqian_loadimg.setBackground(bitmapDrawable);
		
		// The linear interpolator gives the loading spinner a constant rotation speed.
		animation = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
		animation.setInterpolator(new LinearInterpolator());
	}
	
	/**
	 * A method to start the loading anim or stop
	 */
	private void loading_anim(boolean isshow){
		if(isshow){
			home_datiqiangqian_loadlayout.setVisibility(View.VISIBLE);
			home_datiqiangqian_loadimg.startAnimation(animation);
		}else{
			home_datiqiangqian_loadimg.clearAnimation();
			home_datiqiangqian_loadlayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A Method to control the start button anim
	 */
	private void startbtn_anim(boolean isshow){
		TranslateAnimation animation;
		if(isshow){
			// Slides the button up by 45dp from an offset equal to its layout height. For example,
			// with a height of 150px at density 2, it moves from 150 to 60 over 300 ms.
			animation = new TranslateAnimation(0, 0, home_answer_first_startbtn.getLayoutParams().height, home_answer_first_startbtn.getLayoutParams().height-dip2px(45));
		}else{
			// This is the reverse of the slide above; it is used after the quiz screen is
			// launched.
			animation = new TranslateAnimation(0, 0, home_answer_first_startbtn.getLayoutParams().height-dip2px(45), home_answer_first_startbtn.getLayoutParams().height);
		}
		animation.setDuration(300);
		home_answer_first_startbtn.startAnimation(animation);
	}
	
	/**
	 * A method to show the net error layout
	 */
	private void neterror_show(boolean show){
		// The error layout and the background image are shown one at a time; each call hides one
		// and shows the other.
		if(show){
			home_datiqiangqian_neterrorlayout.setVisibility(View.VISIBLE);
			home_answer_first_background.setVisibility(View.GONE);
		}else{
			home_datiqiangqian_neterrorlayout.setVisibility(View.GONE);
			home_answer_first_background.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A method to get the data
	 */
	private String getURLResponse(String urlStr) {
		HttpURLConnection conn = null;
		InputStream in = null;
		String resultData = "";
		// Any exception, including a non-2xx response when getInputStream is read, is printed and
		// leaves resultData holding whatever was read so far.
		try {
			URL url = new URL(urlStr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(true);
			conn.setRequestMethod("GET");
			// The connect and read timeouts are each 50 seconds, so a dead network can hold the
			// worker thread for some time before message 2 appears.
			conn.setConnectTimeout(50000);
			conn.setReadTimeout(50000);
			int CODE = conn.getResponseCode();
			Constants.export(""+CODE,output);
			in = conn.getInputStream();
            InputStreamReader isr=new InputStreamReader(in);          
            BufferedReader bufferReader=new BufferedReader(isr);
            String inputLine  = "";
            while((inputLine   =   bufferReader.readLine())  !=   null){
            	// A newline is added after each line, so the result always ends with "\n" when the
            	// body is non-empty; JSONArray ignores the trailing whitespace.
            	resultData += inputLine + "\n";
            }
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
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
	 * A method to Analysis the JSON
	 * 
	 * [{"id":"题目ID","title":"题目标题","choice1":"选项1","choice2":"选项2","choice3":"选项3","choice4":"选项4","choice5":"选项5","name":"软件名称","icon":"软件图标","size":"软件大小","detail":"软件详情"}]
	 */
	private void JSONAnalysis(String data){
		try{
			// Throws on any body that is not a JSON array (for example "" or an object), which
			// sends the catch branch to message 2.
			JSONArray jsonArray = new JSONArray(data);
			question_id = new String[jsonArray.length()];
			question_title = new String[jsonArray.length()];
			question_choice1 = new String[jsonArray.length()];
			question_choice2 = new String[jsonArray.length()];
			question_choice3 = new String[jsonArray.length()];
			question_choice4 = new String[jsonArray.length()];
			question_choice5 = new String[jsonArray.length()];
			soft_name = new String[jsonArray.length()];
			soft_icon = new String[jsonArray.length()];
			soft_size = new String[jsonArray.length()];
			soft_detail = new String[jsonArray.length()];
			for(int i=0;i<jsonArray.length();i++){
				// A missing key in any element throws from getString, so one incomplete question
				// fails the whole batch.
				JSONObject question = (JSONObject)jsonArray.get(i);
				question_id[i] = question.getString("id");
				question_title[i] = question.getString("title");
				question_choice1[i] = question.getString("choice1");
				question_choice2[i] = question.getString("choice2");
				question_choice3[i] = question.getString("choice3");
				question_choice4[i] = question.getString("choice4");
				question_choice5[i] = question.getString("choice5");
				soft_name[i] = question.getString("name");
				soft_icon[i] = question.getString("icon");
				soft_size[i] = question.getString("size");
				soft_detail[i] = question.getString("detail");
			}
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}catch(Exception e){
			e.printStackTrace();
			handler.sendEmptyMessage(2);
		}
	}

	/**
	 * A Method to deal the click event
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// Retry: this hides the error layout, shows the spinner and fetches again, the same way
		// onResume does.
		case R.id.home_datiqiangqian_neterrorlayout:
			neterror_show(false);
			loading_anim(true);
			handler.sendEmptyMessage(0);
			break;
		case R.id.home_answer_first_startbtn:
			if(canstart){
				Intent intent = new Intent(FirstActivity.this, QandAActivity.class);
				Bundle bundle = new Bundle();
				// The bundle keys match the field names, and QandAActivity receives all eleven
				// arrays with the same indexing.
				bundle.putStringArray("question_id", question_id);
				bundle.putStringArray("question_title", question_title);
				bundle.putStringArray("question_choice1", question_choice1);
				bundle.putStringArray("question_choice2", question_choice2);
				bundle.putStringArray("question_choice3", question_choice3);
				bundle.putStringArray("question_choice4", question_choice4);
				bundle.putStringArray("question_choice5", question_choice5);
				bundle.putStringArray("soft_name", soft_name);
				bundle.putStringArray("soft_icon", soft_icon);
				bundle.putStringArray("soft_size", soft_size);
				bundle.putStringArray("soft_detail", soft_detail);
				intent.putExtras(bundle);
				startActivity(intent);
				// The button slides back down so that it can slide up again after the next fetch
				// on resume.
				startbtn_anim(false);
				overridePendingTransition(R.anim.slide_left, R.anim.slide_left);
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This stops the spinner animation so it does not keep running on the destroyed view.
		loading_anim(false);
	}

	private int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel. For example, 45dp at density 2.0 gives 90.5,
		// which becomes 90px, and at density 1.5 gives 68.0, which becomes 68px.
		return (int) (dpValue * scale + 0.5f);
	}
	
}
