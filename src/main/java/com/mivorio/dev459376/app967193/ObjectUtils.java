package com.mivorio.dev459376.app967193;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /** equals that takes nulls: two nulls are equal. */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
