/*
 * Uncaught-exception handler that logs the throwable with the context's class name and the
 * thread's name, then passes it to the handler that was the default when this one was constructed.
 */
package com.nortalix.crash;

import android.content.Context;
import android.util.Log;

/** Logs an uncaught exception, then hands it on to the handler it replaced. */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        this.context = context;
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e("CrashHandler", "Uncaught exception in " + context.getClass().getSimpleName() + " on " + thread.getName(), throwable);
        // With no earlier handler, the exception goes no further than the log.
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
