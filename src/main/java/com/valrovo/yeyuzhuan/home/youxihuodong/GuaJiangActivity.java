/*
 * Runs a daily scratch-card screen: on first window focus it fetches a prize from the server on a
 * background thread and posts the result to a Handler that updates the views. The `RubberView`
 * overlay hides the prize text until the user wipes at least 60 percent of it. That wipe triggers
 * a second request that submits the item and coins, after which a tip dialog opens and the card is
 * marked as used. Background threads talk to the UI only through the Handler's message codes (0 to
 * 7), and the fields `level_data`, `coin_data`, `state`, `gained` and `itemdetail` are shared
 * across those threads. The "recommendtip" preference key "youxitype" decides in `onResume`
 * whether the card is shown.
 */
package com.valrovo.yeyuzhuan.home.youxihuodong;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.yeyuzhuan.Constants;
import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.dialog.RecommendTip;
import com.valrovo.yeyuzhuan.home.qiandao.GainbeforeSHARE;
import com.valrovo.yeyuzhuan.home.qiandao.Qiandao_share;
import com.valrovo.yeyuzhuan.networkcheck.SysApplication;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 游戏活动
 */
public class GuaJiangActivity extends Activity implements OnClickListener {
    /**
     * Label and button views bound in init; the button and its click behaviour are swapped by
     * Handler cases 0 and 1.
     */
    private TextView home_youxihuodong_dengji1, home_youxihuodong_dengji2,
            home_youxihuodong_guize1, home_youxihuodong_guize2,
            home_youxihuodong_tip, home_youxihuodong_button;
    /**
     * `home_guajiang_getloading_loadimg` is the spinning loading indicator, visible from init
     * until case 1 or case 7 clears it.
     */
    private ImageView back, share, home_youxihuodong_img, home_guajiang_getloading_loadimg;
    private LinearLayout backlayout;
    private Animation animation;
    /**
     * Set once the wipe threshold is reached so the submit request (case 2) is sent at most once
     * per activity instance.
     */
    private boolean connect = false;
    /**
     * Filled from the submit response's "submit" and "note" keys; case 5 uses them to choose the
     * dialog text.
     */
    private String gained, itemdetail;
    /**
     * `state` comes from the prize response (0 means the card can be played, 1 means it cannot)
     * and is set to 1 after a submit; `rate` is the text size computed in init.
     */
    private int state, rate;
    /**
     * Base prize request URL; the submit request extends it with coin and item parameters.
     */
    private String url;
    /**
     * `level_data` and `coin_data` are the "item" and "coins" values from the prize response and
     * are sent back unchanged on submit.
     */
    private String account, level_data, coin_data;
    /**
     * Shared preferences file "recommendtip", read in onResume and written in case 5 and
     * onDestroy.
     */
    private SharedPreferences spbody;
    /**
     * Passed to every Constants.export call.
     */
    private final boolean output = true;
    /**
     * Guards onWindowFocusChanged so the prize fetch runs only on the first focus gain.
     */
    private boolean visited = false;

    /**
     * Scratch overlay; it is nulled in onDestroy, which is why most uses check for null.
     */
    private RubberView rubberView;

