/*
 * Removes duplicates by equals and hashCode, keeping order, and returns a new ArrayList.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class CollectionHelpers {
    private CollectionHelpers() {
    }

    // First occurrences, in order.
    public static <T> List<T> distinct(Iterable<T> items) {
        // Insertion order is kept and re-adds are ignored, e.g. [b, a, b, c, a] gives [b, a, c].
        LinkedHashSet<T> seen = new LinkedHashSet<>();
        for (T item : items) seen.add(item);
        return new ArrayList<>(seen);
    }
}
