/* Stand-in for the Miidi ad wall's SpendPoints callback that SDK_MiDiActivity implements. */
package net.miidiwall.SDK;

public interface IAdWallSpendPointsNotifier {

	void onSpendPoints(String currencyName, Integer pointTotal);

	void onFailSpendPoints();
}
