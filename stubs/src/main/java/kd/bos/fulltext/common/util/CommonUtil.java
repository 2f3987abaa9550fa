/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): full-text index names of the current account.
 */
package kd.bos.fulltext.common.util;

import kd.bos.context.RequestContext;

public class CommonUtil {

    public static String getIndexNamePrefix(String region) {
        RequestContext rc = RequestContext.get();
        return (rc.getTenantId() + "_" + rc.getAccountId() + "_" + region).toLowerCase();
    }
}
