package cn.lansatec.libproject;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler on the main thread.
 */
public class MainHandler extends Handler {
    public MainHandler(Handler.Callback callback) {
        super(Looper.getMainLooper(), callback);
    }
}
