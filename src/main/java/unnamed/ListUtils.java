/*
 * Small list helpers: a bounds-checked get, a sorted copy, and string joining.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.jvm.functions.Function1;

public final class ListUtils {
    private ListUtils() {
    }

    public static <T> T getOrNull(List<T> list, int index) {
        // An index outside 0..size-1 gives null rather than throwing; a null element also gives
        // null.
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    // A new list in natural order.
    public static <T extends Comparable<? super T>> List<T> sorted(Iterable<T> items) {
        List<T> out = new ArrayList<>();
        for (T item : items) out.add(item);
        // The sort is stable, so equal items keep their input order; the input itself is left as
        // it was.
        Collections.sort(out);
        return out;
    }

    // Null prefix/postfix mean none; a null transform means String.valueOf. The int is a defaults mask.
    public static String joinToString(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix, Function1 transform, int defaultsMask) {
        StringBuilder out = new StringBuilder();
        if (prefix != null) out.append(prefix);
        boolean first = true;
        for (Object item : items) {
            // Separators go only between items: [1, 2] with ", ", "[" and "]" gives "[1, 2]", and
            // no items give just "[]".
            if (!first) out.append(separator);
            first = false;
            out.append(transform == null ? String.valueOf(item) : String.valueOf(transform.invoke(item)));
        }
        if (postfix != null) out.append(postfix);
        return out.toString();
    }
}
