package com.norderex.uwopensale;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity as Android would and calls its plugins as Cordova's bridge does
 * (CordovaPlugin.execute with the raw JSON arguments), keeping what each call sends back.
 */
public final class AppHarness {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public AppHarness(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    public CordovaWebView webView() {
        try {
            Field appView = CordovaActivity.class.getDeclaredField("appView");
            appView.setAccessible(true);
            return (CordovaWebView) appView.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public CordovaPlugin plugin(String service) {
        return webView().getPluginManager().getPlugin(service);
    }

    /** Answers the activity's last permission request as Android does, which ends it so that the next one is asked. */
    public void answerPermissions(int... grantResults) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        request.requestedPermissions).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grantResults));
    }

    public Results call(String service, String action, String rawArgs) throws JSONException {
        Results results = new Results(webView());
        results.handled = plugin(service).execute(action, rawArgs, results);
        return results;
    }

    /** A plugin call's CallbackContext that keeps each result instead of sending it to the page. */
    public static final class Results extends CallbackContext {
        public final List<PluginResult> sent = new ArrayList<>();
        public boolean handled;

        Results(CordovaWebView webView) {
            super("AppHarness", webView);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult result) {
            sent.add(result);
        }

        /** Waits, running the main looper, until the call has sent a result; returns its text, or null if none came. */
        public String await() throws InterruptedException {
            for (int i = 0; i < 1000 && size() == 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return size() == 0 ? null : text(0);
        }

        public synchronized int size() {
            return sent.size();
        }

        public synchronized String text(int index) {
            PluginResult result = sent.get(index);
            return result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING
                    ? result.getStrMessage() : result.getMessage();
        }

        public synchronized boolean ok(int index) {
            return sent.get(index).getStatus() == PluginResult.Status.OK.ordinal();
        }
    }
}
