/*
 * Starts MainActivity under Robolectric and checks what startup leaves behind: the Application
 * class, the loaded page URL, the secure window flag, the registered plugins and the order of
 * lifecycle traces that ActivityInfo records. A second case starts with the cdvStartInBackground
 * extra and expects the task moved back while the page still loads. ActivityInfo's trace list
 * keeps growing for the whole run, so each check slices from a mark taken before the activity
 * starts.
 */
package com.norderex.uwopensale;

import android.content.Intent;
import android.view.WindowManager;
import android.webkit.WebView;

import com.bonree.agent.android.harvest.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String NAME = MainActivity.class.getName();

    @Test
    public void startLoadsTheSecurePageWithEveryPluginAndTracesTheLifecycle() {
        // Traces from earlier tests stay in the list, so the size before starting marks where this
        // activity's entries begin.
        int mark = ActivityInfo.getTraces().size();
        AppHarness app = new AppHarness(new Intent());

        assertTrue(RuntimeEnvironment.getApplication() instanceof WebApp);
        WebView page = (WebView) app.webView().getView();
        assertEquals("file:///android_asset/www/index.html?env=pro", shadowOf(page).getLastLoadedUrl());
        // The masked value is nonzero only when FLAG_SECURE is set on the window.
        assertNotEquals(0, app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertFalse(shadowOf(app.activity).isTaskMovedToBack());
        // A non-null plugin for each service name means the plugin manager registered it; the name
        // labels any failure.
        for (String service : new String[]{"MagnumPlugin", "OCRPlugin", "PullApkPlugin", "SinoLivess", "DeviceFunction"}) {
            assertNotNull(service, app.plugin(service));
        }
        // The six entries after the mark come in pairs: create trace, start trace (which uses the
        // simple class name) and resume trace.
        assertEquals(Arrays.asList("startTraceActivity:" + NAME, "endTraceActivity:" + NAME,
                "onStartTrace:MainActivity", "endStartTrace:MainActivity",
                "resumeActivity:" + NAME, "endResumeTrace:" + NAME), ActivityInfo.getTraces().subList(mark, mark + 6));

        // Pausing, stopping and then finishing must add exactly these last three traces; the stop
        // trace carries no activity name.
        app.controller.pause().stop();
        app.activity.finish();
        List<String> traces = ActivityInfo.getTraces();
        assertEquals(Arrays.asList("pauseActivity:" + NAME, "stopActivity:", "finishActivity:" + NAME),
                traces.subList(traces.size() - 3, traces.size()));
    }

    @Test
    public void startInBackgroundMovesTheTaskBackAndStillLoadsThePage() {
        // With cdvStartInBackground set to true, the task moves to the back but the same page URL
        // still loads.
        AppHarness app = new AppHarness(new Intent().putExtra("cdvStartInBackground", true));

        assertTrue(shadowOf(app.activity).isTaskMovedToBack());
        WebView page = (WebView) app.webView().getView();
        assertEquals("file:///android_asset/www/index.html?env=pro", shadowOf(page).getLastLoadedUrl());
    }
}
