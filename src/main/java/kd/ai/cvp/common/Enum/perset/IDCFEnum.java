/*
 * Defines preset ID-card fields for the side with issuing authority and validity period, keyed for
 * label lookup through PersetEnum.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 身份证反面预制字段
 */
public enum IDCFEnum implements PersetEnum{

    AUTHORITY("authority", "发证机关"),
    VALIDDATE("validDate", "证件有效期");

    private String key;
    private String value;
    IDCFEnum(String key, String value) {
        this.key = key;
        this.value = value;
    }
    /**
     * Only "authority" and "validDate" resolve; any other key, including null, returns null.
     */
    public  String getValue(String key) {
        for(IDCFEnum s : IDCFEnum.values()) {
            if (s.getKey().equals(key)) {
                return s.value;
            }
        }
        return null;
    }
    public  String getKey() {
        return key;
    }
    public  String getValue() {
        return value;
    }
}
