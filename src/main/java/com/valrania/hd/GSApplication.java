/*
 * Sets up crash reporting when the application is created, then sends a boot event without a log
 * tail or callback.
 */
package com.valrania.hd;

import android.app.Application;

/** Installs the crash reporter and reports the application start. */
public final class GSApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CrashReporter.install(this);
        CrashReporter.sendEvent(this, "boot", "app_onCreate", "Application started", null, false, null, null);
    }
}
