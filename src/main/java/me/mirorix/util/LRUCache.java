/*
 * Caches values with least-recently-used eviction and optional per-entry expiry: an access-ordered
 * LinkedHashMap drops the least recently used entry once size passes capacity, and get compares
 * each entry's creation time with the TTL, removing stale entries lazily. Every public method
 * synchronizes on the cache instance.
 */
package me.mirorix.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 简单的线程安全 LRU 缓存，支持可选的 TTL（秒）。
 * 不依赖外部库。
 */
public class LRUCache<K, V> {
    private final int capacity;
    private final long ttlMillis;
    private final Map<K, Entry<V>> map;

    private static class Entry<V> {
        final V value;
        /**
         * Stamped at creation, so a put on an existing key restarts its TTL.
         */
        final long createdAtMillis;

        Entry(V value) {
            this.value = value;
            this.createdAtMillis = System.currentTimeMillis();
        }
    }

    public LRUCache(int capacity) {
        this(capacity, 0);
    }

    /**
     * @param capacity 最大容量
     * @param ttlSeconds 条目存活时间（秒），0 表示不过期
     */
    public LRUCache(int capacity, int ttlSeconds) {
        this.capacity = Math.max(1, capacity);
        // Negative TTLs become 0, meaning no expiry; 5 seconds gives 5000 ms.
        this.ttlMillis = Math.max(0, ttlSeconds) * 1000L;
        // The true flag orders entries by access, so get and put move an entry to the newest end.
        this.map = new LinkedHashMap<K, Entry<V>>(capacity, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, LRUCache.Entry<V>> eldest) {
                return size() > LRUCache.this.capacity;
            }
        };
    }

    public synchronized void put(K key, V value) {
        Objects.requireNonNull(key, "key");
        map.put(key, new Entry<>(value));
    }

    public synchronized V get(K key) {
        Entry<V> e = map.get(key);
        if (e == null) return null;
        if (ttlMillis > 0) {
            long age = System.currentTimeMillis() - e.createdAtMillis;
            // Strictly greater: with a 5000 ms TTL, an entry aged exactly 5000 ms is still
            // returned.
            if (age > ttlMillis) {
                // expired
                map.remove(key);
                return null;
            }
        }
        return e.value;
    }

    public synchronized boolean containsKey(K key) {
        // A key mapped to a null value reports false, and the call also refreshes recency or
        // purges an expired entry.
        return get(key) != null;
    }

    public synchronized void clear() {
        map.clear();
    }

    public synchronized int size() {
        // Includes expired entries not yet looked up, because expiry is only applied in get.
        return map.size();
    }
}
