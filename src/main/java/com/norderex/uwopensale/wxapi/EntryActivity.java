/*
 * Activity with no layout of its own that forwards each lifecycle callback to the platform and
 * reports it through ActivityInfo. It is the shared parent of the two entry subclasses, so its
 * reports also run beneath theirs.
 */
package com.norderex.uwopensale.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.bonree.agent.android.harvest.ActivityInfo;
import com.bonree.agent.android.instrumentation.Instrumented;

@Instrumented
public class EntryActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The start and end pair brackets super.onCreate, so the recorded span covers only the
        // platform's creation work.
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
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
