/*
 * Callback that receives the downloaded data of type T on success.
 */
package com.welnemex.util;

import android.support.annotation.Keep;

@Keep
public interface OnDownloadListener<T> {
    void onDownloadSuccess(T data);
}
