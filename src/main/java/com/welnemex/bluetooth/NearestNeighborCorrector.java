package com.welnemex.bluetooth;

import android.support.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.Lab;
import com.welnemex.color.Observer;

import java.util.List;

/** A simple nearest neighbor algorithm. */
@Deprecated
class NearestNeighborCorrector implements ColorTransform {
  /**
   * The indices from findNearest point into this list, so its order must not change between lookup
   * and samples.get.
   */
  private final List<LabSample> samples;
  public NearestNeighborCorrector(List<LabSample> samples) { this.samples = samples; }

  @Deprecated
  public static class LabSample {
    @Expose @SerializedName("a") private Float refL;
    @Expose @SerializedName("b") private Float refA;
    @Expose @SerializedName("c") private Float refB;
    @Expose @SerializedName("dL") private Float deltaL;
    @Expose @SerializedName("da") private Float deltaA;
    @Expose @SerializedName("db") private Float deltaB;
    public LabSample() {}
    public LabSample(Float refL, Float refA, Float refB, Float deltaL, Float deltaA, Float deltaB) {
      this.refL = refL;
      this.refA = refA;
      this.refB = refB;
      this.deltaL = deltaL;
      this.deltaA = deltaA;
      this.deltaB = deltaB;
    }
  }

  // find min dist colors from bruteforce lookup
  private static void findNearest(double[] lab, double[] distances, int[] minIdx, @NonNull List<LabSample> samples)
  {
    // Each slot starts at distance 100, so a sample at deltaE 100 or more is never recorded. With
    // fewer than five samples, unused slots keep distance 100 and index 0.
    double[] d = {100, 100, 100, 100, 100};
    int[] minIdxArray = new int[5];
    int index = 0;
    for (LabSample sample : samples) {
      double dist = ColorDelta.delta2000(lab[0], lab[1], lab[2], sample.refL, sample.refA, sample.refB);
      // index is the sample's list position, which is later passed to samples.get.
      insertNearest(d, minIdxArray, index, dist);
      index++;
    }

    for (int n = 0; n < 5; n++) {
      distances[n] = d[n];
      minIdx[n] = minIdxArray[n];
    }
  }

  // track close matches
  private static void insertNearest(double[] d, int[] minIdx, int index, double dist)
  {
    // insertion into the five smallest distances, kept in ascending order
    if (dist < d[0]) {
      // The comparisons are strict, so a tie lands after existing entries and the earlier sample
      // keeps the lower slot.
      d[4] = d[3];
      d[3] = d[2];
      d[2] = d[1];
      d[1] = d[0];
      d[0] = dist;

      minIdx[4] = minIdx[3];
      minIdx[3] = minIdx[2];
      minIdx[2] = minIdx[1];
      minIdx[1] = minIdx[0];
      minIdx[0] = index;
    } else if (dist < d[1]) {
      d[4] = d[3];
      d[3] = d[2];
      d[2] = d[1];
      d[1] = dist;

      minIdx[4] = minIdx[3];
      minIdx[3] = minIdx[2];
      minIdx[2] = minIdx[1];
      minIdx[1] = index;
    } else if (dist < d[2]) {
      d[4] = d[3];
      d[3] = d[2];
      d[2] = dist;

      minIdx[4] = minIdx[3];
      minIdx[3] = minIdx[2];
      minIdx[2] = index;
    } else if (dist < d[3]) {
      d[4] = d[3];
      d[3] = dist;

      minIdx[4] = minIdx[3];
      minIdx[3] = index;
    } else if (dist < d[4]) {
      d[4] = dist;
      minIdx[4] = index;
    }
  }

  // 1-5 inverse distance weighting
  @NonNull
  private double[] interpolate(final double[] lab) {
    double l, a, b;

    double[] d = new double[5];
    int[] nearestIdx = new int[5];

    findNearest(lab, d, nearestIdx, samples);  // find 5 closest colors in the parameter space

    // Below 0.5 the nearest correction is used alone. This also keeps 1/d finite in the weighted
    // branch.
    if (d[0] < 0.5)
    {
      // nearest sample lies within 0.5 deltaE; apply its correction alone
      LabSample best = samples.get(nearestIdx[0]);
      // Stored deltas are subtracted from the input.
      l = lab[0] - best.deltaL;
      a = lab[1] - best.deltaA;
      b = lab[2] - best.deltaB;
    }
    else if (d[0] > 10) {
      // calibration skip (none of the colors land within 10 deltaE from test)
      l = lab[0];
      a = lab[1];
      b = lab[2];
    }
    else
    {
      LabSample s1, s2, s3, s4, s5;
      // extract interpolated correction
      s1 = samples.get(nearestIdx[0]);
      s2 = samples.get(nearestIdx[1]);
      s3 = samples.get(nearestIdx[2]);
      s4 = samples.get(nearestIdx[3]);
      s5 = samples.get(nearestIdx[4]);

      // Weights are 1/distance. For distances 1, 2, 4, 5, 10 the weights are 1, 0.5, 0.25, 0.2,
      // 0.1, summing to 2.05, so the nearest sample supplies about 49%. Unused slots (distance
      // 100, index 0) add weight 0.01 each to the first sample's correction.
      double dpower = d[0];
      double w1 = 1.0 / dpower;

      dpower = d[1];
      double w2 = 1.0 / dpower;

      dpower = d[2];
      double w3 = 1.0 / dpower;

      dpower = d[3];
      double w4 = 1.0 / dpower;

      dpower = d[4];
      double w5 = 1.0 / dpower;

      double wacc = w1 + w2 + w3 + w4 + w5;

      l = lab[0] - (w1 * s1.deltaL + w2 * s2.deltaL + w3 * s3.deltaL + w4 * s4.deltaL + w5 * s5.deltaL) / wacc;
      a = lab[1] - (w1 * s1.deltaA + w2 * s2.deltaA + w3 * s3.deltaA + w4 * s4.deltaA + w5 * s5.deltaA) / wacc;
      b = lab[2] - (w1 * s1.deltaB + w2 * s2.deltaB + w3 * s3.deltaB + w4 * s4.deltaB + w5 * s5.deltaB) / wacc;
    }

    return new double[] { l, a, b };
  }

  /**
   * Adapt a color using the calibration {@code Observer} degree.
   *
   * @param lab {@link Lab} to be adapted
   * @param observer {@link Observer} of the calibration to be applied to
   */
  @Override
  public Lab adaptLab(@NonNull final Lab lab, @NonNull final Observer observer) {
    // The illuminant comes from the input. The observer comes from the argument.
    double[] interpolated = interpolate(lab.toArray());
    return new Lab(interpolated, lab.getIlluminant(), observer);
  }

  @Override
  public double[] adaptXyz(@NonNull final double[] xyz) {
    throw new RuntimeException("Method not implemented for Nearest Neighbor. Dev Error???");
  }
}
