/*
 * Installs one process-wide uncaught-exception handler that only forwards each crash to the
 * handler that was the default when init ran. getInstance must come first and init second; until
 * init runs, nothing is forwarded.
 */
package com.mirelia.android.cutecut;

import android.content.Context;

/**
 * The app's handler of uncaught exceptions. It hands every exception on to the handler that
 * was the default before init, so the system still reports the crash and ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Created lazily by getInstance and shared for the life of the process.
     */
    private static CrashHandler crashHandler;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public static CrashHandler getInstance() {
        if (crashHandler == null) {
            crashHandler = new CrashHandler();
        }
        return crashHandler;
    }

    public void init(Context context) {
        // Read before the replacement below, or this object would forward to itself and recurse.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Null when init never ran or no default existed before it; the exception then ends here.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
