// Stand-in for Google Play services' com.google.android.gms.oss.licenses.OssLicensesMenuActivity
// (not served by Maven Central): a plain, empty activity (needs its manifest entry).
package com.google.android.gms.oss.licenses;

import android.app.Activity;

public class OssLicensesMenuActivity extends Activity {
}
