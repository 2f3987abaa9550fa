/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the request context of the current thread.
 * Never null: each thread starts with a context of the default tenant and user.
 */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private String traceId = UUID.randomUUID().toString().replace("-", "");
    private String tenantCode = "cvp_tenant";
    private String tenantId = "cvp_tenant";
    private String accountId = "1";
    private long currUserId = 1L;
    private long orgId = 100000L;
    private String userName = "管理员";
    private String globalSessionId = UUID.randomUUID().toString().replace("-", "");
    private final TenantInfo tenantInfo = new TenantInfo("视觉识别演示租户");

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Makes rc the context of the current thread (used by thread pools). */
    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public TenantInfo getTenantInfo() {
        return tenantInfo;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getUserName() {
        return userName;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public Lang getLang() {
        // Always Chinese in this stub; the platform gives the language of the current session.
        return Lang.zh_CN;
    }

    public static class TenantInfo {
        private final String name;

        TenantInfo(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public enum Lang {
        zh_CN, en_US
    }
}
