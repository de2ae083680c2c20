/*
 * Contract for work that can report whether it is running and be cancelled.
 */
package com.welnemex.util;

import android.support.annotation.Keep;

@Keep
public interface CancelableTask {
    boolean isRunning();

    void cancel();
}
