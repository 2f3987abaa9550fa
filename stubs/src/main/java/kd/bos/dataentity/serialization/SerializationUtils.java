/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): serialisation to JSON, done with fastjson.
 */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }
}
