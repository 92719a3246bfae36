/*
 * Turns six named pipes (fatal, error, warn, info, debug, trace) under a root directory into log
 * output: each line a lambda writes to a pipe is passed to the logger at that pipe's level. start
 * creates every pipe with mkfifo and then submits one executor task per pipe, which opens the
 * pipe, reads lines and finally closes and deletes it. shutdown cancels those tasks, frees any
 * task still stuck opening its pipe, and waits briefly for all tasks to finish. The pipes map and
 * each PipeReader's blocked flag are shared between the reading tasks and shutdown, so start must
 * run before shutdown can wait on anything.
 */
package com.aws.greengrass.lambdamanager;

import com.aws.greengrass.logging.api.Logger;
import com.aws.greengrass.util.Exec;
import com.aws.greengrass.util.FileSystemPermission;
import com.aws.greengrass.util.Utils;
import com.aws.greengrass.util.platforms.Platform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.ClosedChannelException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

public class LogHandler {
    /**
     * Used as the initial map capacity in start; it matches the six pipes put into the map by the
     * constructor.
     */
    protected static final int PIPE_COUNT = 6;
    private final Logger logger;
    @Getter(value = AccessLevel.PACKAGE)
    private final Path rootPath;
    @Getter(value = AccessLevel.PACKAGE)
    private final Map<Path, PipeReader> pipes = new HashMap<>();
    /**
     * Holds one future per pipe from the latest start; shutdown cancels them with interruption.
     */
    private List<Future<?>> futures;
    private final ExecutorService executorService;
    private final AtomicBoolean shouldShutdown = new AtomicBoolean();
    /**
     * Stays null until start has created every pipe, so shutdown does not wait when start never
     * got that far.
     */
    private CompletableFuture<Void> fullyShutdown;

    /**
     * Constructor.
     * @param logger the logger to use for errors
     * @param rootPath the root path of where all of the pipes will be created
     * @param executorService the executor service
     */
    public LogHandler(Logger logger, Path rootPath, ExecutorService executorService) {
        this.logger = logger;
        this.rootPath = rootPath;
        this.executorService = executorService;
        // Fatal lines have no logger level of their own, so they are logged as errors with a
        // "FATAL: " prefix; each reader starts unblocked, with no open reader.
        pipes.put(rootPath.resolve("fatal"), new PipeReader(new AtomicBoolean(false), null,
                s -> logger.error("FATAL: {}", s)));
        pipes.put(rootPath.resolve("error"), new PipeReader(new AtomicBoolean(false), null,
                logger::error));
        pipes.put(rootPath.resolve("warn"), new PipeReader(new AtomicBoolean(false), null,
                logger::warn));
        pipes.put(rootPath.resolve("info"), new PipeReader(new AtomicBoolean(false), null,
                logger::info));
        pipes.put(rootPath.resolve("debug"), new PipeReader(new AtomicBoolean(false), null,
                logger::debug));
        pipes.put(rootPath.resolve("trace"), new PipeReader(new AtomicBoolean(false), null,
                logger::trace));
    }

    /**
     * Create and start reading pipes.
     * @param serviceErrored consumer for error
     * @throws InterruptedException interrupted
     * @throws IOException        io error
     */
    public synchronized void start(Consumer<Throwable> serviceErrored) throws InterruptedException, IOException {
        // Resetting both values lets start run again after an earlier shutdown.
        fullyShutdown = null;
        shouldShutdown.set(false);
        for (Map.Entry<Path, PipeReader> pipe : pipes.entrySet()) {
            try {
                createPipe(pipe);
            } catch (IOException e) {
                //attempt to cleanup previous attempts
                closeAll(pipes);
                throw e;
            }
        }
        // Each pipe task completes its own future in its finally block, so fullyShutdown completes
        // only after all six tasks have closed their pipes.
        Map<PipeReader, CompletableFuture<Void>> reallyClosedFutures = new HashMap<>(PIPE_COUNT);
        pipes.values().forEach(v -> reallyClosedFutures.put(v, new CompletableFuture<>()));
        fullyShutdown = CompletableFuture.allOf(reallyClosedFutures.values().toArray(new CompletableFuture[0]));
        futures = pipes.entrySet().stream().map(pipe -> executorService.submit(() -> {
            try {
                try {
                    openReader(pipe);
                } catch (IOException ex) {
                    // shouldShutdown is checked so that a failed open during shutdown is not
                    // reported to the service as an error.
                    if (!shouldShutdown.get()) {
                        logger.atError().log("Error opening lambda log pipe {}", pipe.getKey(), ex);
                        serviceErrored.accept(ex);
                    }
                    return;
                }
                // The loop ends only when the thread is interrupted by the cancel(true) in
                // shutdown; an interrupted read from the pipe's channel then shows up as a
                // ClosedChannelException (ClosedByInterruptException is a subclass of it).
                while (!Thread.currentThread().isInterrupted()) {
                    readReader(pipe.getValue());
                }
            } catch (ClosedChannelException e) {
                // we're closing so this is expected, just return gracefully
            } catch (Throwable ex) {
                logger.atError().log("Error reading lambda log pipe {}", pipe.getKey(), ex);
            } finally {
                try {
                    close(pipe);
                } finally {
                    // The nested finally completes the future even if close throws, so shutdown
                    // never waits on a task that has already ended.
                    reallyClosedFutures.get(pipe.getValue()).complete(null);
                }
            }
        })).collect(Collectors.toList());
    }

