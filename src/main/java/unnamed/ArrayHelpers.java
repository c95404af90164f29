/*
 * Turns an array into a List through ListHelpers.listOf.
 */
package unnamed;

import java.util.List;

public final class ArrayHelpers {
    private ArrayHelpers() {
    }

    public static <T> List<T> asList(T[] elements) {
        return ListHelpers.listOf(elements);
    }
}
