/*
 * Runs a Retrofit call synchronously, streams the response body into a randomly named zip in the
 * app's files folder, then extracts the entries claimed by the given ZipFileNode list and deletes
 * the zip. Overall progress runs up to about 100. The download fills the first third, reported
 * through ThreadMarshaller.dispatch. The parallel entry writes add the remaining two thirds,
 * reported from their worker threads. cancel sets a volatile flag that saveBody checks between
 * buffers. Failures are rethrown as DownloadErrors values for no response, not found,
 * unsuccessful, save and extract.
 */
package com.welnemex.util.zip;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.welnemex.util.CancelableTask;
import com.welnemex.util.ProgressListener;
import com.welnemex.util.ThreadMarshaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import java8.util.concurrent.CompletableFuture;
import java8.util.concurrent.CompletionException;

import javax.annotation.Nullable;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Represents a progressive task that downloads a zip file then extracts it locally.
 *
 */
public class ZipFileDownloadTask implements CancelableTask {

    @NonNull
    private final Context context;
    @NonNull
    private final Call<ResponseBody> call;

    @NonNull
    private final List<ZipFileNode> nodes;

    //share of the overall progress given to the download
    private static float downloadShare = 0.33f;

    @Nullable
    private final ProgressListener progressListener;

    public ZipFileDownloadTask(@NonNull Context context,
                               @NonNull Call<ResponseBody> modelAPICall,
                               @NonNull List<ZipFileNode> outputDirectories,
                               @Nullable ProgressListener progressListener) {
        this.context = context;
        this.call = modelAPICall;
        nodes = outputDirectories;
        this.progressListener = progressListener;
    }

    /**
     * Volatile so that a cancel from another thread is seen by the read loop in saveBody.
     */
    private volatile boolean cancelled = false;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @WorkerThread
    public void download() throws IOException {
        Response<ResponseBody> response = null;

        try {
            response = call.execute();
            if (!response.isSuccessful()) throw new IOException("download failed");
        } catch (IOException e) {
            // An exception from execute leaves response null; a 404 maps to NOT_FOUND and any
            // other non-2xx response to UNSUCCESSFUL.
            if (response == null) throw DownloadErrors.NO_RESPONSE;
            if (response.code() == 404) throw DownloadErrors.NOT_FOUND;
            if (!response.isSuccessful()) throw DownloadErrors.UNSUCCESSFUL;
            //else fall through
        }

        // The body is closed when this try ends, which is after extraction has finished.
        try (ResponseBody responseBody = response.body()) {
            if (responseBody == null) {
                throw new IOException("download failed");
            }
            File binFile = saveBody(context, responseBody);
            extractZip(binFile, nodes);
        }
    }

    @Override
    public boolean isRunning() {
        // Stays true until cancel is called, including after download has returned.
        return !cancelled;
    }

    @NonNull
    private File saveBody(@NonNull Context context,
                          @NonNull ResponseBody body) throws IOException {
        File dir = context.getFilesDir();
        // A random UUID name keeps concurrent downloads from writing to the same file.
        File outputFile = new File(dir, UUID.randomUUID() + ".zip");

        try (InputStream inStream = body.byteStream()) {
            try (FileOutputStream outStream = new FileOutputStream(outputFile)) {
                byte[] bytes = new byte[8096];
                long totalBytesRead = 0;
                long totalBytesExpected = body.contentLength();
                int numBytesRead = 0;
                long progress = -1;
                int downloadProgress = 0;

                while ((numBytesRead = inStream.read(bytes)) != -1) {
                    // On cancel the loop stops, and the bytes written so far stay in the file.
                    if (cancelled) {
                        break;
                    }

                    outStream.write(bytes, 0, numBytesRead);

                    // Without a listener, or without a known length, the byte count is not tracked.
                    if (progressListener == null || totalBytesExpected <= 0) {
                        continue;
                    }

                    totalBytesRead += numBytesRead;
                    // Example: 4,000 of 8,000 bytes gives 50 percent, and 0.33 × 50 rounds to 17
                    // on the overall scale.
                    downloadProgress = (int) Math.round(1.0 * totalBytesRead / totalBytesExpected * 100.0);
                    int shareRounded = Math.round(downloadShare * downloadProgress);

                    // Only a change in the scaled value is dispatched, not every buffer read.
                    if (shareRounded != progress) {
                        progress = shareRounded;
                        ThreadMarshaller.dispatch(() -> {
                            reportDownloadProgress(shareRounded);
                        });
                    }
                }

                outStream.flush();
            }
        } catch (IOException e) {
            // Any read or write error, including one from the body stream, becomes SAVE_ERROR.
            throw DownloadErrors.SAVE_ERROR;
        }

        return outputFile;
    }

    private void reportDownloadProgress(int downloadProgressPc) {
        progressListener.onProgress(downloadProgressPc);
    }

    @WorkerThread
    private void extractZip(@NonNull File binFile,
                            @NonNull List<ZipFileNode> nodes) throws IOException {
        List<CompletableFuture> writes = new ArrayList<>();

        try (ZipFile zipFile = new ZipFile(binFile)) {
            AtomicInteger overallProgress;
            // Stays null without a caller listener, so the nodes then skip their progress work.
            ProgressListener progressListener = null;

            if (this.progressListener != null) {
                // The running total starts at 3300 hundredths, the 33 percent already reached by
                // the download.
                overallProgress = new AtomicInteger(Math.round(downloadShare * 10000.0f));
                progressListener = (progress) -> {
                    reportExtractProgress(overallProgress, progress);
                };
            }

            //next, unwrap the data
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();

                ZipFileNode node = ZipFileNode.find(nodes, zipEntry);

                if (node == null) {
                    continue;
                }

                // Entries that no node claims are skipped. Each claimed entry is written on its
                // own async task while this thread keeps listing.
                writes.add(node.extractAsync(zipFile, zipEntry, progressListener));
            }

            // Every write must finish before the finally block deletes the zip that the tasks are
            // still reading. A failed write then fails the extraction.
            CompletableFuture.allOf(writes.toArray(new CompletableFuture[0])).join();
        } catch (IOException | CompletionException e) {
            throw DownloadErrors.EXTRACT_ERROR;
        } finally {
            // The zip is deleted whether extraction succeeded or failed.
            binFile.delete();
        }
    }

    private void reportExtractProgress(AtomicInteger overallProgress, int delta) {
        //progress is kept in hundredths of a percent
        int total = overallProgress.addAndGet(Math.round(delta * 100 * 0.6667f)) / 100;

        progressListener.onProgress(total);
    }
}
