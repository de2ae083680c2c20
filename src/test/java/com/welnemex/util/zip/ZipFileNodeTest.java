/*
 * Builds a small zip holding a folder entry and a file inside it, extracts every entry through
 * ZipFileNode into a temporary folder and checks the file's contents. It then points a node at a
 * folder where a plain file already takes the subfolder's path, so extracting the file must fail.
 * extractAsync returns a future, and join rethrows a failure as CompletionException.
 */
package com.welnemex.util.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import java8.util.concurrent.CompletionException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Extraction of a downloaded zip (the product database and the model package). */
@RunWith(RobolectricTestRunner.class)
public class ZipFileNodeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void foldersAreExtractedAndAFailedWriteFailsTheEntry() throws Exception {
        File zip = folder.newFile("package.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The folder entry's name ends in '/' and it has no data; the file's content is its
            // own name, which the later read compares.
            for (String name : new String[] {"stages/", "stages/one.pb"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.endsWith("/") ? new byte[0] : name.getBytes());
            }
        }
        File model = folder.newFolder("model");
        File blocked = folder.newFolder("blocked");
        // A plain file named stages takes the path the folder needs, so writing stages/one.pb
        // under blocked cannot succeed.
        assertEquals(true, new File(blocked, "stages").createNewFile());
        try (ZipFile zipFile = new ZipFile(zip)) {
            ZipEntry entry = zipFile.getEntry("stages/one.pb");
            List<ZipFileNode> nodes = ZipFileNode.all(model);
            // Entries are handled in zip order, so the folder comes before the file inside it, and
            // join waits for each extraction before the next one starts.
            for (ZipEntry each : Collections.list(zipFile.entries())) {
                ZipFileNode.find(nodes, each).extractAsync(zipFile, each, null).join();
            }
            assertEquals("stages/one.pb", new String(Files.readAllBytes(new File(model, "stages/one.pb").toPath())));

            ZipFileNode unfiltered = new ZipFileNode(null, blocked);
            // find returns the node built with a null first argument for this entry.
            assertSame(unfiltered, ZipFileNode.find(List.of(unfiltered), entry));
            assertThrows(CompletionException.class, () -> unfiltered.extractAsync(zipFile, entry, null).join());
        }
    }
}
