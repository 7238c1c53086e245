/*
 * A null-tolerant emptiness check; a whitespace-only string counts as not empty.
 */
package com.obrinex.utils;

public final class Strings {

    private Strings() {
    }

    public static boolean isStringEmptyOrNull(String value) {
        return value == null || value.isEmpty();
    }
}
