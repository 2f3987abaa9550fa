/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): in-process application caches, one per app.
 */
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {

    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String appKey) {
        return CACHES.computeIfAbsent(appKey, MapCache::new);
    }

    static class MapCache implements IAppCache {
        private final String appKey;
        private final Map<String, Object> values = new HashMap<>();

        MapCache(String appKey) {
            this.appKey = appKey;
        }

        @Override
        public synchronized <T> T get(String key, Class<T> type) {
            return type.cast(values.get(key));
        }

        @Override
        public synchronized void put(String key, Object value) {
            values.put(key, value);
        }

        @Override
        public synchronized void remove(String key) {
            values.remove(key);
        }

        @Override
        public String toString() {
            return "AppCache[" + appKey + "]";
        }
    }
}
