/*
 * Runs a chain of TensorFlow graphs, each loaded from a file in a per-package cache directory, to
 * turn an input float array into output values, and downloads those graph files beforehand. The
 * download, direct or through the async wrapper, must have filled the directory before runModel
 * can do any work, because runModel skips any stage whose file is absent. Each NodeSpec, parsed
 * from JSON, names one graph file, its input node and input shape, and its output node and output
 * size. In runModel the output of one stage, resized to that stage's output size, becomes the
 * input of the next. A flagged stage can be followed by an LED adjustment step, which can also end
 * the chain early.
 */
package com.welnemex.bluetooth.spectro;

import android.content.Context;
import android.content.res.AssetManager;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.bluetooth.ModelPackageApi;
import com.welnemex.bluetooth.SecondGenInstrument;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.util.ProgressListener;
import com.welnemex.util.ThreadMarshaller;
import com.welnemex.util.zip.ZipFileDownloadTask;
import com.welnemex.util.zip.ZipFileNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import java8.util.concurrent.CompletableFuture;
import java8.util.function.Function;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

public class SpectroModel extends TensorFlowInferenceInterface implements AutoCloseable {

    /**
     * Reads output_node_name, input_node_name and output_node_shape as required keys, so if one is
     * missing Gson returns null and the constructor throws; led_adjustment_after is optional and
     * defaults to false. output_node_shape is read as a single int, the flat output length.
     */
    public static final class NodeSpec {
        public NodeSpec(String file, JsonObject json) {
            fileName = file;
            outputNodeName = json.get("output_node_name").getAsString();
            inputNodeName = json.get("input_node_name").getAsString();
            outputSize = json.get("output_node_shape").getAsInt();
            ledAdjustmentAfter = json.has("led_adjustment_after") && json.get("led_adjustment_after").getAsBoolean();
            JsonArray inputNodeShape = json.getAsJsonArray("input_node_shape");
            this.inputNodeShape = new long[inputNodeShape.size()];
            int index = 0;
            // Copies the shape array in order, for example [1, 256] becomes {1, 256}, which feed
            // then uses as the tensor dimensions.
            for (JsonElement dimension : inputNodeShape) {
                this.inputNodeShape[index++] = dimension.getAsLong();
            }
        }
        public String fileName;
        private String outputNodeName;
        private String inputNodeName;
        private long[] inputNodeShape;
        private int outputSize;
        private boolean ledAdjustmentAfter;
    }

    public SpectroModel(AssetManager manager, String model) {
        super(manager, model);
    }
    /**
     * Loads the graph from a stream; within this class only runModel calls it, opening one model
     * per stage and closing it through try-with-resources.
     */
    private SpectroModel(InputStream stream) {
        super(stream);
    }

    public static File getModelDirectory(@NonNull Context context, @NonNull String modelPackageName) {
        // The path is <cacheDir>/spectro/<modelPackageName>. Android may clear the cache dir, so
        // the files may need downloading again.
        File spectro = new File(context.getCacheDir(), "spectro");
        return new File(spectro, modelPackageName);
    }

    @NonNull
    private static File getModelFile(@NonNull Context context, @NonNull String modelPackageName, @NonNull String fileName) {
        File modelDir = getModelDirectory(context, modelPackageName);
        // Only logs when the directory is absent and still returns the path, so callers such as
        // runModel must check that the file exists.
        if (!modelDir.exists()) {
            Log.wtf("Variable-SDK", "model file missing");
        }
        return new File(modelDir, fileName);
    }

    @AnyThread
    @NonNull
    public static CompletableFuture downloadModelAsync(@NonNull Context context, @NonNull String modelPackageName,
                                                       @Nullable ProgressListener progressListener, @Nullable OnErrorListener<VariableException> errorListener) {

        // Because downloadModelSafely catches every exception, the returned future completes
        // normally even when the download fails, and the failure reaches only the error listener.
        return CompletableFuture.runAsync(() -> downloadModelSafely(context, modelPackageName, progressListener, errorListener));
    }

    private static void downloadModelSafely(@NonNull Context context, @NonNull String modelPackageName,
                                            @Nullable ProgressListener progressListener, @Nullable OnErrorListener errorListener) {
        try {
            downloadModel(context, modelPackageName, progressListener);
        } catch (Exception e) {
            if (errorListener != null)
                ThreadMarshaller.dispatch(() -> reportDownloadError(errorListener));
        }
    }

