/*
 * Describes where zip entries go. Each node has an optional name filter and an output path; find
 * picks the node for an entry, and extractAsync writes that entry on a background task. A node
 * with an empty or null filter writes each entry under its own name inside the output folder and
 * rejects names that resolve outside it. A node with a filter writes every matching entry to its
 * output path itself. While writing, each entry reports progress as percentage-point changes
 * measured against the summed size of all entries in the archive.
 */
package com.welnemex.util.zip;

import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Log;

import com.welnemex.util.ProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import java8.util.Optional;
import java8.util.concurrent.CompletableFuture;
import java8.util.concurrent.CompletionException;
import java8.util.stream.StreamSupport;

public class ZipFileNode {

    /**
     * True for a null or empty filter.
     */
    private final boolean useEntryName;

    @Nullable
    private final String nameFilter;

    @NonNull
    private final File outputDir;

    public ZipFileNode(@Nullable String nameFilter,
                       @NonNull File outputDir) {
        this.nameFilter = nameFilter;
        this.outputDir = outputDir;
        this.useEntryName = TextUtils.isEmpty(nameFilter);
    }

    /**
     * With a filter, outputDir is itself the file that is written.
     */
    private File outputFile(ZipEntry entry) throws IOException {
        if(!useEntryName){
            return outputDir;
        } else {
            File file = new File(outputDir, entry.getName());
            //reject entries that would be written outside the output folder
            if (!file.getCanonicalPath().startsWith(outputDir.getCanonicalPath() + File.separator)) {
                throw new IOException("zip entry outside output folder");
            }
            return file;
        }
    }

    /**
     * Gives a one-node list whose empty filter writes every entry under its own name inside
     * outputFolder.
     */
    public final static List<ZipFileNode> all(File outputFolder){
        return new ZipFileNodeList(outputFolder);
    }

    private void extract(@NonNull ZipFile zipFile,
                         @NonNull ZipEntry zipEntry,
                         @Nullable ProgressListener progressListener
    ) {
        writeEntry(zipFile, zipEntry, progressListener);
    }

    /**
     *
     * @return if null, this entry can be skipped
     */
    @Nullable
    public static ZipFileNode find(List<ZipFileNode> nodes, ZipEntry zipEntry){
        // The first node whose filter appears in the entry name wins. An empty filter appears in
        // every name, so it matches any entry.
        Optional<ZipFileNode> node = StreamSupport.stream(nodes)
                .filter((n)-> n.nameFilter != null && zipEntry.getName().contains(n.nameFilter))
                .findFirst();

        if(node.isPresent()){
            return node.get();
        } else if(nodes.size() == 1 && TextUtils.isEmpty(nodes.get(0).nameFilter)){
            return nodes.get(0);
        } else {
            return null;
        }
    }

    @WorkerThread
    void writeEntry(@NonNull ZipFile zipFile,
                            @NonNull ZipEntry zipEntry,
                            @Nullable ProgressListener progressListener
    ) {
        long totalBytes = 0;

        Enumeration<? extends ZipEntry> entries = zipFile.entries();

        //the sizes of all entries are summed up as the total for progress calculations
        while(entries.hasMoreElements()){
            ZipEntry ze = entries.nextElement();
            totalBytes += ze.getSize();
        }

        try (InputStream inFile = zipFile.getInputStream(zipEntry)) {
            // A folder entry becomes a folder, and a file's folders are made before it is written.
            File output = outputFile(zipEntry);
            if (zipEntry.isDirectory()) {
                output.mkdirs();
                return;
            }
            output.getParentFile().mkdirs();
            try (FileOutputStream outputStream = new FileOutputStream(output)) {
                int numBytesRead;
                byte[] buffer = new byte[8096];
                long totalRead = 0;
                int progress = 0;

                while ((numBytesRead = inFile.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, numBytesRead);

                    if (progressListener != null) {
                        totalRead += numBytesRead;
                        int prevProgress = progress;
                        // Example: if the archive's entries total 1,000 bytes and this entry has
                        // read 250, progress is 25, and the listener gets the 25-point change.
                        // Because each entry rounds on its own, the deltas across all entries add
                        // up only close to 100.
                        progress = (int)Math.round(1.0 * totalRead / totalBytes * 100.0);

                        if(progress != prevProgress){
                            progressListener.onProgress(progress - prevProgress);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Errors are logged and rethrown, so the future completes exceptionally.
            Log.e("Variable-SDK", "decompression error", e);
            // Wrapping in the unchecked CompletionException lets the error leave the Runnable, and
            // join in the caller then throws it.
            throw new CompletionException(e);
        }
    }

    @AnyThread
    CompletableFuture extractAsync(@NonNull ZipFile zipFile,
                                   @NonNull ZipEntry zipEntry,
                                   @Nullable ProgressListener progressListener
    ) {
        // runAsync without an executor uses the library's default async pool, so several entries
        // may be written at once.
        return CompletableFuture.runAsync(() -> {
            extract(zipFile, zipEntry, progressListener);
        });
    }

}
