/* Stand-in for the YouMi-like offers wall: launch/exit hooks and a wall that shows nothing. */
package x.i.p.os;

import android.content.Context;

public class OffersManager {

	private static OffersManager instance;

	public static synchronized OffersManager getInstance(Context context) {
		if (instance == null) {
			instance = new OffersManager();
		}
		return instance;
	}

	public void onAppLaunch() {
	}

	public void showOffersWall() {
	}

	public void onAppExit() {
	}
}
