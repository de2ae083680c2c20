/*
 * Posts runnables to a static handler bound to the main looper.
 */
package com.welnemex.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands work to the main (UI) thread, where the SDK's listeners are called.
 */
public final class ThreadMarshaller {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ThreadMarshaller() {
    }

    public static void dispatch(Runnable runnable) {
        // Always queues the work, so it runs later even when called from the main thread.
        mainHandler.post(runnable);
    }
}
