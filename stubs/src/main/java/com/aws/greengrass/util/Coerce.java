// Stand-in for the host kernel: plain conversions of configuration values.
package com.aws.greengrass.util;

import com.aws.greengrass.config.Topic;

public final class Coerce {
    private Coerce() {
    }

    private static Object value(Object o) {
        return o instanceof Topic ? ((Topic) o).getOnce() : o;
    }

    public static String toString(Object o) {
        Object v = value(o);
        return v == null ? null : v.toString();
    }

    public static int toInt(Object o) {
        return (int) toLong(o);
    }

    public static long toLong(Object o) {
        Object v = value(o);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null ? 0 : (long) Double.parseDouble(v.toString().trim());
    }

    public static boolean toBoolean(Object o) {
        Object v = value(o);
        return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString().trim());
    }
}
