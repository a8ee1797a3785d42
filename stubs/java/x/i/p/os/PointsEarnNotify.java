/* Stand-in for the YouMi-like points earned listener. */
package x.i.p.os;

import android.content.Context;

public interface PointsEarnNotify {

	void onPointEarn(Context context, EarnPointsOrderList list);
}
