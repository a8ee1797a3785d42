package com.valrovo.yeyuzhuan;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's TabHost and LocalActivityManager for every test (robolectric.properties "shadows"): Robolectric's own
 * TabHost shadow only records tabs, so these empty shadows let the real TabHost run and start each tab's activity;
 * LocalActivityManager's start asks the SDK sandbox, which Robolectric's package manager does not answer: no app
 * activity here is a sandbox activity. The rest is the host as Android is for an app that targets SDK 22 (toasts,
 * download destinations) and a device's download cursor.
 */
public class HostShadows {

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSandbox {
		@Implementation
		public static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	/** The host as Android is for an app that targets SDK 22: a text toast has its LinearLayout view. */
	@Implements(Toast.class)
	public static class LegacyToast extends ShadowToast {
		@Implementation
		protected static Toast makeText(Context context, CharSequence text, int duration) {
			Toast toast = ShadowToast.makeText(context, text, duration);
			LinearLayout view = new LinearLayout(context);
			TextView message = new TextView(context);
			message.setText(text);
			view.addView(message);
			toast.setView(view);
			return toast;
		}
	}

	/** The host as Android is for an app that targets SDK 22: any directory under external storage is a download destination. */
	@Implements(DownloadManager.Request.class)
	public static class LegacyRequest extends ShadowDownloadManager.ShadowRequest {
		@RealObject
		DownloadManager.Request real;

		@Implementation
		@Override
		protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
			File base = new File(Environment.getExternalStorageDirectory(), dirType);
			base.mkdirs();
			setDestinationFromBase(base, subPath);
			return real;
		}
	}

	/** The host's download list as a device's cursor gives it: sizes readable as int or long (Robolectric's answers only the status to getInt). */
	@Implements(DownloadManager.class)
	public static class HostDownloads extends ShadowDownloadManager {
		@Implementation
		@Override
		protected Cursor query(DownloadManager.Query query) {
			MatrixCursor c = new MatrixCursor(new String[] { DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
					DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR });
			for (long id : ((ShadowDownloadManager.ShadowQuery) Shadow.extract(query)).getIds()) {
				if (getRequest(id) != null) {
					ShadowDownloadManager.ShadowRequest r = shadowOf(getRequest(id));
					c.addRow(new Object[] { id, r.getStatus(), r.getTotalSize(), r.getBytesSoFar() });
				}
			}
			return c;
		}
	}
}
