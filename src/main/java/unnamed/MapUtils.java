/*
 * Turns a list of KeyValue pairs into a map that keeps first-insertion order.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MapUtils {
    private MapUtils() {
    }

    // A later key wins.
    public static Map toMap(List pairs) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (Object o : pairs) {
            // Any element that is not a KeyValue throws ClassCastException.
            KeyValue pair = (KeyValue) o;
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
