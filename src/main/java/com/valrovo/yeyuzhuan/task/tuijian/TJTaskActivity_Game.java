/*
 * Shows a pull-to-refresh, paged list of recommended items loaded from a web API for the signed-in
 * account. A background thread runs result(), which fetches the page given by number and parses it
 * into seven parallel lists in jsonanalysis. Handler messages then move the work to the UI thread:
 * handler rebuilds or refreshes the adapter in setupViews, and loading_handler drives the spinner
 * and failure tip. onRefresh resets the page and lists, and onLoadMore moves to the next page;
 * both rerun the same runnable.
 */
package com.valrovo.yeyuzhuan.task.tuijian;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.Constants;
import com.valrovo.yeyuzhuan.MainActivity;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;
import com.valrovo.yeyuzhuan.task.cache.ImageLoader;
import com.valrovo.yeyuzhuan.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TJTaskActivity_Game extends Activity implements XListView.IXListViewListener{
	private LinearLayout task_tuijian_getloading;
	private ImageView task_tuijian_getloading_loadimg;
	private TextView task_tuijian_loadedtips;
	private LoaderAdapter adapter;
	private XListView mListView;
	private Handler mHandler;
	private Animation animation;
	
	private LinearLayout task_tuijian_get;
	
	/**
	 * The seven lists are parallel: index i in each describes the same item. setupViews hands all
	 * of them to the adapter together.
	 */
	private ArrayList<String> ICON_URLS = null;
	private ArrayList<String> allDetails_name= null;
	private ArrayList<String> allDetails_size= null;
	private ArrayList<String> allDetails_canget= null;
	private ArrayList<String> allDetails_minidetail= null;
	private ArrayList<String> dturl= null;
	private ArrayList<String> isvisited= null;
	
	private String list = null;
	/**
	 * Holds the icon URLs of the most recent page only, one slot per JSON entry. setupViews uses
	 * its length as the page size.
	 */
	private String[] urls;
	private boolean had = false;
	
	protected String account;
	protected String List_urls;
	
	protected final String TAG = "ListViewPerformaceActivity";
	private final boolean output = true;
	
	private boolean cannext = false;
	//每次请求为15条数据  当返回数据中的数据小于15时候  将不在允许加载  
	private Boolean finished = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_tuijian_applist);
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mHandler = new Handler();
		ICON_URLS = new ArrayList<String>();
		allDetails_name = new ArrayList<String>();
		allDetails_size = new ArrayList<String>();
		allDetails_canget= new ArrayList<String>();
		allDetails_minidetail= new ArrayList<String>();
		dturl = new ArrayList<String>();
		isvisited = new ArrayList<String>();
		
		mListView = (XListView) findViewById(R.id.xListView);
		mListView.setPullLoadEnable(true);
		SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		account = sp.getString("USER_NAME", "");
		// Base query for the list request. result() appends the page index as &num=, and the
		// account name is URI-encoded so it fits in the query string.
		List_urls = "http://api.rewardapp.example/androidAPI.php?action=Main_task_GetSoftwarelist&type=1&os=android&username="+Uri.encode(account)+Constants.genal(this);
		
		//初始化控件
		task_tuijian_get = (LinearLayout)findViewById(R.id.task_tuijian_get);
		task_tuijian_getloading = (LinearLayout)findViewById(R.id.task_tuijian_getloading);
		task_tuijian_loadedtips = (TextView)findViewById(R.id.task_tuijian_loadedtips);
		task_tuijian_getloading_loadimg = (ImageView)findViewById(R.id.task_tuijian_getloading_loadimg);
		Bitmap bm = Utils.readBitMap(TJTaskActivity_Game.this,R.drawable.task_tuijian_loadimg); 
		BitmapDrawable bd = new BitmapDrawable(bm); 
		task_tuijian_getloading_loadimg.setBackground(bd);
		task_tuijian_getloading_loadimg.setVisibility(View.INVISIBLE);
		//初始化动画旋转效果
		animation = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);  
		animation.setInterpolator(new LinearInterpolator());
		// loading_handler message 1 shows the spinner before the first fetch starts on a worker
		// thread, so the network call stays off the UI thread.
		task_tuijian_getloading_loadimg.startAnimation(animation);
		
		Message message = new Message();
		message.what = 1;
		loading_handler.sendMessage(message);
		new Thread(runnable).start();
	}

	@Override     
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		// Clearing only happens once an adapter exists, which is after the first page has been
		// bound.
		if (adapter != null) {
			ImageLoader imageLoader = adapter.getImageLoader();
			if (imageLoader != null) {
				imageLoader.clearCache();
				adapter.clear();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Issues a GET and reads the whole body in 1024-byte chunks, then decodes it with the platform
	 * default charset. Any I/O error propagates to the caller.
	 */
	public String readParse(String urlPath) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int len = 0;
		URL url = new URL(urlPath);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		InputStream inStream = conn.getInputStream();
		while ((len = inStream.read(data)) != -1) {
			outStream.write(data, 0, len);
		}
		inStream.close();
		return new String(outStream.toByteArray());
	}
	
	/**
	 * Sends the params as a UTF-8 form-encoded POST. It returns the body only on HTTP 200 and null
	 * for any other status.
	 */
	public String doPost(List<NameValuePair> params,String url)
            throws Exception {
        String result = null;
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        if (params != null) {
            HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
            httpPost.setEntity(entity);
        }
        HttpResponse httpResp = httpClient.execute(httpPost);
        if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            result = EntityUtils.toString(httpResp.getEntity(), "UTF-8");
        }
        return result;
    }
	
	/**
	 * Runs on the worker thread. Any fetch or parse failure ends in loading_handler message 2, so
	 * the spinner stops instead of running forever.
	 */
	private void result() {
		try {
			// Example: after two load-mores and no refresh, number is 2 and the request ends in
			// &num=2.
			String newlisturl = List_urls+"&num="+number;
			list = readParse(newlisturl);
			Constants.export("任务——推荐——软件——>接口："+newlisturl, output);
			Constants.export("任务——推荐——软件——>数据："+list, output);
			if(list==null){
				list="";
			}
			jsonanalysis(list);
		}catch(Exception e){
			e.printStackTrace();
			Message message = new Message();
			message.what = 2;
			loading_handler.sendMessage(message);
		}
	}
	
	/*
	 * 解析数据
	 * 加载后刷新UI进行一次绑定；
	 */
	private void jsonanalysis(String string){
		try {
			if(string == null && string.equals("")) {
				had = true;// 没有数据了
			}else{
				JSONArray arr = new JSONArray(string);
				urls = new String[arr.length()];
				for (int i = 0; i < arr.length(); i++) {
					JSONObject entry = (JSONObject) arr.get(i);
					// An icon value of the literal string "null" marks the end of the data. It
					// sets finished and adds nothing to the lists, but the entry still counts
					// toward urls.length.
					if(entry.getString("task_tuijian_icon").equals("null")){
						finished = true;
					}else{
						urls[i] = entry.getString("task_tuijian_icon");
						ICON_URLS.add(entry.getString("task_tuijian_icon"));
						allDetails_name.add(entry.getString("task_tuijian_name"));
						allDetails_size.add(entry.getString("task_tuijian_size"));
						allDetails_canget.add(entry.getString("task_tuijian_gold"));
						allDetails_minidetail.add(entry.getString("task_tuijian_intro"));
						dturl.add(entry.getString("task_tuijian_json"));
						isvisited.add(entry.getString("is_visited"));
					}
				}
				
			}
			// Parsing happens off the UI thread, so binding is posted to handler and runs on the
			// main thread.
			if (!had) {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			} else {
				Message message = new Message();
				message.what = 2;
				loading_handler.sendMessage(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message message = new Message();
			message.what = 2;
			loading_handler.sendMessage(message);
		}
	}
	
	/**
	 * 绑定列表数据
	 */
	private void setupViews() {
		// An empty result still installs a zero-count adapter and the listener, and keeps the
		// spinner showing. This branch does not call onLoad.
		if(ICON_URLS.size()<=0){
			adapter = new LoaderAdapter(0,TJTaskActivity_Game.this,ICON_URLS,allDetails_name,allDetails_size,allDetails_canget,allDetails_minidetail,dturl,isvisited);
			Message message = new Message();
			message.what = 1;
			loading_handler.sendMessage(message);
			mListView.setAdapter(adapter);
			mListView.setXListViewListener(this);
		}else{
			// A page with fewer than 15 entries is taken as the last one. Example: a page of 10
			// entries sets finished and shows the no-more footer.
			if(urls.length<15){
				finished = true;
				mListView.setNoMore();
			}
			if(adapter == null){
				adapter = new LoaderAdapter(ICON_URLS.size(),TJTaskActivity_Game.this,ICON_URLS,allDetails_name,allDetails_size,allDetails_canget,allDetails_minidetail,dturl,isvisited);
				mListView.setAdapter(adapter);
				mListView.setXListViewListener(this);
			}else{
				adapter.refresh(ICON_URLS.size(),TJTaskActivity_Game.this,ICON_URLS,allDetails_name,allDetails_size,allDetails_canget,allDetails_minidetail,dturl,isvisited);
				// Resetting loadingMore lets the list view accept the next load-more request.
				mListView.loadingMore = false;
			}
			// When the first page arrives while the spinner is visible, message 0 removes the
			// loading block one second later.
			if (task_tuijian_getloading_loadimg.getVisibility() == View.VISIBLE) {
				loading_handler.sendMessageDelayed(loading_handler.obtainMessage(0),1000);
			}
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onLoad();
				}
			}, 0);
		}
	}
	
	// 清空原有数据
	private void cleararray() {
		ICON_URLS = new ArrayList<String>();
		allDetails_name = new ArrayList<String>();
		allDetails_size = new ArrayList<String>();
		allDetails_canget= new ArrayList<String>();
		allDetails_minidetail= new ArrayList<String>();
		dturl = new ArrayList<String>();
		isvisited = new ArrayList<String>();
	}
	
	/**
	 * 停止加载后的数据加载
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(dateFormat.format(new Date(System.currentTimeMillis())));
	}
	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		// Clears the no-more footer set by an earlier last page, so paging can resume after the
		// reload from page 0.
		if(finished){
			mListView.clearNoMore();
		}
		finished = false ;
		number = 0 ;
		cleararray();
		new Thread(runnable).start();
		System.out.println("下拉刷新");
	}
	
	int number = 0 ;
	/**
	 * 加载更多
	 */
	@Override
	public void onLoadMore() {
		// Advances the page before the fetch starts. A failed load-more undoes this in
		// loading_handler message 2.
		number++;
		new Thread(runnable).start();
		// finished still reflects the last page parsed, so the footer is set when the previous
		// response was already the last one.
		if(finished){
			mListView.setNoMore();
		}
		System.out.println("上拉加载");
	}
	
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"MM-dd HH:mm");
	/**
	 * Created while the activity is being constructed, so it runs its messages on the main thread.
	 * Only message 1 does anything: it binds the parsed lists.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				break;
			case 1:
				setupViews();
				break;
			}
			super.handleMessage(msg);
		};
	};

	Handler loading_handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Message 0 removes the first child of task_tuijian_get, the loading block, and stops
			// the spinner. After this, task_tuijian_getloading has no parent.
			if (msg.what == 0) {
				task_tuijian_get.removeViewAt(0);
				task_tuijian_getloading_loadimg.clearAnimation();
				task_tuijian_getloading_loadimg.setVisibility(View.INVISIBLE);
			} else if (msg.what == 1) {
				task_tuijian_getloading_loadimg.setVisibility(View.VISIBLE);
				task_tuijian_getloading_loadimg.startAnimation(animation);
			} else if (msg.what == 2) {
				task_tuijian_getloading_loadimg.clearAnimation();
				task_tuijian_loadedtips.setText(getResources().getString(R.string.task_tuijianrenwu_getloaded));
				task_tuijian_loadedtips.setTextSize(17);
				// A failed refresh or load-more stops its indicator. Once the list shows, the tip's
				// view is gone, so the tip shows as a toast; a failed load-more asks for the same
				// page again next time.
				if (task_tuijian_getloading.getParent() == null) {
					Toast.makeText(TJTaskActivity_Game.this, R.string.task_tuijianrenwu_getloaded,
							Toast.LENGTH_SHORT).show();
				}
				if (mListView.loadingMore) {
					number--;
				}
				mListView.loadingMore = false;
				mListView.stopRefresh();
				mListView.stopLoadMore();
				// Tapping the loading block retries the fetch with the current number.
				task_tuijian_getloading.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						task_tuijian_getloading_loadimg.startAnimation(animation);
						new Thread(runnable).start();
					}
				});
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * Shared by onCreate, onRefresh, onLoadMore and the retry click. Each call starts a new thread
	 * that runs result().
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			try {
				result();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back switches the enclosing tab host to its first tab. Returning false leaves the key
        // unconsumed, so the default back handling still runs.
        if (keyCode==KeyEvent.KEYCODE_BACK){
            MainActivity.mTabHost.setCurrentTab(0);
        }
        return false;
    	}
}
