/*
 * Equality and int-minimum helpers; both equality methods are Objects.equals, so two nulls are
 * equal and one null is not.
 */
package unnamed;

import java.util.Objects;

public final class NumberUtils {
    private NumberUtils() {
    }

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean sameText(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static int coerceAtMost(int value, int max) {
        return Math.min(value, max);
    }

    public static int minOf(int a, int b) {
        return Math.min(a, b);
    }
}
