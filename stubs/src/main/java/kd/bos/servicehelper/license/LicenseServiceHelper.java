/*
 * Stand-in for the Kingdee Cosmic platform's licence service. It always refuses: no performance group
 * is licensed, the product version is not "1.0", the tenant is not on the public cloud, there is no
 * time range, no total and no product id. Nothing changes that.
 */
package kd.bos.servicehelper.license;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

public final class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    public static CheckResult checkPerformGroup(String groupCode) {
        return new CheckResult();
    }

    public static String getProductVersion() {
        return "5.0";
    }

    public static String getPubTenantType() {
        return "false";
    }

    public static Map<String, String> getProductInfo() {
        return Collections.emptyMap();
    }

    public static Map<String, Date> getGroupTimeRange(long groupId) {
        return Collections.emptyMap();
    }

    public static int getTotalNumber(long groupId) {
        return 0;
    }

    public static final class CheckResult {
        private CheckResult() {
        }

        public Boolean getHasLicense() {
            return Boolean.FALSE;
        }
    }
}
