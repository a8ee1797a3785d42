/* Stand-in for the Miidi ad wall's AwardPoints callback that SDK_MiDiActivity implements. */
package net.miidiwall.SDK;

public interface IAdWallAwardPointsNotifier {

	void onAwardPoints(String currencyName, Integer pointTotal);

	void onFailAwardPoints();
}
