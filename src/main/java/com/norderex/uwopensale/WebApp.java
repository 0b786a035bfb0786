/*
 * Application subclass whose onCreate adds nothing beyond the platform default.
 */
package com.norderex.uwopensale;

import android.app.Application;

public class WebApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
