package app.text.crypt;

import java.util.LinkedHashMap;
import java.util.Map;

/*
 * Stand-in for the string cache of an outside library that is not served here:
 * it holds at most capacity entries and drops the least recently used one.
 */
public class StringCache<K, V> {

    private final Map<K, V> entries;

    public StringCache(int capacity) {
        entries = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > capacity;
            }
        };
    }

    public synchronized V get(Object key) {
        return entries.get(key);
    }

    public synchronized void put(K key, V value) {
        entries.put(key, value);
    }
}
