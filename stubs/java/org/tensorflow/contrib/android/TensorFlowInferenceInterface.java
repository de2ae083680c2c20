/*
 * Stand-in for TensorFlow's Android inference class (its package ships only as an Android library with Android
 * natives): the members SpectroModel uses, handing on to TensorFlow's Java API (org.tensorflow:tensorflow-core-api).
 */
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.BufferOverflowException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.tensorflow.Graph;
import org.tensorflow.Result;
import org.tensorflow.Session;
import org.tensorflow.Tensor;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.buffer.DataBuffers;
import org.tensorflow.proto.GraphDef;
import org.tensorflow.types.TFloat32;

public class TensorFlowInferenceInterface {

    private final Graph graph = new Graph();
    private final Session session;
    private final Map<String, Tensor> feeds = new LinkedHashMap<>();
    private final List<String> fetchNames = new ArrayList<>();
    private Result outputs;

    /** Loads the frozen graph stored as the asset {@code model}. */
    public TensorFlowInferenceInterface(AssetManager assets, String model) {
        try (InputStream stream = assets.open(model)) {
            session = load(stream);
        } catch (IOException e) {
            throw new UncheckedIOException("can't read model " + model, e);
        }
    }

    /** Loads a frozen graph (GraphDef bytes) from the whole stream; the stream stays open. */
    public TensorFlowInferenceInterface(InputStream stream) {
        try {
            session = load(stream);
        } catch (IOException e) {
            throw new UncheckedIOException("can't read model", e);
        }
    }

    private Session load(InputStream stream) throws IOException {
        graph.importGraphDef(GraphDef.parseFrom(stream.readAllBytes()));
        return new Session(graph);
    }

    /** Feeds {@code src}, shaped {@code dims}, to the node {@code inputName} ("op" or "op:index") on the next run. */
    public void feed(String inputName, float[] src, long... dims) {
        Shape shape = Shape.of(dims);
        if (shape.size() != src.length) {
            throw new IllegalArgumentException(src.length + " values don't fill shape " + shape);
        }
        // A second feed under the same name replaces and closes the earlier tensor, whereas the
        // Android class appends every feed to its lists.
        Tensor old = feeds.put(inputName, TFloat32.tensorOf(shape, DataBuffers.of(src, true, false)));
        if (old != null) {
            old.close();
        }
    }

    /** Runs the graph with the fed values, keeping the named outputs for {@link #fetch}. */
    public void run(String[] outputNames) {
        closeOutputs();
        Session.Runner runner = session.runner();
        feeds.forEach(runner::feed);
        for (String name : outputNames) {
            runner.fetch(name);
            fetchNames.add(name);
        }
        try {
            outputs = runner.run();
        } finally {
            closeFeeds();
        }
    }

    /** Copies the float output of the last run named {@code outputName} into {@code dst}, in row-major order. */
    public void fetch(String outputName, float[] dst) {
        int index = fetchNames.indexOf(outputName);
        if (index < 0) {
            throw new IllegalArgumentException(outputName + " wasn't among the last run's outputs");
        }
        TFloat32 output = (TFloat32) outputs.get(index);
        if (output.size() > dst.length) {
            throw new BufferOverflowException();
        }
        output.copyTo(DataBuffers.of(dst, false, false));
    }

    public void close() {
        closeFeeds();
        closeOutputs();
        session.close();
        graph.close();
    }

    private void closeFeeds() {
        feeds.values().forEach(Tensor::close);
        feeds.clear();
    }

    private void closeOutputs() {
        if (outputs != null) {
            outputs.close();
            outputs = null;
        }
        fetchNames.clear();
    }
}
