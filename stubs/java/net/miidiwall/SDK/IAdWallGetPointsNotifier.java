/* Stand-in for the Miidi ad wall's GetPoints callback that SDK_MiDiActivity implements. */
package net.miidiwall.SDK;

public interface IAdWallGetPointsNotifier {

	void onReceivePoints(String currencyName, Integer pointTotal);

	void onFailReceivePoints();
}
