/*
 * Forwards warnings and errors to LoggerUtil under the same tag.
 */
package cn.lansatec.util;

public class Logs {
    public static void W(String tag, String msg) {
        LoggerUtil.w(tag, msg);
    }

    public static void E(String tag, String msg) {
        LoggerUtil.e(tag, msg);
    }
}
