/*
 * Initialises the crash handler singleton when the application process starts, before any activity
 * runs.
 */
package com.mirelia.android.cutecut;

import android.app.Application;

public class AppApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);

    }
}
