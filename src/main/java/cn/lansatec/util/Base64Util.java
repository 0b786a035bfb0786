package cn.lansatec.util;

import android.util.Base64;

/**
 * Base64 without line breaks.
 */
public class Base64Util {
    /** Null gives "". */
    public static String encode(byte[] data) {
        return data == null ? "" : Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