    /**
     * Shutdown the reader threads and close out the pipes.
     */
    public synchronized void shutdown() {
        // This is set before the tasks are cancelled, so open errors caused by the unblocking
        // below are ignored.
        shouldShutdown.set(true);
        if (futures != null) {
            futures.forEach(f -> f.cancel(true));
        }
        for (Map.Entry<Path, PipeReader> pipe : pipes.entrySet()) {
            // Opening a FIFO for reading blocks until a writer opens it, and interruption does not
            // end that wait. Opening and closing the write end lets the open return, after which
            // the interrupted task leaves its loop.
            if (pipe.getValue().blocked.get()) {
                logger.atInfo().log("Lambda log pipe {} is blocked, attempting to unblock it", pipe.getKey());
                try {
                    OutputStream out = Files.newOutputStream(pipe.getKey(), StandardOpenOption.WRITE);
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    logger.atError().log(e);
                }
            }
        }
        // Don't return until all pipes are closed and deleted.
        if (fullyShutdown != null) {
            try {
                // The wait is capped at 5 seconds; a timeout or failure is only logged, so
                // shutdown always returns.
                fullyShutdown.get(5, TimeUnit.SECONDS);
            } catch (ExecutionException | TimeoutException | InterruptedException e) {
                logger.atWarn().log("Error while waiting for LogHandler to fully shutdown", e);
            }
        }
    }

    /**
     * mkfifo fails if the path already exists, so any old file is deleted first, after the parent
     * directory has been made. The directory is limited to owner read, write and execute before
     * the pipe is created. Every stderr line is logged, and a failed command becomes an
     * IOException.
     */
    private synchronized void createPipe(Map.Entry<Path, PipeReader> pipe) throws InterruptedException, IOException {
        //setup the shell
        String command = "mkfifo " + pipe.getKey().toAbsolutePath().toString();
        Utils.createPaths(pipe.getKey().toAbsolutePath().getParent());
        Files.deleteIfExists(pipe.getKey());
        Platform.getInstance().setPermissions(
                FileSystemPermission.builder()
                        .ownerRead(true)
                        .ownerWrite(true)
                        .ownerExecute(true)
                        .build(),
                pipe.getKey().getParent());
        try (Exec exec = new Exec().withShell(command).withErr(line -> {
            logger.atError().kv("command", command)
                    .kv("stderr", line)
                    .log();
        })) {
            if (!exec.successful(false)) {
                throw new IOException("Unable to execute mkfifo");
            }
        }
    }

    private void closeAll(Map<Path, PipeReader> pipes) {
        pipes.entrySet().forEach(this::close);
    }

    private void close(Map.Entry<Path, PipeReader> pipe) {
        // The reader is closed before the pipe file is deleted; a close failure is logged and
        // deletion still goes ahead.
        Throwable t = Utils.close(pipe.getValue().reader);
        if (t != null) {
            logger.atError().log("Error closing lambda log pipe {}", pipe.getKey(), t);
        }
        try {
            Files.deleteIfExists(pipe.getKey());
        } catch (IOException ex) {
            logger.atError().log("Unable to delete lambda log pipe {}", pipe.getKey(), ex);
        }
        try {
            // The directory is removed only once it is empty, so in effect only the last pipe to
            // be closed deletes it.
            Files.deleteIfExists(pipe.getKey().getParent());
        } catch (DirectoryNotEmptyException ex) {
            // Don't bother logging if the folder still contains files, we don't
            // need this level of detail in the logging
        } catch (IOException ex) {
            logger.atError().log("Unable to delete lambda log directory {}", pipe.getKey().getParent(), ex);
        }
    }

    /**
     * readLine waits for a full line; a null result (end of stream after a writer closes) is
     * skipped and the caller's loop reads again.
     */
    private void readReader(PipeReader pipeReader) throws IOException {
        if (pipeReader.reader != null) {
            String line = pipeReader.reader.readLine();
            if (line != null) {
                pipeReader.consumer.accept(line);
            }
        }
    }

    private void openReader(Map.Entry<Path, PipeReader> e) throws IOException {
        // blocked stays true for as long as the open is waiting for a writer, which tells shutdown
        // to open the write end.
        e.getValue().blocked.set(true);
        try {
            e.getValue().reader = new BufferedReader(
                    new InputStreamReader(Files.newInputStream(e.getKey(), StandardOpenOption.READ)));
        } finally {
            e.getValue().blocked.set(false);
        }
    }

    @AllArgsConstructor
    private static class PipeReader {
        /**
         * blocked is read by the shutdown thread while the pipe task sets it; reader stays null
         * until openReader succeeds.
         */
        AtomicBoolean blocked;
        BufferedReader reader;
        Consumer<String> consumer;
    }
}
