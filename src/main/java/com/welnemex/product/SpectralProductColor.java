/*
 * Product color backed by a spectral curve. Lab values are computed from the curve for a chosen
 * illuminant and observer.
 */
package com.welnemex.product;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;

import java.util.Map;

@Keep
public interface SpectralProductColor extends ProductColor {
  SpectralCurve getSpectralCurve();
  Map<String, Object> toMap();
  /**
   * The same curve gives different Lab values under different illuminant and observer choices.
   */
  @NonNull LabColor toLab(Illuminants illuminant, Observer observer);
}
