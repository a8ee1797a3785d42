/* Stand-in for the YouMi-like points balance listener. */
package x.i.p.os;

public interface PointsChangeNotify {

	void onPointBalanceChange(int pointsBalance);
}
