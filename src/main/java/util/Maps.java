package util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Map helpers for the message tables. */
public final class Maps {
    private Maps() {}

    /** A modifiable copy that keeps the entries' order. */
    public static <K, V> Map<K, V> mutableCopy(Map<K, V> map) {
        return new LinkedHashMap<>(map);
    }

    public static <K, V> Map<K, V> emptyMap() {
        return Collections.emptyMap();
    }

    /** The entries as a map, in their order; a later entry replaces an earlier one of the same key. */
    @SafeVarargs
    public static <K, V> Map<K, V> fromEntries(Map.Entry<K, V>... entries) {
        final Map<K, V> map = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : entries) {
            map.put(entry.getKey(), entry.getValue());
        }
        return map;
    }
}
