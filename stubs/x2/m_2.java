// Stand-in for Google Play services availability: x2.m_2 is the minified spelling of
// GooglePlayServicesUtil; m = getErrorDialog (null for 0, SUCCESS).
package x2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class m_2 {
    private m_2() {
    }

    public static Dialog m(int errorCode, Activity activity, int requestCode) {
        if (errorCode == 0) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (" + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
