/* Stand-in for the YouMi-like offers wall: launch/exit hooks and a wall that shows nothing. */
package x.i.p.os;

import android.content.Context;

public class OffersManager {

	public static OffersManager getInstance(Context context) {
		return new OffersManager();
	}

	public void onAppLaunch() {
	}

	public void showOffersWall() {
	}

	public void onAppExit() {
	}
}
