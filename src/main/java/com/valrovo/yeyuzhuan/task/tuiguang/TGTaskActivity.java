/*
 * Shows the referral-program screen: intro texts with reward figures colored red, two stored links
 * that can be opened or copied, a share picture that can be shown or downloaded, and icons that
 * lead to a share screen. The picture address is read once into picurl in onCreate. The download
 * button starts connectNet on a new thread; it fetches bytes through getImage and readStream,
 * decodes them into mBitmap, then starts saveFileRunnable, which writes code.jpg under path. Both
 * worker runnables report results to handler as codes 0 to 3, which become toasts. onDestroy
 * deletes a file whose name comes from picurl, and the back key switches the main tab host to its
 * first tab.
 */
package com.valrovo.yeyuzhuan.task.tuiguang;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.MainActivity;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.home.qiandao.Qiandao_share;
import com.valrovo.yeyuzhuan.more.More_tuiguangmiji_picdialog;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;
import com.valrovo.yeyuzhuan.task.cache.ImageLoader;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * 推广页
 */
public class TGTaskActivity extends Activity implements OnClickListener{
	private ImageView share;
	private TextView more_tuiguang_text1;
	private TextView more_tuiguang_text212;
	private TextView more_tuiguang_text222;
	private TextView more_tuiguang_text232;
	private TextView more_tuiguang_text242;
	private Button more_tuiguang_text31_button1;
	private Button more_tuiguang_text31_button2;
	private Button more_tuiguang_text32_button1;
	private Button more_tuiguang_text32_button2;
	private Button more_tuiguang_text33_button1;
	private Button more_tuiguang_text33_button2;
	private TextView more_tuiguang_text4;
	private ImageView more_tuijianmiji_wechat;
	private ImageView more_tuijianmiji_moments;
	private ImageView more_tuijianmiji_tengxunweibo;
	private ImageView more_tuijianmiji_xinlangweibo;
	private ImageView more_tuijianmiji_qq;
	private ImageView more_tuijianmiji_qzone;
	private ImageView more_tuijianmiji_sms;
	private ImageView more_tuijianmiji_email;
	
