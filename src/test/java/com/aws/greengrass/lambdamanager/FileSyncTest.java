/*
 * Checks that FileSync mirrors a registered file into a destination tree. The copy is made on
 * start, then follows later writes, a deletion and a re-creation, and stops following once stop is
 * called. The read and write helpers swallow I/O errors and return null or false, so the polling
 * loops retry instead of failing on a transient error.
 */
package com.aws.greengrass.lambdamanager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.aws.greengrass.lambdamanager.TestHost.config;
import static com.aws.greengrass.lambdamanager.TestHost.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

class FileSyncTest {
    @TempDir
    Path dir;

    private static String read(Path p) {
        try {
            return Files.readString(p);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean write(Path p, String text) {
        try {
            Files.writeString(p, text);
            // The pause gives the watcher time to react before the copy is read in the same
            // waitFor round.
            Thread.sleep(100);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void GIVEN_registered_destination_WHEN_source_changes_until_stopped_THEN_copy_follows() throws Exception {
        try (TestHost host = new TestHost(dir, config())) {
            FileSync fileSync = host.get(FileSync.class);
            Path src = Files.createDirectories(dir.resolve("src"));
            Path file = src.resolve("conf");
            Path dst = dir.resolve("dst");
            // The copy sits under dst at the source's full path minus its root, e.g.
            // /tmp/x/src/conf becomes dst/tmp/x/src/conf.
            Path copy = dst.resolve(src.getRoot().relativize(src)).resolve("conf");
            fileSync.registerPath(file, dst);
            Files.writeString(file, "one");
            fileSync.start(src, "conf");
            // The first copy is checked with no waiting, so start must copy before it returns.
            assertEquals("one", read(copy));

            // The watch begins in the background, so the change is made until it is seen.
            waitFor(() -> write(file, "two") && "two".equals(read(copy)), "the modified copy");
            Files.delete(file);
            waitFor(() -> !Files.exists(copy), "the deleted copy");
            Files.writeString(file, "three");
            waitFor(() -> "three".equals(read(copy)), "the created copy");

            fileSync.stop();
            // After waiting for stop to take effect, the test writes and then waits long enough
            // that a still-running watch would have copied four.
            Thread.sleep(200);
            Files.writeString(file, "four");
            Thread.sleep(1000);
            assertEquals("three", read(copy));
        }
    }
}
