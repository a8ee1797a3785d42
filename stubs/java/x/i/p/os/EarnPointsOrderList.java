/* Stand-in for the YouMi-like list of earned-points orders. */
package x.i.p.os;

import java.util.ArrayList;

public class EarnPointsOrderList {

	private final ArrayList<EarnPointsOrderInfo> orders = new ArrayList<EarnPointsOrderInfo>();

	void add(EarnPointsOrderInfo info) {
		orders.add(info);
	}

	public int size() {
		return orders.size();
	}

	public EarnPointsOrderInfo get(int index) {
		return orders.get(index);
	}
}
