// Stand-in for the host kernel: runs a shell command, in the foreground or the background.
package com.aws.greengrass.util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

public class Exec implements Closeable {
    private final Map<String, String> env = new HashMap<>();
    private String[] command;
    private File dir;
    private Consumer<String> out = s -> { };
    private Consumer<String> err = s -> { };
    private Process process;

    public Exec withShell(String cmd) {
        // This is always sh, whatever the operating system, where the host's Exec picks the
        // platform's shell.
        command = new String[]{"sh", "-c", cmd};
        return this;
    }

    public Exec withOut(Consumer<String> lines) {
        out = lines;
        return this;
    }

    public Exec withErr(Consumer<String> lines) {
        err = lines;
        return this;
    }

    public Exec setenv(String name, CharSequence value) {
        env.put(name, value == null ? "" : value.toString());
        return this;
    }

    public Exec cd(File directory) {
        dir = directory;
        return this;
    }

    private void start() throws IOException {
        ProcessBuilder pb = new ProcessBuilder(command).directory(dir);
        pb.environment().putAll(env);
        process = pb.start();
        pump(process.getInputStream(), out);
        pump(process.getErrorStream(), err);
    }

    private static void pump(InputStream in, Consumer<String> lines) {
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line = r.readLine(); line != null; line = r.readLine()) {
                    lines.accept(line);
                }
            } catch (IOException ignored) {
                // the process is gone
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * Runs to the end; true when the exit code is 0.
     */
    public boolean successful(boolean ignoreStderr) throws InterruptedException, IOException {
        // ignoreStderr is never read, so only the exit code decides the result. The host's Exec
        // can also count output on standard error as failure unless told to ignore it.
        start();
        return process.waitFor() == 0;
    }

    /**
     * Starts the command and hands its exit code on when it ends.
     */
    public Exec background(IntConsumer onExit) throws IOException {
        start();
        process.onExit().thenAccept(p -> onExit.accept(p.exitValue()));
        return this;
    }

    /**
     * Ends the process and its children.
     */
    @Override
    public void close() {
        if (process == null || !process.isAlive()) {
            return;
        }
        process.descendants().forEach(ProcessHandle::destroy);
        process.destroy();
        try {
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
