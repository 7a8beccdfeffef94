/*
 * A null-safe emptiness check on strings, used without an instance.
 */
package com.brivaza.bfsdk.adapters;

public final class StringUtils {

    private StringUtils() {
    }

    /** True for null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
