/*
 * Runs each WeChat entry screen from creation to destruction and checks the exact trace sequence
 * that ActivityInfo records for it. Each lifecycle event appears twice in a row, once from the
 * screen itself and once through EntryActivity. A mark taken before the screen is built keeps
 * traces from earlier tests out of the comparison.
 */
package com.norderex.uwopensale.wxapi;

import android.app.Activity;

import com.bonree.agent.android.harvest.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

    /** Each screen reports every event twice, once itself and once through EntryActivity. */
    private static void opensAndFinishes(Class<? extends Activity> screen) {
        String name = screen.getName();
        // The trace list is shared across tests, so only entries after this size belong to this
        // screen.
        int mark = ActivityInfo.getTraces().size();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        // finish comes before pause and stop, so the finishActivity pair precedes the pause pair
        // in the expected list.
        controller.get().finish();
        // The expected list runs to the end of the traces and stops at the stop pair, so destroy
        // must add no trace.
        controller.pause().stop().destroy();

        assertTrue(controller.get().isFinishing());
        List<String> traces = ActivityInfo.getTraces();
        // onStartTrace and endStartTrace use the simple class name, the other traces use the full
        // name, and the stop trace carries an empty name.
        assertEquals(Arrays.asList("startTraceActivity:" + name, "startTraceActivity:" + name,
                "endTraceActivity:" + name, "endTraceActivity:" + name,
                "onStartTrace:" + screen.getSimpleName(), "onStartTrace:" + screen.getSimpleName(),
                "endStartTrace:" + screen.getSimpleName(), "endStartTrace:" + screen.getSimpleName(),
                "resumeActivity:" + name, "resumeActivity:" + name, "endResumeTrace:" + name, "endResumeTrace:" + name,
                "finishActivity:" + name, "finishActivity:" + name,
                "pauseActivity:" + name, "pauseActivity:" + name, "stopActivity:", "stopActivity:"),
                traces.subList(mark, traces.size()));
    }

    @Test
    public void wxEntryOpensAndFinishes() {
        opensAndFinishes(WXEntryActivity.class);
    }

    @Test
    public void wxPayEntryOpensAndFinishes() {
        opensAndFinishes(WXPayEntryActivity.class);
    }
}
