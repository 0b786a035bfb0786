/*
 * Tells whether one permission is already granted to the app, using the support library's check.
 */
package cn.lansatec.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionUtil {
    /** False for a null context. */
    public static boolean checkPremissions(Context context, String permission) {
        return context != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
