/*
 * Installs one shared uncaught-exception handler. It logs each crash with the package and thread
 * name, then passes it to whichever default handler it replaced.
 */
package com.drariro.ds01.utils;

import android.content.Context;
import android.util.Log;

/**
 * The app's uncaught-exception handler: logs the crash, then hands it to the handler that was
 * in place before.
 */
public class HandleException implements Thread.UncaughtExceptionHandler {
    private static final HandleException instance = new HandleException();
    private Thread.UncaughtExceptionHandler previous;
    private Context context;

    public static HandleException getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Guards against repeated init calls; otherwise previous would become this handler and
        // uncaughtException would call itself without end.
        if (current != this) {
            previous = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Only init sets context, so init must run before any crash reaches this point.
        Log.e("CRASH", context.getPackageName() + " " + thread.getName(), ex);
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
