// Stand-in for the host kernel: gives loggers; the level comes from the log.level property.
package com.aws.greengrass.logging.impl;

import com.aws.greengrass.logging.api.Logger;

public final class LogManager {
    private LogManager() {
    }

    public static Logger getLogger(Class<?> cls) {
        return getLogger(cls.getSimpleName());
    }

    public static Logger getLogger(String name) {
        return new Logger(name, Logger.Level.valueOf(System.getProperty("log.level", "INFO").toUpperCase()));
    }
}