    @WorkerThread
    public static void downloadModel(@NonNull Context context, @NonNull String modelPackageName,
                                     @Nullable ProgressListener progressListener) throws IOException {
        try {
            File modelDir = getModelDirectory(context, modelPackageName);

            // mkdirs also creates the parent spectro directory; if the directory is still absent,
            // this stops with an IOException before any download starts.
            if (!modelDir.exists() && !modelDir.mkdirs()) {
                throw new IOException("failed to create directory");
            }
            // The node list is built from the model directory and passed to the download task
            // together with the package request from ModelPackageApi, and download() is called on
            // the current thread.
            List<ZipFileNode> nodes = ZipFileNode.all(modelDir);
            (new ZipFileDownloadTask(
                    context,
                    ModelPackageApi.getModelPackageCall(modelPackageName),
                    nodes, progressListener)).download();
        } catch (IOException ioe) {
            // Prints the trace and then rethrows, so the caller still sees the failure.
            ioe.printStackTrace();
            throw ioe;
        }
    }

    private static void reportDownloadError(@Nullable OnErrorListener errorListener) {
        errorListener.onError(new NetworkException(VariableException.NETWORK_FAILURE, "failure to download and decompress zip"));
    }

    @AnyThread
    public static float[] runModel(@NonNull Context context, @NonNull String modelPackageName,
                                   List<NodeSpec> nodes, @NonNull float[] input,
                                   @NonNull Function<float[], Void> ledAdjustment, long adjustmentMask) {
        // values stays null until the first stage whose file exists, so when no stage file is
        // present the method returns null.
        float[] values = null;
        float[] stageInput = input;
        for (NodeSpec node : nodes) {
            File modelFile = getModelFile(context, modelPackageName, node.fileName);
            if (!modelFile.exists()) {
                continue;
            }
            if (values == null) {
                // The buffer is sized by the output size of the first existing stage, and fetch
                // writes that stage's output into it.
                values = new float[node.outputSize];
            }
            // Each stage loads a fresh graph from its file and closes it afterwards; an
            // IOException makes the whole chain return null rather than a partial result.
            try (FileInputStream stream = new FileInputStream(modelFile);
                 SpectroModel model = new SpectroModel(stream)) {
                model.feed(node.inputNodeName, stageInput, node.inputNodeShape);
                model.run(new String[]{node.outputNodeName});
                model.fetch(node.outputNodeName, values);

                // The output becomes the next stage's input, trimmed or zero-padded to outputSize;
                // when the lengths already match, the same array is passed on.
                stageInput = resizeArray(values, node.outputSize);
                if (node.ledAdjustmentAfter) {
                    // the mask can end the chain here, before or after the LED adjustment
                    if ((adjustmentMask & SecondGenInstrument.SKIP_LED_ADJUSTMENT) == SecondGenInstrument.SKIP_LED_ADJUSTMENT) {
                        return stageInput;
                    }
                    if ((adjustmentMask & SecondGenInstrument.LED_ADJUSTMENT) == SecondGenInstrument.LED_ADJUSTMENT) {
                        // ledAdjustment mutates stageInput in place, and its return value is
                        // ignored.
                        ledAdjustment.apply(stageInput);
                    }
                    if ((adjustmentMask & SecondGenInstrument.STOP_AFTER_LED_ADJUSTMENT) == SecondGenInstrument.STOP_AFTER_LED_ADJUSTMENT) {
                        return stageInput;
                    }
                }
                // values now refers to stageInput, so the next stage's fetch writes into this same
                // array.
                values = stageInput;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return values;
    }

    /**
     * Keeps the leading values: a length-5 array resized to 3 keeps the first 3, and resized to 8
     * keeps all 5 followed by three zeros. When the length already equals toSize, the array itself
     * is returned, not a copy.
     */
    private static float[] resizeArray(float[] v, int toSize) {
        if (v.length == toSize) {
            return v;
        }
        float[] dest = new float[toSize];
        System.arraycopy(v, 0, dest, 0, v.length > toSize ? dest.length : v.length);
        return dest;
    }
}
