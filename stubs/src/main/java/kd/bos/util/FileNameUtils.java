/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): storage paths of bill files.
 */
package kd.bos.util;

public class FileNameUtils {

    public static String getBillImageFileName(String tenantId, String accountId, String entityId, String fileName) {
        return "/" + tenantId + "/" + accountId + "/" + entityId + "/" + fileName;
    }
}
