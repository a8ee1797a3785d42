/* Stand-in for the Miidi ad wall: a wall that shows nothing and a points balance (0 until setPoints is called). */
package net.miidiwall.SDK;

import android.content.Context;

public class AdWall {

	private static int points;

	public static void init(Context context, String id, String secret) {
	}

	/** What the wall's server would report after the user completes offers. */
	public static void setPoints(int balance) {
		points = balance;
	}

	public static void showAppOffers(IAdWallShowAppsNotifier notifier) {
		notifier.onShowApps();
		notifier.onDismissApps();
	}

	public static void getPoints(IAdWallGetPointsNotifier notifier) {
		notifier.onReceivePoints("积分", points);
	}
}