    /**
     * Loads preferences before init so the account name can go into the request URL; init then
     * binds views and sizes the layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_youxihuodong_guajiang);
        SysApplication.getInstance().addActivity(this);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        spbody = getSharedPreferences("recommendtip", Context.MODE_PRIVATE);
        SharedPreferences spuser = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        account = spuser.getString("USER_NAME", "");
        // The account name is concatenated without URL encoding, so it must not contain characters
        // that break the query string.
        url = "http://api.app.example/androidAPI.php?action=main_home_GJreward&username=" + account + Constants.genal(this);

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A "yes" value reveals the scratch card through case 4; case 5 and onDestroy reset it to
        // "no".
        if (spbody.getString("youxitype", "").equals("yes")) {
            handler.sendEmptyMessage(4);
        }

        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Focus, not onCreate, starts the network fetch, and `visited` keeps later focus changes from
     * fetching again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !visited) {
            Message msg = new Message();
            msg.what = 6;
            handler.sendMessage(msg);
            visited = true;
        }
    }

    /**
     * Binds views, starts the loading spinner, wires the share and back actions, hooks the wipe
     * listener, and sizes text and the scratch area for the screen width.
     */
    private void init() {
        // Animation
        animation = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
        animation.setInterpolator(new LinearInterpolator());
        // loadimag
        home_guajiang_getloading_loadimg = (ImageView) findViewById(R.id.home_guajiang_getloading_loadimg);
        home_guajiang_getloading_loadimg.setVisibility(View.VISIBLE);
        home_guajiang_getloading_loadimg.startAnimation(animation);

        home_youxihuodong_dengji1 = (TextView) findViewById(R.id.home_youxihuodong_dengji1);
        home_youxihuodong_dengji2 = (TextView) findViewById(R.id.home_youxihuodong_dengji2);
        home_youxihuodong_guize1 = (TextView) findViewById(R.id.home_youxihuodong_guize1);
        home_youxihuodong_guize2 = (TextView) findViewById(R.id.home_youxihuodong_guize2);
        home_youxihuodong_tip = (TextView) findViewById(R.id.home_youxihuodong_tip);
        home_youxihuodong_img = (ImageView) findViewById(R.id.home_youxihuodong_img);

        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);
        backlayout = (LinearLayout) findViewById(R.id.backlayout);
        backlayout.setOnClickListener(this);
        share = (ImageView) findViewById(R.id.share);
        share.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GuaJiangActivity.this, Qiandao_share.class);
                intent.putExtra("which", "qiandao");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left, R.anim.slide_left);
            }
        });
        share.setVisibility(View.INVISIBLE);
        home_youxihuodong_button = (TextView) findViewById(R.id.home_youxihuodong_button);


        rubberView = (RubberView) findViewById(R.id.rubberView1);

        // The listener may report many percentages as the user drags; only the first report at or
        // above 60 before `connect` is set posts case 2.
        rubberView.setOnWipeListener(new RubberView.onWipeListener() {
            @Override
            public void onWipe(int percent) {
                if (percent >= 60 && !connect) {
                    //给服务器发送刮奖信息
                    handler.sendEmptyMessage(2);
                    connect = true;
                }
            }
        });


        // 适配
        DisplayMetrics dm = new DisplayMetrics();
        // The width selects one of three fixed layouts (480, 1080, 540), and every other width
        // uses the 720-wide settings.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        int maxWidth = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int maxHeight = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        // Measuring with UNSPECIFIED specs gives the image's natural height before layout, which
        // is used to place the tip and the scratch area.
        home_youxihuodong_img.measure(maxWidth, maxHeight);
        int img1_h = home_youxihuodong_img.getMeasuredHeight();
        // Both the tip and the scratch area get topMargin img1_h / 2 + 9, so with an image 200 px
        // tall both start at 109 px.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams params1 = null;
        // `rate` scales a base of 15 by screen height against the reference height and, outside
        // the 480 case, by 1.2. At 480x800 it is 15; at 1080x1920 or 720x1280 it is 18; at
        // 768x1024 it is 15*1024/1280 = 12, times 1.2 = 14.4, truncated to 14.
        if (screenWidth == 480) {// 480*800
            rate = (int) ((15f * screenHeight) / 800f);
            params1 = new RelativeLayout.LayoutParams(150, 35);
            params1.setMargins(70, 0, 0, 0);
        } else if (screenWidth == 1080) {// 1080*1920
            rate = (int) (((15f * screenHeight) / 1920f) * 1.2);
            params1 = new RelativeLayout.LayoutParams(300, 80);
            params1.setMargins(130, 0, 0, 0);
        } else if (screenWidth == 540) {// 540*960
            rate = (int) (((15f * screenHeight) / 960f) * 1.2);
            params1 = new RelativeLayout.LayoutParams(150, 40);
            params1.setMargins(70, 0, 0, 0);
        } else {// 720*1280，及其他宽度

            rate = (int) (((15f * screenHeight) / 1280f) * 1.2);
            params1 = new RelativeLayout.LayoutParams(200, 60);
            params1.setMargins(90, 0, 0, 0);
        }
        // 奖项公布
        params.topMargin = img1_h / 2 + 9;
        // 刮刮乐
        params1.topMargin = img1_h / 2 + 9;
        home_youxihuodong_tip.setGravity(Gravity.CENTER);
        home_youxihuodong_tip.setLayoutParams(params);
        rubberView.setGravity(Gravity.CENTER);
        rubberView.setLayoutParams(params1);

        // setTextSize takes scaled pixels, so `rate` acts as an sp value.
        home_youxihuodong_button.setTextSize(rate);
        home_youxihuodong_dengji1.setTextSize(rate);
        home_youxihuodong_dengji2.setTextSize(rate);
        home_youxihuodong_guize1.setTextSize(rate);
        home_youxihuodong_guize2.setTextSize(rate);

    }

    /**
     * Blocking GET that returns the body decoded as UTF-8 and must run off the UI thread. On any
     * exception it posts case 7 and returns an empty string.
     */
    public String getDatas(String url) {
        String resultdata = "";
        HttpGet request = new HttpGet(url);
        HttpClient client = new DefaultHttpClient();
        HttpResponse response;
        try {
            URL myURL = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) myURL.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.connect();
            // The body returned to callers comes from the HttpClient execute call and its entity.
            response = client.execute(request);
            resultdata = EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(7);
        }
        return resultdata;
    }

    // 获取数据
    public void getPrize() {

        // Called only from the case 6 thread. An empty body from getDatas makes the JSONObject
        // constructor throw, which posts case 7 a second time.
        String data = getDatas(url);
        Constants.export("首页——游戏活动——获取数据——>接口：" + url, output);
        Constants.export("首页——游戏活动——获取数据——>数据：" + data, output);

        try {
            JSONObject jsonobject = new JSONObject(data);
            level_data = jsonobject.getString("item");// 抽取的等级
            coin_data = jsonobject.getString("coins");// 返回的金币
            state = jsonobject.getInt("state");// 改变点击状态

            // An empty item or the literal string "null" means there is no prize, so no message is
            // posted and the spinner keeps turning.
            if (!level_data.equals("") && !level_data.equals("null")) {
                handler.sendEmptyMessage(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(7);
        }
    }

    // 连接制定的URL将获取到的数据返回给手机端
    Handler handler = new Handler() {
        // All view updates happen here on the main thread; the worker threads only post codes and
        // set the shared fields before posting.
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // Network or parse failure: shows the no-network toast, stops the spinner and
                // reveals the share button.
                case 7:
                    Toast.makeText(GuaJiangActivity.this, getResources().getString(R.string.nonettips), Toast.LENGTH_LONG).show();
                    home_guajiang_getloading_loadimg.clearAnimation();
                    home_guajiang_getloading_loadimg.setVisibility(View.INVISIBLE);
                    share.setVisibility(View.VISIBLE);
                    break;
                // Prize received. State 0 loads the prize text into the card and posts 3, which
                // keeps the card hidden until onResume posts 4. State 1 posts 0 for the "already
                // scratched" look. Any other state only clears the loading view.
                case 1:
                    if (state == 0) {
                        //可以再次玩游戏
                        home_youxihuodong_button.setText(getResources().getString(R.string.home_youxihuodong_jinbi));
                        //给金币按钮加个事件，点击后到分享
                        home_youxihuodong_button.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The state is checked at click time, so after case 5 sets it to 1
                                // the button no longer opens the share screen.
                                if (state == 0) {
                                    //可以再玩
                                    Intent intent = new Intent(GuaJiangActivity.this, GainbeforeSHARE.class);
                                    intent.putExtra("from", "youxi");
                                    startActivity(intent);
                                }
                            }
                        });
                        home_youxihuodong_tip.setText(getResources().getString(R.string.home_youxihuodong_guajiang));
                        // The text written here is what the user uncovers by wiping.
                        if (rubberView != null) rubberView.setText(level_data);
                        home_youxihuodong_button.setBackgroundColor(getResources().getColor(R.color.shenhuang));
                        handler.sendEmptyMessage(3);
                    } else if (state == 1) {
                        //不可以再继续玩了
                        handler.sendEmptyMessage(0);
                        // Same listener as the state 0 branch, so the button does nothing unless
                        // `state` later becomes 0.
                        home_youxihuodong_button.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //可以再玩
                                if (state == 0) {
                                    Intent intent = new Intent(GuaJiangActivity.this, GainbeforeSHARE.class);
                                    intent.putExtra("from", "youxi");
                                    startActivity(intent);
                                }
                            }
                        });
                    }

                    // 取消Loading
                    if (home_guajiang_getloading_loadimg.getVisibility() == View.VISIBLE) {
                        // The visibility check stops the animation only while it is still showing;
                        // share is made visible either way just below.
                        home_guajiang_getloading_loadimg.clearAnimation();
                        home_guajiang_getloading_loadimg.setVisibility(View.INVISIBLE);
                        share.setVisibility(View.VISIBLE);

                    }

                    share.setVisibility(View.VISIBLE);


                    break;
                // Final "scratched today" appearance, used when the server reports state 1 and
                // after a submit.
                case 0:
                    home_youxihuodong_tip.setVisibility(View.VISIBLE);
                    home_youxihuodong_button.setText("今天已刮完");
                    home_youxihuodong_button.setBackgroundColor(getResources().getColor(R.color.hui));
                    home_youxihuodong_tip.setText("今天已刮完");
                    break;
                // Submit request on a worker thread; the item is URL-encoded and, if encoding
                // throws, the item parameter is left empty. A nonempty "submit" value posts 5, and
                // an empty one posts nothing.
                case 2:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            StringBuilder builder = new StringBuilder();
                            builder.append("");
                            try {
                                builder.append(URLEncoder.encode(level_data, "UTF-8"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            String reward_end = url + "&coin=" + coin_data + "&item=" + builder + Constants.genal(GuaJiangActivity.this);

                            String jieguo = getDatas(reward_end);
                            Constants.export("首页——游戏活动_完成——>接口：" + reward_end, output);
                            Constants.export("首页——游戏活动_完成——>数据：" + jieguo, output);
                            try {
                                JSONObject jo = new JSONObject(jieguo);
                                gained = jo.getString("submit");
                                itemdetail = jo.getString("note");
                                if (!gained.equals("")) {
                                    handler.sendEmptyMessage(5);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                handler.sendEmptyMessage(7);
                            }

                        }
                    }).start();
                    break;
                // Hides the card and shows the tip.
                case 3:
                    if (rubberView != null) rubberView.setVisibility(View.GONE);
                    home_youxihuodong_tip.setVisibility(View.VISIBLE);
                    break;
                // Shows the card over the tip; it dereferences `rubberView` without the null check
                // the other cases use.
                case 4:
                    home_youxihuodong_tip.setVisibility(View.GONE);
                    rubberView.setVisibility(View.VISIBLE);
                    break;
                // Submit accepted: clears the "youxitype" flag and opens the two-button tip. It
                // uses the server note when "submit" is "true", the fixed award text when it is
                // "false", and no detail otherwise. It then locks the card through state 1 and
                // case 0.
                case 5:
                    //从游戏接受奖品之后，将推荐功能取消
                    SharedPreferences.Editor editor = spbody.edit();
                    editor.putString("youxitype", "no");
                    editor.commit();

                    String[] buttonnums = new String[]{"一键接受", "取消"};
                    String youxidetail = getResources().getString(R.string.home_youxihuodong_awarded_title2) + "\n"
                            + getResources().getString(R.string.home_youxihuodong_awarded_title3);

                    Intent intent = new Intent(GuaJiangActivity.this, RecommendTip.class);
                    // NEW_TASK is set on a start from an Activity context, which does not need it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("title", "提示");
                    if (gained.equals("true")) {
                        intent.putExtra("detail", itemdetail);
                    } else if (gained.equals("false")) {
                        intent.putExtra("detail", youxidetail);
                    }
                    intent.putExtra("buttonnum", 2);

                    Bundle b_youxi = new Bundle();
                    b_youxi.putStringArray("buttondetail", buttonnums);
                    intent.putExtras(b_youxi);
                    startActivity(intent);
                    state = 1;
                    if (rubberView != null) rubberView.setVisibility(View.GONE);
                    handler.sendEmptyMessage(0);
                    break;
                // Moves the first prize fetch off the main thread.
                case 6:
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            getPrize();
                        }
                    }).start();
                    break;
            }
        }
    };

    // 返回
    @Override
    public void onClick(View v) {
        // Only the back icon and its layout use this listener, so any click here closes the
        // screen.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (rubberView != null) {
            rubberView = null;
        }
        // The preference is reset on every destroy, so a new instance does not show the card
        // unless "youxitype" is set to "yes" again before its onResume.
        SharedPreferences.Editor editor = spbody.edit();
        editor.putString("youxitype", "no");
        editor.commit();
    }


}
