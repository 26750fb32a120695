package velverix.context.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapUtils {

    /**
     * A new map without null or empty keys and null values. String, Number and Boolean values
     * are kept; any other value becomes its String. A null map gives an empty map.
     */
    public static Map<String, Object> normalize(Map<String, ?> map) {
        // A new map on every call; changes to the result never reach the argument.
        Map<String, Object> result = new LinkedHashMap<>();
        if (map == null) {
            return result;
        }
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (key == null || key.length() == 0 || value == null) {
                continue;
            }
            // Integer 3 and true keep their types; a nested map {a=1} is stored as the string
            // "{a=1}". Input order is kept.
            if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                result.put(key, value);
            } else {
                result.put(key, value.toString());
            }
        }
        return result;
    }
}
