/*
 * Stand-in for the directory client library (com.sun.directoryservices), which no package
 * registry serves: a cache of values that is emptied on demand.
 */
package com.sun.directoryservices.util;

import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe map whose entries stay until flush(). The settings (such as "cache.CACHE_ID")
 * are accepted, but this stand-in neither shares caches by id nor expires entries.
 */
public class CacheMap<K, V> {

    private ConcurrentHashMap<K, V> mEntries = new ConcurrentHashMap<K, V>();

    public CacheMap(Hashtable<String, Object> props) {
    }

    public boolean containsKey(K key) {
        return mEntries.containsKey(key);
    }

    public V get(K key) {
        return mEntries.get(key);
    }

    public void put(K key, V value) {
        mEntries.put(key, value);
    }

    public void flush() {
        mEntries.clear();
    }
}
