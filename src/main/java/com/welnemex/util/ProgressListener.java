/*
 * Callback that receives a progress value given as percents.
 */
package com.welnemex.util;

import android.support.annotation.Keep;

@Keep
public interface ProgressListener {
    void onProgress(int percents);
}
