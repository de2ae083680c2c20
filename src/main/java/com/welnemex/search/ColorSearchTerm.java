/*
 * Contract for what a color search starts from: an optional adjusted Lab color and a list of
 * batched Lab colors narrowed to a preferred illuminant and observer.
 */
package com.welnemex.search;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;

import java.util.List;

@Keep public interface ColorSearchTerm {
    String COLOR_MUSE = "4.0";
    String NONE = "";
    String SPECTRO = "11.0";

    @Nullable
    LabColor getAdjustedLabColor();

    @Nullable <T extends BatchedLabColor> List<T> getBatchedLabColors(
            @NonNull Illuminants preferredIlluminant,
            @NonNull Observer preferredObserver);
}
