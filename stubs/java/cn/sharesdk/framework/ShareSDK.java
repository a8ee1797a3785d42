/* Stand-in for the ShareSDK social-share service: hands out a Platform for a platform name and keeps what was posted; no network. */
package cn.sharesdk.framework;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShareSDK {

	/** The posts the service received, in order: the shared fields and "platform". */
	public static final List<HashMap<String, Object>> posted = new ArrayList<HashMap<String, Object>>();

	public static void initSDK(Context context) {
	}

	public static Platform getPlatform(String name) {
		return new Platform(name);
	}
}
