package com.norderex.uwopensale;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: starts the app under Robolectric, prints the URL its WebView loaded and, given
 * -Dplugin, -Daction and -Dargs (a JSON array), calls that plugin as Cordova's bridge does and
 * prints each result it sends back. Run it as the README says; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        AppHarness app = new AppHarness(new Intent());
        System.out.println("loaded: " + shadowOf((WebView) app.webView().getView()).getLastLoadedUrl());
        String plugin = System.getProperty("plugin");
        if (plugin == null) {
            return;
        }
        AppHarness.Results results = app.call(plugin, System.getProperty("action", ""), System.getProperty("args", "[]"));
        if (!results.handled) {
            System.out.println(plugin + " does not handle " + System.getProperty("action"));
            return;
        }
        if (results.await() == null) {
            System.out.println(plugin + " " + System.getProperty("action") + " sent no answer");
        }
        for (int i = 0; i < results.size(); i++) {
            System.out.println((results.ok(i) ? "success: " : "error: ") + results.text(i));
        }
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        if (request != null) {
            System.out.println("asked for permissions: " + String.join(", ", request.requestedPermissions));
        }
        for (Intent started; (started = shadowOf(app.activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started + " extras " + started.getExtras());
        }
    }
}
