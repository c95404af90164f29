/*
 * Static array-to-List wrapper delegating to ListHelpers.listOf.
 */
package unnamed;

import java.util.List;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static <T> List<T> asList(T[] elements) {
        return ListHelpers.listOf(elements);
    }
}
