/*
 * Returns the device's model name as Android's Build reports it.
 */
package cn.lansatec.util;

import android.os.Build;

public class DeviceUtil {
    public static String getSystemModel() {
        return Build.MODEL;
    }
}
