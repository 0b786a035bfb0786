/*
 * Checks PullApkPlugin's pullLp and pullBq actions. Each one starts another app with the call's
 * two arguments as extras and answers "yes". Each answers "no" when an argument is missing or
 * nothing can open the intent, and any other action goes unhandled.
 */
package com.sylarix.sss;

import android.content.Intent;

import com.norderex.uwopensale.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PullApkPluginTest {

    @Test
    public void pullLpAndPullBqStartTheirAppsWithTheExtras() throws Exception {
        AppHarness app = new AppHarness(new Intent());

        // The arguments are positional: the first becomes safetyCode and the second userCode.
        AppHarness.Results lp = app.call("PullApkPlugin", "pullLp", "[\"safe\",\"user\"]");
        Intent login = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("android.intent.action.mnclthirdlogin", login.getAction());
        assertTrue(login.hasCategory(Intent.CATEGORY_DEFAULT));
        assertEquals("safe", login.getStringExtra("safetyCode"));
        assertEquals("user", login.getStringExtra("userCode"));
        // OpenPlatform is always the same value and does not come from the arguments.
        assertEquals("AndroidOpen", login.getStringExtra("OpenPlatform"));

        AppHarness.Results bq = app.call("PullApkPlugin", "pullBq", "[\"manage\",\"age\"]");
        Intent main = shadowOf(app.activity).getNextStartedActivity();
        // pullBq names an explicit component class instead of an action.
        assertEquals("com.nci.insprotection.ui.InsMainActivity", main.getComponent().getClassName());
        assertEquals("manage", main.getStringExtra("manageCode"));
        assertEquals("age", main.getStringExtra("ageCode"));
        assertTrue(lp.handled && bq.handled);
        assertEquals("yes", lp.text(0));
        assertEquals("yes", bq.text(0));
        // execute returns false for an action it does not know.
        assertFalse(app.call("PullApkPlugin", "pullOther", "[]").handled);
    }

    @Test
    public void aMissingArgumentOrNoAppToOpenAnswersNo() throws Exception {
        AppHarness app = new AppHarness(new Intent());

        // pullLp with only one argument answers "no" instead of starting anything.
        assertEquals("no", app.call("PullApkPlugin", "pullLp", "[\"safe\"]").text(0));
        // With checkActivities on, Robolectric's startActivity throws when no activity resolves
        // the intent, so the target app counts as missing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("no", app.call("PullApkPlugin", "pullBq", "[\"manage\",\"age\"]").text(0));
    }
}
