/*
 * Builds a map from KeyValue pairs. LinkedHashMap keeps insertion order, and a repeated key keeps
 * its first position but takes the last value.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtils {
    /** A map of the entries, in their order. */
    public static Map mapOf(KeyValue... entries) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (KeyValue entry : entries) {
            map.put(entry.first(), entry.second());
        }
        return map;
    }
}
