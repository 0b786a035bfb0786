package cn.lansatec.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Util {
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    /** The app's pictures folder (or its files folder), without a trailing separator. */
    public static String getPackageFileBaseDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
    }
}
