/*
 * Watches the foreground app after a task app is launched and records whether its target activity
 * was opened. onStartCommand stores the target package and activity from the intent and starts,
 * once, a timer that checks the top activity every 500 ms. On a match it writes actopen to the
 * tasknote preferences and stops the service; if another app stays in front it also stops after a
 * short grace period. The other intent values are only logged here.
 */
package com.valrovo.yeyuzhuan.task.tuijian.myappinfo;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.valrovo.yeyuzhuan.Constants;

import java.util.Timer;
import java.util.TimerTask;

public class checkupservice extends Service {
	private Timer timer;
	private String packagename;
	private String activityname;
	private String username;
	private String taskid;
	private String taskstep;
	private int tasktime;
	private String taskcoin;
	private String task_Ntip;
	private String task_Ytip;

	private int exitcount = 0;
	private Boolean actopen = false;
	private SharedPreferences sp;

	public checkupservice() {
		activityname = "";
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 包名，活动名，用户名，步骤，时间，金额，完成提示，未完成提示，任务ID
		packagename = intent.getStringExtra("package");
		activityname = intent.getStringExtra("activity");
		username = intent.getStringExtra("username");
		taskstep = intent.getStringExtra("taskstep");
		tasktime = intent.getIntExtra("tasktime", 0);
		taskcoin = intent.getStringExtra("taskcoin");
		task_Ytip = intent.getStringExtra("task_Ytip");
		task_Ntip = intent.getStringExtra("task_Ntip");
		taskid = intent.getStringExtra("taskid");
		sp = getSharedPreferences("tasknote", Context.MODE_PRIVATE);

		Constants.export("packagename---------------" + packagename, true);
		Constants.export("activityname---------------" + activityname, true);
		Constants.export("username---------------" + username, true);
		Constants.export("taskstep---------------" + taskstep, true);
		Constants.export("tasktime---------------" + tasktime, true);
		Constants.export("taskcoin---------------" + taskcoin, true);
		Constants.export("task_Ytip---------------" + task_Ytip, true);
		Constants.export("task_Ntip---------------" + task_Ntip, true);
		Constants.export("taskid---------------" + taskid, true);

		// A repeated start reuses the running timer, which then reads the newly stored fields.
		if (timer == null) {
			timer = new Timer();
			timer.scheduleAtFixedRate(new RefreshTask(), 0, 500);
		}
		// Restarted after the system killed it, the service gets this intent again (not null).
		return START_REDELIVER_INTENT;
	}

	class RefreshTask extends TimerTask {
		public void run() {
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			// Entry 0 is the most recently active task; its top activity is taken as the one in
			// front.
			ActivityManager.RunningTaskInfo cinfo = am.getRunningTasks(1).get(0);
			ComponentName cn = cinfo.topActivity;

			String pkg = cn.getPackageName();
			String cls = cn.getClassName();
			Constants.export(pkg, true);
			Constants.export(cls, true);
			// Counts ticks: the first at once, then one every 500 ms.
			exitcount = exitcount + 1;
			Constants.export("退出记录" + exitcount, true);
			Constants.export(actopen + "", true);
			if (pkg.equals(packagename)) {
				// An empty activity name or the text "null" accepts any activity of the package.
				if (cls.equals(activityname) || activityname.equals("")
						|| activityname.equals("null")) {
					actopen = true;
				}else {
					Constants.export(activityname, true);
				}
				// 记录活动是否已经打开
				SharedPreferences.Editor editor = sp.edit();
				// actopen is never reset to false, so once true it stays true; stopSelf then leads
				// to onDestroy, which cancels the timer.
				editor.putBoolean("actopen" + activityname, actopen);
				editor.commit();
				if (actopen) {
					stopSelf();
				}
			} else {
				// Away from the target, the service stops from the sixth tick, about 2.5 s after
				// start, unless the installer's progress screen is in front.
				if (!cls.equals("com.android.packageinstaller.InstallAppProgress")&&exitcount>5) {
					stopSelf();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		timer.cancel();
		timer = null;
	}
}
