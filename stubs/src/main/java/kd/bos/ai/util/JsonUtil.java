/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): JSON encoding, done with fastjson.
 */
package kd.bos.ai.util;

import com.alibaba.fastjson.JSON;

public class JsonUtil {

    public static String encodeToString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T decodeFromString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
