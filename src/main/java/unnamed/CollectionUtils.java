package unnamed;

import java.util.Collection;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    // Adds every element of from to into.
    public static boolean addAll(Iterable from, Collection into) {
        boolean changed = false;
        for (Object item : from) changed |= into.add(item);
        return changed;
    }
}
