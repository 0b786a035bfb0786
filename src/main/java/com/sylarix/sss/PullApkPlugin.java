/*
 * Handles two Cordova actions that each launch another app's activity, passing two string
 * arguments from JS as extras. "pullLp" sends an implicit intent chosen by a custom action, while
 * "pullBq" targets one named component. Both report through the success path: "yes" if
 * startActivity returned normally, "no" if reading arguments or starting the activity threw. JS
 * must therefore check the string rather than the error callback.
 */
package com.sylarix.sss;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PullApkPlugin extends CordovaPlugin {

    /**
     * Replaced on every execute call and used only during that call.
     */
    private CallbackContext mCallbackContext;

    @Override
    public boolean execute(String action, final JSONArray args, CallbackContext callbackContext) throws
            JSONException {
        mCallbackContext = callbackContext;
        final Activity activity = cordova.getActivity();
        if (action.equals("pullLp")) {
            try {
                this.pullLp(activity, args);
                mCallbackContext.success("yes");
            } catch (Exception e) {
                e.printStackTrace();
                mCallbackContext.success("no");
            }
            return true;
        } else if (action.equals("pullBq")) {
            try {
                this.pullBq(activity, args);
                mCallbackContext.success("yes");
            } catch (Exception e) {
                e.printStackTrace();
                mCallbackContext.success("no");
            }
            return true;
        }
        return false;
    }

    private void pullLp(Activity activity, JSONArray args) throws JSONException {
        String safetyCode = args.getString(0);
        String userCode = args.getString(1);
        Intent launchIntent = new Intent();
        // Implicit intent: the activity that runs is whichever installed app declares this action
        // with the default category.
        launchIntent.setAction("android.intent.action.mnclthirdlogin");
        launchIntent.addCategory(Intent.CATEGORY_DEFAULT);
        launchIntent.putExtra("safetyCode", safetyCode);
        launchIntent.putExtra("userCode", userCode);
        // A fixed extra sent with every login launch, alongside the two values from JS.
        launchIntent.putExtra("OpenPlatform", "AndroidOpen");
        activity.startActivity(launchIntent);
    }

    private void pullBq(Activity activity, JSONArray args) throws JSONException {
        Intent intent = new Intent("android.intent.action.MAIN");// android.intent.action.MAIN
        intent.putExtra("manageCode", args.getString(0));
        intent.putExtra("ageCode", args.getString(1));
        // The class name is joined into one fully qualified name inside the target package, making
        // the intent explicit.
        ComponentName cn = new ComponentName("com.nci.insprotection", "com.nci.insprotection.ui" + ".InsMainActivity");
        intent.setComponent(cn);
        activity.startActivity(intent);
    }

}
