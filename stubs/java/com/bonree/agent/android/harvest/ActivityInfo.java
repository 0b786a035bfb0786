package com.bonree.agent.android.harvest;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the APM agent's activity tracer. It sends nothing anywhere: each trace call is
 * recorded as "method:name" in call order, so what was traced can be read back.
 */
public class ActivityInfo {
    private static final List<String> TRACES = new ArrayList<>();

    private static synchronized void trace(String method, String name) {
        TRACES.add(method + ":" + name);
    }

    /** The trace calls made so far, oldest first. */
    public static synchronized List<String> getTraces() {
        return new ArrayList<>(TRACES);
    }

    public static void startTraceActivity(String name) {
        trace("startTraceActivity", name);
    }

    public static void endTraceActivity(String name) {
        trace("endTraceActivity", name);
    }

    public static void finishActivity(String name) {
        trace("finishActivity", name);
    }

    public static void pauseActivity(String name) {
        trace("pauseActivity", name);
    }

    public static void resumeActivity(String name, String detail) {
        trace("resumeActivity", name);
    }

    public static void endResumeTrace(String name) {
        trace("endResumeTrace", name);
    }

    public static void onStartTrace(String name) {
        trace("onStartTrace", name);
    }

    public static void endStartTrace(String name) {
        trace("endStartTrace", name);
    }

    public static void stopActivity() {
        trace("stopActivity", "");
    }
}
