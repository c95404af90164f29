/*
 * Makes an immutable one-element list; a null element is allowed.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class SingletonLists {
    private SingletonLists() {
    }

    public static <T> List<T> of(T element) {
        return Collections.singletonList(element);
    }
}
