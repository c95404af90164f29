package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ListHelpers {
    private ListHelpers() {
    }

    // A fixed-size list over the array.
    public static <T> List<T> listOf(T[] elements) {
        return Arrays.asList(elements);
    }
}
