/*
 * Callback that receives a finished ProductSearch and its results; the annotation marks it for
 * calling on the UI thread.
 */
package com.welnemex.search;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.welnemex.product.SearchResult;

import java.util.List;

@Keep public interface OnSearchCompleteListener {
    @UiThread
    void onSearchComplete(@NonNull ProductSearch search, @NonNull List<SearchResult> results);
}
