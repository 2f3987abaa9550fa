/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): multilingual texts; returns the given text.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? description : String.format(description, args);
    }
}
