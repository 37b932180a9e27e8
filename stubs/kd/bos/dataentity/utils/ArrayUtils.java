// Stand-in for the platform's array utilities.
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {
    private ArrayUtils() {
    }

    /** Joins two arrays, keeping the first one's component type; a null side is skipped. */
    @SafeVarargs
    public static <T> T[] addAll(T[] first, T... second) {
        if (first == null) {
            return second == null ? null : second.clone();
        }
        if (second == null) {
            return first.clone();
        }
        T[] joined = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }
}
