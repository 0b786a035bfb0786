/*
 * Cordova host activity that loads the bundled web page and reports each lifecycle callback
 * through ActivityInfo. The create, start and resume traces open before the super call and close
 * after it. Pause is reported before super, while stop and finish are reported after it.
 */
package com.norderex.uwopensale;

import android.os.Bundle;
import android.view.WindowManager;

import com.bonree.agent.android.harvest.ActivityInfo;
import com.bonree.agent.android.instrumentation.Instrumented;

import org.apache.cordova.CordovaActivity;

@Instrumented
public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        // This is assigned after super.onCreate and read by loadUrl below. Because the literal
        // ends in pro, the secure-window check that follows always passes.
        launchUrl = "file:///android_asset/www/index.html?env=pro";
        // block screenshots in the production build
        if(launchUrl.endsWith("pro")){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        Bundle bundle = getIntent().getExtras();
        // The extra defaults to false, so a missing bundle or key keeps the task in front. When it
        // is true, the page still loads, just behind other tasks.
        if (bundle != null && bundle.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }
        loadUrl(launchUrl);
        ActivityInfo.endTraceActivity(getClass().getName());
    }
    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
    }
    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }
    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(),getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
    }
    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(getClass().getSimpleName());
    }
    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
