/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): distributed cache without session.
 */
package kd.bos.cache;

public interface DistributeSessionlessCache {

    String get(String key);

    void put(String key, String value, int timeout);
}
