/*
 * Checks that the MagnumPlugin's magnumMethod action, called through AppHarness as Cordova's
 * bridge calls it, answers with the module name and the parameters it parsed. It also checks that
 * an action the plugin does not know goes unhandled, and that parameters which cannot be parsed
 * end in the error callback.
 */
package com.nordaren.lhmpure.cordova.plugins;

import android.content.Intent;

import com.norderex.uwopensale.AppHarness;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MagnumPluginTest {

    @Test
    public void magnumMethodRunsTheCallOnTheManagedModule() throws Exception {
        AppHarness app = new AppHarness(new Intent());

        // The second array element is itself a JSON string, [1,"a"], so the escaping runs two
        // levels deep and the plugin must parse that string again to get 1 and "a".
        AppHarness.Results results = app.call("MagnumPlugin", "magnumMethod", "[\"getUser\",\"[1,\\\"a\\\"]\"]");

        JSONObject answer = new JSONObject(results.await());
        assertTrue(results.ok(0));
        assertEquals("getUser", answer.getString("module"));
        // The number comes back as a double, 1.0, compared with zero tolerance.
        assertEquals(1.0, answer.getJSONArray("received").getDouble(0), 0);
        assertEquals("a", answer.getJSONArray("received").getString(1));
        // execute returns false for an action it does not recognise, and handled records that
        // return value.
        assertFalse(app.call("MagnumPlugin", "otherMethod", "[]").handled);
    }

    @Test
    public void badParametersReachTheErrorCallback() throws Exception {
        AppHarness app = new AppHarness(new Intent());

        // The inner string "{not json" cannot be parsed, so the parameter step fails.
        AppHarness.Results results = app.call("MagnumPlugin", "magnumMethod", "[\"getUser\",\"{not json\"]");

        // await runs the main looper until a result arrives; only its status matters here.
        results.await();
        assertFalse(results.ok(0));
    }
}
