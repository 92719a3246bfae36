/*
 * Keeps copies of single files in destination directories in step with their source file.
 * registerPath records a destination in a concurrent map keyed by the full source path, then
 * copies the file once. The destination is the given directory plus the source directory's path
 * below its root. start copies the file to every destination already registered for it. It then
 * submits a background loop that watches the source directory and turns create and modify events
 * into copies, and delete events into deletes, on each destination. stop cancels the task from the
 * latest start call, the one held in future, and shares start's monitor.
 */
package com.aws.greengrass.lambdamanager;

import com.aws.greengrass.logging.api.Logger;
import com.aws.greengrass.logging.impl.LogManager;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.inject.Inject;

public class FileSync {
    private static final String FILE_SYNC = "file-sync";
    private static final String SOURCE = "source";
    public static final String DESTINATION = "destination";
    public static final String FILE = "file";

    private final Logger logger = LogManager.getLogger(FileSync.class);
    private final ExecutorService executorService;
    private Future<?> future;

    /**
     * Keyed by full source file path. Each value is a CopyOnWriteArraySet, so the watch loop can
     * iterate destinations while registerPath and deregisterPath change them without a
     * ConcurrentModificationException.
     */
    final Map<Path, Set<Path>> sourceToDestinations = new ConcurrentHashMap<>();

    @Inject
    FileSync(ExecutorService executorService) {
        this.executorService = executorService;
    }

    /**
     * Register the path to be synchronized (from src to dst).
     *
     * @param srcPath full path of source file
     * @param destinationDir directory in which we want to copy the file
     */
    public void registerPath(Path srcPath, Path destinationDir) {
        // A path that does not exist yet is accepted, so a file can be registered before it is
        // created and be copied later when the watcher sees it. Only an existing path that is not
        // a regular file, such as a directory, is refused.
        if (Files.exists(srcPath) && !Files.isRegularFile(srcPath)) {
            logger.atWarn(FILE_SYNC)
                    .log("Path {} is not a file. It cannot be synchronized to {}", srcPath, destinationDir);
            return;
        }
        // Get parent dir of source path
        Path srcDir = srcPath.getParent();

        // Get relativized path since we need to include the source file path in the destination dir
        Path relativizedPath = relativize(srcDir, destinationDir);

        // Add path to the destination set
        if (getPaths(srcPath).add(relativizedPath)) {
            // Reached only when this destination is new for the source, because Set.add returns
            // false on a duplicate; registering the same pair twice skips the copy.
            logger.atTrace(FILE_SYNC).kv("relativizedPath", relativizedPath).log();

            // get filename of source so that we can update it if it changes
            String filename = srcPath.toFile().getName();
            try {
                // A failed copy is only logged and the registration stays, so a later create or
                // modify event from the watcher retries it.
                copy(srcDir, relativizedPath, filename);
            } catch (IOException e) {
                logger.atError(FILE_SYNC).kv(SOURCE, srcDir).kv(DESTINATION, destinationDir)
                        .kv(FILE, filename).setCause(e).log("Fail to copy the file");
            }
        }
    }

    /**
     * srcDir must be absolute, since a relative path has no root. Example: srcDir /var/app/conf
     * and destinationDir /sandbox give var/app/conf below the root, so the result is
     * /sandbox/var/app/conf and different source directories do not collide in one destination.
     */
    Path relativize(Path srcDir, Path destinationDir) {
        Path relativePath = srcDir.getRoot().relativize(srcDir);
        return destinationDir.resolve(relativePath);
    }

    /**
     * Deregister the path to be synchronized (from src to dst).
     *
     * @param srcPath full path of source file
     * @param destinationDir directory in which we want to copy the file
     */
    public void deregisterPath(Path srcPath, Path destinationDir) {
        // Get parent dir of source path
        Path srcDir = srcPath.getParent();
        // This only drops the destination from the set. The copied file stays, and the source key
        // stays in the map. An unknown source gets an empty set created by getPaths.
        getPaths(srcPath).remove(relativize(srcDir, destinationDir));
    }

    private Set<Path> getPaths(Path srcPath) {
        return sourceToDestinations.computeIfAbsent(srcPath, path -> new CopyOnWriteArraySet<>());
    }

