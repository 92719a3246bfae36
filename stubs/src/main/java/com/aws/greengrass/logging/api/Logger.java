// Stand-in for the host kernel: a named logger writing one line per event to standard output.
package com.aws.greengrass.logging.api;

import java.time.Instant;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class Logger {
    /**
     * Levels from most to least verbose.
     */
    public enum Level { TRACE, DEBUG, INFO, WARN, ERROR }

    private final String name;
    private final Level threshold;
    private final Map<String, Object> defaults = new ConcurrentHashMap<>();

    public Logger(String name, Level threshold) {
        this.name = name;
        this.threshold = threshold;
    }

    public Logger dfltKv(String key, Object value) {
        defaults.put(key, String.valueOf(value));
        return this;
    }

    public LogEventBuilder atTrace() {
        return at(Level.TRACE, null);
    }

    public LogEventBuilder atTrace(String eventType) {
        return at(Level.TRACE, eventType);
    }

    public LogEventBuilder atDebug() {
        return at(Level.DEBUG, null);
    }

    public LogEventBuilder atDebug(String eventType) {
        return at(Level.DEBUG, eventType);
    }

    public LogEventBuilder atInfo() {
        return at(Level.INFO, null);
    }

    public LogEventBuilder atInfo(String eventType) {
        return at(Level.INFO, eventType);
    }

    public LogEventBuilder atWarn() {
        return at(Level.WARN, null);
    }

    public LogEventBuilder atWarn(String eventType) {
        return at(Level.WARN, eventType);
    }

    public LogEventBuilder atError() {
        return at(Level.ERROR, null);
    }

    public LogEventBuilder atError(String eventType) {
        return at(Level.ERROR, eventType);
    }

    private LogEventBuilder at(Level level, String eventType) {
        return new LogEventBuilder(this, level, eventType, isEnabled(level));
    }

    public void trace(String message, Object... args) {
        atTrace().log(message, args);
    }

    public void debug(String message, Object... args) {
        atDebug().log(message, args);
    }

    public void info(String message, Object... args) {
        atInfo().log(message, args);
    }

    public void warn(String message, Object... args) {
        atWarn().log(message, args);
    }

    public void error(String message, Object... args) {
        atError().log(message, args);
    }

    public boolean isTraceEnabled() {
        return isEnabled(Level.TRACE);
    }

    public boolean isDebugEnabled() {
        return isEnabled(Level.DEBUG);
    }

    public boolean isInfoEnabled() {
        return isEnabled(Level.INFO);
    }

    public boolean isWarnEnabled() {
        return isEnabled(Level.WARN);
    }

    private boolean isEnabled(Level level) {
        return level.compareTo(threshold) >= 0;
    }

    /**
     * Every event goes to standard output in one fixed text format. The real logging can also be
     * set to write files or JSON.
     */
    void write(Level level, String eventType, String message, Map<String, Object> kvs, Throwable cause) {
        StringBuilder sb = new StringBuilder().append(Instant.now()).append(" [").append(level).append("] (")
                .append(Thread.currentThread().getName()).append(") ").append(name).append(": ");
        if (eventType != null) {
            sb.append(eventType).append(". ");
        }
        if (message != null) {
            sb.append(message).append(". ");
        }
        Map<String, Object> all = new TreeMap<>(defaults);
        all.putAll(kvs);
        sb.append(all);
        if (cause != null) {
            sb.append(" cause=").append(cause);
        }
        System.out.println(sb);
    }
}
