/* Stand-in for the YouMi-like points account: a balance per application (0 until awardPoints is called) and its listeners. */
package x.i.p.os;

import android.content.Context;

import java.util.ArrayList;

public class PointsManager {

	private static PointsManager instance;
	private final Context context;
	private final ArrayList<PointsChangeNotify> changeNotifies = new ArrayList<PointsChangeNotify>();
	private final ArrayList<PointsEarnNotify> earnNotifies = new ArrayList<PointsEarnNotify>();
	private int points;

	private PointsManager(Context context) {
		this.context = context;
	}

	public static synchronized PointsManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) {
			instance = new PointsManager(app);
		}
		return instance;
	}

	public int queryPoints() {
		return points;
	}

	/** What the wall does when the user completes an offer: credit, then tell the listeners. */
	public void awardPoints(int amount) {
		points += amount;
		EarnPointsOrderList list = new EarnPointsOrderList();
		list.add(new EarnPointsOrderInfo("获得" + amount + "积分"));
		for (PointsEarnNotify n : new ArrayList<PointsEarnNotify>(earnNotifies)) {
			n.onPointEarn(context, list);
		}
		for (PointsChangeNotify n : new ArrayList<PointsChangeNotify>(changeNotifies)) {
			n.onPointBalanceChange(points);
		}
	}

	public void registerNotify(PointsChangeNotify notify) {
		changeNotifies.add(notify);
	}

	public void unRegisterNotify(PointsChangeNotify notify) {
		changeNotifies.remove(notify);
	}

	public void registerPointsEarnNotify(PointsEarnNotify notify) {
		earnNotifies.add(notify);
	}

	public void unRegisterPointsEarnNotify(PointsEarnNotify notify) {
		earnNotifies.remove(notify);
	}
}
