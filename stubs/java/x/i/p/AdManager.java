/* Stand-in for the YouMi-like ad SDK's manager: set-up calls only; no network. */
package x.i.p;

import android.content.Context;

public class AdManager {

	public static AdManager getInstance(Context context) {
		return new AdManager();
	}

	public void init(String appId, String appSecret, boolean testMode) {
	}

	public void setUserDataCollect(boolean collect) {
	}
}
