package com.valrovo.yeyuzhuan;

import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's TabHost and LocalActivityManager for every test (robolectric.properties "shadows"): Robolectric's own
 * TabHost shadow only records tabs, so these empty shadows let the real TabHost run and start each tab's activity;
 * LocalActivityManager's start asks the SDK sandbox, which Robolectric's package manager does not answer: no app
 * activity here is a sandbox activity.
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
}
