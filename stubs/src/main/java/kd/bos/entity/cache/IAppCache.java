/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): application cache.
 */
package kd.bos.entity.cache;

public interface IAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