	private ImageLoader mImageLoader;
	private SharedPreferences sp;
	/**
	 * The downloaded picture is always written to path + mFileName, so each download overwrites
	 * the last one; path ends in a slash so the plain concatenation forms a valid file path.
	 */
	private final String mFileName = "code.jpg";
	private final String path = Environment.getExternalStorageDirectory()+"/yeyuzhuan/sharepic/";
    /**
     * Written by connectNet and read by saveFileRunnable; the save thread is only started after
     * this field holds a decoded bitmap.
     */
    private Bitmap mBitmap;
    /**
     * Empty when no "tuiguangPIC" value is stored; getImage then fails on new URL("") and the user
     * sees the code 3 toast.
     */
    private String picurl = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_tuiguang);
		SysApplication.getInstance().addActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		sp = this.getSharedPreferences("userInfo", MODE_PRIVATE);
		mImageLoader = new ImageLoader(this);
		// Read only here, so a change to the stored picture address is not seen until the activity
		// is created again.
		picurl = sp.getString("tuiguangPIC", "");
		init();
	}
	public ImageLoader getImageLoader() {
		return this.mImageLoader;
	}
	private void init() {
		share = (ImageView) findViewById(R.id.share);
		// The top share icon sends "which" = "qiandao", while the bottom icons handled in onClick
		// send "more".
		share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TGTaskActivity.this, Qiandao_share.class);
				intent.putExtra("which", "qiandao");
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left, R.anim.slide_left);
			}
		});
		more_tuiguang_text1 = (TextView)findViewById(R.id.more_tuiguang_text1);
		SpannableString introText = new SpannableString("业余赚提供推广任务,邀请好友下载使用业余赚便可获得丰厚金币和分成。(10万金币+35%任务分成)");
		// Span offsets count Java chars: the string is 48 chars long and "(" sits at index 33, so
		// 33..48 colors "(10万金币+35%任务分成)" including both brackets; editing the text means
		// recounting, and an end past the length throws.
		introText.setSpan(new ForegroundColorSpan(Color.RED), 33, 48, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		more_tuiguang_text1.setText(introText);
		
		more_tuiguang_text212 = (TextView)findViewById(R.id.more_tuiguang_text212);
		SpannableString rewardText = new SpannableString("受邀用户A安装注册后奖5万金币,完成一个任务再奖5万金币。");
		// Index 11 is the first "5" and index 24 the second, so each four-char range covers one
		// "5万金币".
		rewardText.setSpan(new ForegroundColorSpan(Color.RED), 11, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		rewardText.setSpan(new ForegroundColorSpan(Color.RED), 24, 28, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		more_tuiguang_text212.setText(rewardText);
		
		more_tuiguang_text222 = (TextView)findViewById(R.id.more_tuiguang_text222);
		SpannableString level1Text = new SpannableString("受邀用户A完成应用任务,您可获得20%分成。");
		// 16..21 covers "20%分成", ending before the final "。".
		level1Text.setSpan(new ForegroundColorSpan(Color.RED), 16, 21, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		more_tuiguang_text222.setText(level1Text);
		
		more_tuiguang_text232 = (TextView)findViewById(R.id.more_tuiguang_text232);
		SpannableString level2Text = new SpannableString("受邀用户A邀请B(即二级好友)完成应用任务,您可获得10%分成。");
		// 26..31 covers "10%分成" after the 26 chars up to "获得".
		level2Text.setSpan(new ForegroundColorSpan(Color.RED), 26, 31, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		more_tuiguang_text232.setText(level2Text);
		
		more_tuiguang_text242 = (TextView)findViewById(R.id.more_tuiguang_text242);
		SpannableString level3Text = new SpannableString("B邀请C(即三级好友)完成应用任务,您可获得5%分成。");
		// 22..26 covers "5%分成", one char shorter than the other two levels.
		level3Text.setSpan(new ForegroundColorSpan(Color.RED), 22, 26, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		more_tuiguang_text242.setText(level3Text);
		
		more_tuiguang_text31_button1 = (Button) findViewById(R.id.more_tuiguang_text31_button1);
		more_tuiguang_text31_button1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();        
				intent.setAction("android.intent.action.VIEW");    
				// The stored string is parsed and sent as is. With no saved value nothing is
				// opened: no app handles a view of an empty Uri.
				Uri content_url = Uri.parse(sp.getString("tuiguangURL", ""));   
				intent.setData(content_url);
				if (!content_url.toString().equals(""))
					startActivity(intent);
			}
		});
		more_tuiguang_text31_button2 = (Button) findViewById(R.id.more_tuiguang_text31_button2);
		more_tuiguang_text31_button2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toast appears only when the clipboard reads back text equal to what was just
				// set.
				String copyText = sp.getString("tuiguangURL", "");
				//先获取剪切板的实例
				ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				//复制到剪切板
				cmb.setText(copyText);
				//复制成功则提示用户
				if (cmb.getText().equals(copyText)) {
					Toast.makeText(TGTaskActivity.this, "已复制到剪贴板", 
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		more_tuiguang_text32_button1 = (Button) findViewById(R.id.more_tuiguang_text32_button1);
		more_tuiguang_text32_button1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();        
				intent.setAction("android.intent.action.VIEW");    
				// Same open-link behaviour as the first button, but with the value stored under
				// "tuiguangPKG".
				Uri content_url = Uri.parse(sp.getString("tuiguangPKG", ""));   
				intent.setData(content_url);
				if (!content_url.toString().equals(""))
					startActivity(intent);
			}
		});
		more_tuiguang_text32_button2 = (Button)findViewById(R.id.more_tuiguang_text32_button2);
		more_tuiguang_text32_button2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String copyText = sp.getString("tuiguangPKG", "");
				//先获取剪切板的实例
				ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				//复制到剪切板
				cmb.setText(copyText);
				//复制成功则提示用户
				if (cmb.getText().equals(copyText)) {
					Toast.makeText(TGTaskActivity.this, "已复制到剪贴板", 
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		//用二维码分享
		more_tuiguang_text33_button1 = (Button) findViewById(R.id.more_tuiguang_text33_button1);
		more_tuiguang_text33_button1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// picurl is passed even when it is empty; the dialog decides what to show in that
				// case.
				Intent intent = new Intent(TGTaskActivity.this, More_tuiguangmiji_picdialog.class);
				intent.putExtra("url", picurl);
				startActivity(intent);
			}
		});
		more_tuiguang_text33_button2 = (Button) findViewById(R.id.more_tuiguang_text33_button2);
		more_tuiguang_text33_button2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			// 在SDcard上准备一个用来保存图片的文件夹yeyuzhuan/sharepic。
				File dirFile = new File(path);
				if(!dirFile.exists()){
					dirFile.mkdir(); 
				}
				// The network fetch runs on its own thread; the toasts still appear on the UI
				// because results go through handler.
				new Thread(connectNet).start();
			}
		});
		more_tuiguang_text4 = (TextView)findViewById(R.id.more_tuiguang_text4);
		more_tuijianmiji_wechat = (ImageView) findViewById(R.id.more_tuijianmiji_wechat);
		more_tuijianmiji_wechat.setOnClickListener(this);
		more_tuijianmiji_moments = (ImageView) findViewById(R.id.more_tuijianmiji_moments);
		more_tuijianmiji_moments.setOnClickListener(this);
		more_tuijianmiji_tengxunweibo = (ImageView) findViewById(R.id.more_tuijianmiji_tengxunweibo);
		more_tuijianmiji_tengxunweibo.setOnClickListener(this);
		more_tuijianmiji_xinlangweibo = (ImageView) findViewById(R.id.more_tuijianmiji_xinlangweibo);
		more_tuijianmiji_xinlangweibo.setOnClickListener(this);
		more_tuijianmiji_qq = (ImageView) findViewById(R.id.more_tuijianmiji_qq);
		more_tuijianmiji_qq.setOnClickListener(this);
		more_tuijianmiji_qzone = (ImageView) findViewById(R.id.more_tuijianmiji_qzone);
		more_tuijianmiji_qzone.setOnClickListener(this);
		more_tuijianmiji_sms = (ImageView) findViewById(R.id.more_tuijianmiji_wangpan);
		more_tuijianmiji_sms.setOnClickListener(this);
		more_tuijianmiji_email = (ImageView) findViewById(R.id.more_tuijianmiji_bbs);
		more_tuijianmiji_email.setOnClickListener(this);
	}
		/**
		 * 根据URL地址加载image图片，存到SDCard
		 */
		private Runnable connectNet = new Runnable() {
			@Override
			public void run() {
				try {
					//调用getImage方法，通过图片的url地址，下载图片数据，再转换成byte字节
					byte[] data = getImage(picurl); 
					// A null result means the response status was not 200, reported as code 2.
					// When decodeByteArray yields no bitmap, neither thread sends a message, so no
					// toast appears.
					if(data != null){
						//把byte字节加载成图片Bitmap
						mBitmap=BitmapFactory.decodeByteArray(data, 0, data.length);
						if(mBitmap != null)
							new Thread(saveFileRunnable).start();
					}else {
						Message msg = new Message();
						msg.what = 2;
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = 3;
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		};
		/**
		 * 把图片保存到sd卡
		 */
		private Runnable saveFileRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					// Only IOException from opening or writing the file becomes code 1.
					saveFile(mBitmap, mFileName);
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				} catch (IOException e) {
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		};
	
		
		
		/**
		 * Codes: 0 saved (the toast shows the full path), 1 write failed, 2 non-200 response, 3
		 * exception while fetching.
		 */
		Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				if(msg.what == 0){
					Toast.makeText(TGTaskActivity.this, "图片保存成功\n"+path+mFileName, Toast.LENGTH_LONG).show();;
				}else if (msg.what == 1) {
					Toast.makeText(TGTaskActivity.this, "图片保存失败", Toast.LENGTH_LONG).show();;
				}else if (msg.what == 2) {
					Toast.makeText(TGTaskActivity.this, "Image error!", Toast.LENGTH_LONG).show();;
				}else if (msg.what == 3) {
					Toast.makeText(TGTaskActivity.this, "无法链接网络！", Toast.LENGTH_LONG).show();;
				}
				super.handleMessage(msg);
			}
		};
	
	/**
	 * 通过url下载图片数据，再转换成byte字节
	 */
	public byte[] getImage(String path) throws Exception {
		// The connect timeout is 5 seconds and no read timeout is set. getInputStream runs before
		// the status check, and it throws for error statuses, so those reach connectNet as
		// exceptions (code 3) rather than as the null return.
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5 * 1000);
		conn.setRequestMethod("GET");
		InputStream inStream = conn.getInputStream();
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			return readStream(inStream);
		}
		return null;
	}
	/*
	 * 从网络得到数据流
	 */
	public byte[] readStream(InputStream inStream) throws Exception {
		// Collects the whole body in memory in reads of up to 1024 bytes until read returns -1; a
		// 2500-byte body could arrive as 1024, 1024 and 452 bytes. Both streams are closed, but
		// only when no exception interrupts the loop.
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();
		return outStream.toByteArray();
	}
	
	/**
	 * Writes the bitmap as JPEG at quality 80, replacing any existing file of that name.
	 */
	public void saveFile(Bitmap bm, String fileName) throws IOException {
		File dirFile = new File(path);
		if(!dirFile.exists()){
			dirFile.mkdirs(); // 在SDcard上准备一个用来保存图片的文件夹yeyuzhuan/sharepic
		}
		File myCaptureFile = new File(path+fileName);// 保存图片的文件code.jpg
		BufferedOutputStream bos = new BufferedOutputStream(
		new FileOutputStream(myCaptureFile));
		bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
		bos.flush();
		bos.close();
	}
	/**
	 * 分享按钮的监听事件
	 */
	@Override
	public void onClick(View v) {
		// All eight bottom icons share this one handler, so each opens the same share screen with
		// "which" = "more" whichever icon was tapped.
		Intent intent = new Intent(this, Qiandao_share.class);
		intent.putExtra("which", "more");
		startActivity(intent);
		overridePendingTransition(R.anim.slide_left, R.anim.slide_left);
	}
	private String getFilePath(String url){
		// Keeps the last slash in the result, so "x/y/pic.jpg" yields "/pic.jpg". With no slash
		// lastIndexOf gives -1 and substring throws, which is why onDestroy checks for a slash
		// first.
		return url.substring(url.lastIndexOf("/"), url.length());
	}
	// 统计页面
		@Override
		protected void onResume() {
			super.onResume();
			// The analytics onResume and onPause calls are made in matching pairs from the two
			// lifecycle methods.
			MobclickAgent.onResume(this);
		}
		@Override
		public void onPause() {
			super.onPause();
			MobclickAgent.onPause(this);
		}
	/**
	 * 销毁页面时删除url所对应的图片文件
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// picurl is the value read once in onCreate. File collapses the doubled separator, so this
		// resolves to ".../yeyuzhuan/files/b.png". With no stored address there is nothing to delete.
		if (picurl.lastIndexOf("/") >= 0) {
			// The deleted file is under yeyuzhuan/files, not the sharepic directory where saveFile
			// writes code.jpg, so a downloaded code.jpg stays on the card.
			File myCaptureFile = new File(Environment.getExternalStorageDirectory()+"/yeyuzhuan/files/"+getFilePath(picurl));
			if (myCaptureFile.exists()) {
				myCaptureFile.delete();
			}
		}
	}
	/**
	 * 按下返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back switches the main tab host to tab 0; the method returns false for every key,
		// reporting the event as not handled here.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			MainActivity.mTabHost.setCurrentTab(0);
		}
		return false;
	}
}
