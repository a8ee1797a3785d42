/* Stand-in for the Miidi ad wall's base Activity: a plain Activity. */
package net.miidiwall.SDK;

import android.app.Activity;

public class MyWallActivity extends Activity {
}
