package cn.lansatec.libproject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.lansatec.libproject.config.CwLiveConfig;
import cn.lansatec.libproject.config.CwOcrConfig;

/**
 * Keeps the liveness run's config and best faces and the card OCR screen's config, and starts
 * their screens.
 */
public class Builder {
    public static byte[] bestFace;
    public static byte[] clipedBestFace;
    private static CwLiveConfig cwLiveConfig;
    private static CwOcrConfig cwOcrConfig;

    public static CwLiveConfig getCwLiveConfig() {
        return cwLiveConfig;
    }

    /** Keeps a copy of the config, which the run may change, and starts the first screen. */
    public static void startLiveActivty(Context context, CwLiveConfig config, Class activityClass) {
        cwLiveConfig = config.clone();
        startActivity(context, activityClass);
    }

    /** Starts a screen of the run again with the config kept. */
    public static void startActivity(Context context, Class activityClass) {
        Intent intent = new Intent(context, activityClass);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Tells the live screen the host's verdict: 1 passed, 2 failed, any other value a result code. */
    public static void setFaceResult(Context context, int faceResult) {
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("action.broadcast.live").putExtra("resultCode", faceResult));
    }

    public static CwOcrConfig getCwOcrConfig() {
        return cwOcrConfig;
    }

    /** Keeps the config, which the screen shares and changes, and starts the card OCR screen. */
    public static void startOcrActivity(Context context, CwOcrConfig config) {
        cwOcrConfig = config;
        startActivity(context, OcrActivity.class);
    }
}
