/*
 * Carries one license API usage record (tenant code and name, license product id, source type and
 * call count) and validates all five values in the constructor. A blank string or a non-positive
 * count makes construction throw KDBizException, so a newly built instance holds non-blank strings
 * and a callNum of at least 1.
 */
package kd.ai.cvp.entity.license;

import java.util.regex.Pattern;

import kd.bos.exception.KDBizException;

import org.apache.commons.lang3.StringUtils;

public class LicenseApiInfoVO {
    
    private String tenantCode;
    private String tenantName;
    private String licenseProductId;
    private String sourceType;
    private int callNum;
    
    public LicenseApiInfoVO(String tenantCode, String tenantName, String licenseProductId, String sourceType, int callNum) {
        super();
        // The count is checked as text before any field is set: "5" passes, while "0" and "-5"
        // fail the pattern. Any positive int has at most ten digits, so the 11-digit limit never
        // rejects a positive value.
        checkPatternValue("^[1-9]{1}[0-9]{0,10}$", String.valueOf(callNum));
        this.tenantCode = checkStringValue(tenantCode);
        this.tenantName = checkStringValue(tenantName);
        this.licenseProductId = checkStringValue(licenseProductId);
        this.sourceType = checkStringValue(sourceType);
        this.callNum = callNum;
    }
    
    /**
     * Rejects null, empty and whitespace-only text such as "  ", and otherwise returns v
     * unchanged.
     */
    private String checkStringValue(String v) {
        if(StringUtils.isBlank(v)) {
            throw new KDBizException("参数错误");
        }
        return v;
    }
    
    private void checkPatternValue(String patern,String v) {
        if(!Pattern.matches(patern, v)) {
            throw new KDBizException("参数错误");
        }
    }

    public String getTenantCode() {
        return tenantCode;
    }

    /**
     * Setters skip the constructor checks, so values assigned after construction are not
     * validated.
     */
    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public String getLicenseProductId() {
        return licenseProductId;
    }

    public void setLicenseProductId(String licenseProductId) {
        this.licenseProductId = licenseProductId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public int getCallNum() {
        return callNum;
    }

    public void setCallNum(int callNum) {
        this.callNum = callNum;
    }
}
