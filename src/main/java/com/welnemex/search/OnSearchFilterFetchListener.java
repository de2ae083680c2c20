/*
 * Callback on the UI thread with a fetched filter set, which may be null.
 */
package com.welnemex.search;

import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

@Keep public interface OnSearchFilterFetchListener {
    @UiThread
    void onFilterFetch(@Nullable SearchFilterSet filterSet);
}
