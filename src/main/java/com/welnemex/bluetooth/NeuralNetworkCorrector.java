package com.welnemex.bluetooth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.welnemex.color.Lab;
import com.welnemex.color.Observer;
import com.welnemex.util.MatrixUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the data structure used to store and deserialize a neural network model.
 * It contains the network's data and logic for adapting a device's output.
 * @hide
 */
public class NeuralNetworkCorrector implements ColorTransform {
  @Expose public List<List<Double>> biasWeights = new ArrayList<>(); // biases. per-layer list of biases for each node
  @Expose public List<Integer> shape = new ArrayList<>(); // shape. node count on each layer
  @Expose public List<String> layerTypes = new ArrayList<>(); // layer types. per-layer list of activation functions
  @Expose public List<List<double[]>> weights = new ArrayList<>(); // weights. 3-dimensional vector indexed by layer, node, and weight

  /**
   * Per-observer models. They are propagated on their own lists, and their own degree_order fields
   * are never read.
   */
  @Expose public NeuralNetworkCorrector degree_order_2;
  @Expose public NeuralNetworkCorrector degree_order_10;

  /**
   * Activates a single node. Internal use only.
   * @hide
   */
  private double activate(@NonNull String layerType, double sum) {
    // Any name other than ReluLayer, SigmoidLayer or TanhLayer passes the sum through unchanged.
    // A GaussianLayer's output is a sample around its input, so its expected value, the input, is
    // taken.
    switch (layerType) {
      case "ReluLayer":
        return Math.max(sum, 0);
      case "SigmoidLayer":
        return 1 / (1 + Math.exp(-sum));
      case "TanhLayer":
        return Math.tanh(sum);
      case "GaussianLayer":
      case "LinearLayer":
      default:
        return sum;
    }
  }

  /**
   * Propagates a matrix through the neural network layers. Internal use only.
   * @hide
   */
  private static double[] propagate(@NonNull NeuralNetworkCorrector layers, @NonNull double[] matrix) {
    double[] buffer = null;

    // Layer 0 is the input and only sets the width, so propagation starts at 1. With fewer than
    // two layer types, propagate returns null.
    for (int iLayer = 1; iLayer < layers.layerTypes.size(); iLayer++) {
      List<Double> biases = layers.biasWeights.get(iLayer - 1); // biases and weights at index l-1 feed the lth layer
      List<double[]> weights = layers.weights.get(iLayer - 1);
      int layerDimension = layers.shape.get(iLayer);
      String layerType = layers.layerTypes.get(iLayer);

      buffer = new double[layerDimension];

      for (int j = 0; j < layerDimension; j++) {
        // Row j of this layer's weights is dotted with the previous layer's full output to give
        // node j.
        double dot = MatrixUtil.dot(weights.get(j), matrix);
        buffer[j] = layers.activate(layerType, dot + biases.get(j));
      }

      matrix = buffer;
    }

    return buffer;
  }

  @Nullable
  private double[] predict(@NonNull double[] lab, Observer observer) {
    switch (observer) {
      case TEN_DEGREE:
        // Ten-degree falls back to this top-level model. Two-degree, or any other observer, yields
        // null without its nested model.
        return degree_order_10 == null ? propagate(this, lab) : propagate(degree_order_10, lab);
      case TWO_DEGREE: default:
        return degree_order_2 == null ? null : propagate(degree_order_2, lab);
    }
  }

  /**
   * Use this method if you've brought your own {@link NeuralNetworkCorrector} model.
   * Transforms a {@link Lab} color using the models contained in this {@code NeuralNetworkCorrector}.
   *
   * @param lab Input color value
   * @return Adjusted color value
   */
  @Override
  public Lab adaptLab(@NonNull Lab lab, @NonNull Observer observer) {
    // Rescale input values to [0, 1].
    double[] labArr = lab.toArray();
    // Example: L 50, a 0, b -64 becomes 0.5, 0.5, 0.25. The prediction is passed to Lab without
    // scaling back.
    labArr[0] = labArr[0] / 100;      // l:  0 => 100 to  0 => 1
    labArr[1] = (labArr[1] + 128) / 256; // a: -128 => 128 to  0 => 1
    labArr[2] = (labArr[2] + 128) / 256; // b: -128 => 128 to  0 => 1

    double[] predictedLab = predict(labArr, observer);
    return new Lab(predictedLab, lab.getIlluminant(), observer);
  }

  /**
   * Use this method only if you're bring your own NN model and know the layers and weights to use.
   * Propagates a code-generated model directly.
   * Transforms a double[] using the models contained in this {@code NeuralNetworkCorrector}.
   *
   * @param xyz Input color value
   * @return Adjusted color value
   */
  @Override
  public double[] adaptXyz(@NonNull double[] xyz) { return propagate(this, xyz); }
}
