// Stand-in for the host kernel: small helpers.
package com.aws.greengrass.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Utils {
    private Utils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static void createPaths(Path p) throws IOException {
        Files.createDirectories(p);
    }

    /**
     * Closes quietly and gives back what closing threw, or null.
     */
    public static Throwable close(AutoCloseable c) {
        try {
            if (c != null) {
                c.close();
            }
            return null;
        } catch (Exception e) {
            return e;
        }
    }
}