    private void startSync(Path srcDir, String filename) {
        logger.atInfo(FILE_SYNC).kv(SOURCE, srcDir).kv(FILE, filename).log("start sync");
        // try-with-resources closes the WatchService on every return path, including the interrupt
        // exits below.
        try (WatchService watcher = FileSystems.getDefault().newWatchService()) {

            // WatchService watches directories, not files, so the parent directory is registered
            // and events for other names are filtered out below. Registering fails with an
            // IOException if the directory does not exist, which ends the loop before it starts.
            srcDir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_MODIFY);
            Path srcPath = srcDir.resolve(filename);

            while (true) {
                WatchKey key;
                try {
                    // take blocks until a key is signalled. cancel(true) in stop interrupts the
                    // thread here, which ends the sync.
                    key = watcher.take();
                } catch (InterruptedException ex) {
                    logger.atWarn(FILE_SYNC).log("Thread interrupted while waiting");
                    return;
                }

                for (WatchEvent<?> event : key.pollEvents()) {
                    logger.atDebug().kv("event", event.kind().name()).log("received WatchService event");

                    WatchEvent.Kind kind = event.kind();

                    // OVERFLOW means events were lost; it is skipped with no full resync, so only
                    // later events refresh the copies.
                    if (StandardWatchEventKinds.OVERFLOW.equals(kind)) {
                        continue;
                    }

                    // Only handle events on the file we are watching
                    WatchEvent<Path> ev = (WatchEvent<Path>) event;
                    // The event context is the name relative to the watched directory, so it is
                    // compared with the bare filename.
                    if (!filename.equals(ev.context().toString())) {
                        continue;
                    }

                    // The set is read again on each event, so destinations registered after start
                    // are included.
                    Set<Path> dstDirs = getPaths(srcPath);
                    for (Path dst : dstDirs) {
                        // Checked between destinations so that a stop during a batch returns
                        // before the next copy or delete.
                        if (Thread.currentThread().isInterrupted()) {
                            logger.atWarn(FILE_SYNC).log("Thread interrupted");
                            return;
                        }
                        try {
                            if (StandardWatchEventKinds.ENTRY_CREATE.equals(kind)
                                    || StandardWatchEventKinds.ENTRY_MODIFY.equals(kind)) {
                                copy(srcDir, dst, filename);
                            } else if (StandardWatchEventKinds.ENTRY_DELETE.equals(kind)) {
                                logger.atDebug(FILE_SYNC).kv(SOURCE, srcDir).kv(DESTINATION, dst).kv(FILE, filename)
                                        .log("delete file");
                                // Throws NoSuchFileException when a destination has no copy; that
                                // is an IOException and is logged below without stopping the loop.
                                Files.delete(dst.resolve(filename));
                            }
                        } catch (IOException e) {
                            logger.atError(FILE_SYNC).kv(SOURCE, srcDir).kv(DESTINATION, dst)
                                    .kv(FILE, filename).setCause(e).log("Fail to synchronize the file");
                        }
                    }
                }

                // Without reset the key is not queued again, and take would never return further
                // events for this directory.
                key.reset();
            }

        } catch (IOException e) {
            logger.atError(FILE_SYNC).setCause(e).log("Fail to initialize Java watch service");
        }
    }

    /**
     * Begin copying source file to destination path in background.
     */
    public void start(Path srcDir, String fileName) {
        // The same monitor as stop, so assigning future and cancelling it do not interleave.
        synchronized (this) {
            // The initial copy catches changes made before watching begins. The lookup key
            // srcDir.resolve(fileName) must equal the path passed to registerPath, or no
            // destinations are found.
            for (Path p : getPaths(srcDir.resolve(fileName))) {
                try {
                    this.copy(srcDir, p, fileName);
                } catch (IOException e) {
                    logger.atWarn(FILE_SYNC).setCause(e)
                            .kv(SOURCE, srcDir.resolve(fileName).toString())
                            .kv(DESTINATION, p.resolve(fileName).toString())
                            .log("Could not copy file");
                }
            }
            // Each call submits a new watch loop and overwrites future, so stop can reach only the
            // latest one.
            this.future = executorService.submit(() -> this.startSync(srcDir, fileName));
        }
    }

    /**
     * A missing source is logged, not thrown, so callers get no error. createDirectories builds
     * the destination tree first, and REPLACE_EXISTING overwrites an older copy.
     */
    private void copy(Path srcDir, Path dstDir, String fileName) throws IOException {
        if (Files.exists(srcDir.resolve(fileName))) {
            logger.atDebug(FILE_SYNC).kv(SOURCE, srcDir.resolve(fileName))
                    .kv(DESTINATION, dstDir.resolve(fileName))
                    .kv(FILE, fileName)
                    .log("Copy");
            Files.createDirectories(dstDir);
            Files.copy(srcDir.resolve(fileName), dstDir.resolve(fileName), StandardCopyOption.REPLACE_EXISTING);
        } else {
            logger.atWarn(FILE_SYNC).kv(SOURCE, srcDir.resolve(fileName).toString())
                    .kv(DESTINATION, dstDir.resolve(fileName).toString())
                    .log("No file at source path");
        }
    }

    /**
     * Stop synchronization started by {@link #start(Path, String)}.
     */
    public void stop() {
        synchronized (this) {
            // future is null if start was never called. Passing true interrupts the watch thread
            // blocked in take.
            if (this.future != null && !this.future.isDone()) {
                this.future.cancel(true);
            }
        }
    }
}
