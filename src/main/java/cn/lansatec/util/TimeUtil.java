package cn.lansatec.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
    /** The current time without ':' so that it can stand in a file name. */
    public static String getNowString() {
        return getNowString(new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.CHINA));
    }

    public static String getNowString(DateFormat format) {
        return format.format(new Date());
    }
}
