/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): string helpers of the data-entity layer.
 */
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return kd.bos.util.StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
