/* Stand-in for the Miidi ad wall's show/dismiss callback that SDK_MiDiActivity implements. */
package net.miidiwall.SDK;

public interface IAdWallShowAppsNotifier {

	void onShowApps();

	void onDismissApps();
}
