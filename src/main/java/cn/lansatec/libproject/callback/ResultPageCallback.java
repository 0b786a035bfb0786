package cn.lansatec.libproject.callback;

/**
 * How the result page was left: 720 restart, 721 back after a failure, 722 after a success.
 */
public interface ResultPageCallback {
    void onResultPageFinish(int action, int resultCode);
}
