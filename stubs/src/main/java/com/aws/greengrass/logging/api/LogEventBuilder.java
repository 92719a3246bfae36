// Stand-in for the host kernel: one log event being built.
package com.aws.greengrass.logging.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class LogEventBuilder {
    private final Logger logger;
    private final Logger.Level level;
    private final String eventType;
    private final boolean enabled;
    private final Map<String, Object> kvs = new LinkedHashMap<>();
    private Throwable cause;

    LogEventBuilder(Logger logger, Logger.Level level, String eventType, boolean enabled) {
        this.logger = logger;
        this.level = level;
        this.eventType = eventType;
        this.enabled = enabled;
    }

    public LogEventBuilder kv(String key, Object value) {
        kvs.put(key, value);
        return this;
    }

    public LogEventBuilder setCause(Throwable t) {
        cause = t;
        return this;
    }

    public LogEventBuilder cause(Throwable t) {
        return setCause(t);
    }

    public void log() {
        emit(null);
    }

    public void log(Object message) {
        if (message instanceof Throwable) {
            setCause((Throwable) message);
            emit(null);
        } else {
            emit(String.valueOf(message));
        }
    }

    public void log(String format, Object... args) {
        emit(format, args);
    }

    /**
     * Fills each {} with the next argument; a Throwable left over at the end is the cause.
     */
    private void emit(String format, Object... args) {
        if (!enabled) {
            return;
        }
        String message = format;
        int used = 0;
        if (format != null) {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            for (int at = format.indexOf("{}"); at >= 0 && used < args.length; at = format.indexOf("{}", from)) {
                sb.append(format, from, at).append(args[used++]);
                from = at + 2;
            }
            message = sb.append(format.substring(from)).toString();
        }
        if (used < args.length && args[args.length - 1] instanceof Throwable) {
            setCause((Throwable) args[args.length - 1]);
        }
        logger.write(level, eventType, message, kvs, cause);
    }
}
