package entries;

import java.util.Map;

/** Builds the key/text entries of the message tables. */
public final class MessageFactory {
    private MessageFactory() {}

    public static <K, V> Map.Entry<K, V> create(K key, V value) {
        return Map.entry(key, value);
    }
}
