/* Stand-in for the YouMi-like ad SDK's manager: set-up calls only; no network. */
package x.i.p;

import android.content.Context;

public class AdManager {

	private static AdManager instance;

	public static synchronized AdManager getInstance(Context context) {
		if (instance == null) {
			instance = new AdManager();
		}
		return instance;
	}

	public void init(String appId, String appSecret, boolean testMode) {
	}

	public void setUserDataCollect(boolean collect) {
	}
}
