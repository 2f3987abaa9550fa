/*
 * Enumerates preset driving-licence fields as key and Chinese-label pairs, and PersetEnum lets
 * callers turn a recognised field key into its display label.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 驾驶证预制字段
 */
public enum DLFEnum implements PersetEnum {

    /**
     * Matched by the key "cardNumber", not by the constant name CARDCODE.
     */
    CARDCODE("cardNumber", "证号"),
    NAME("name", "姓名"),
    SEX("sex", "性别"),
    NATIONALITY("nationality", "国籍"),
    ADDRESS("address", "住址"),
    BIRTHDATE("birthDate", "出生日期"),
    ISSUEDATE("issueDate", "初次领证日期"),
    DRIVINGCLASS("drivingClass", "准驾车型"),
    AUTHORITY("authority", "发证单位"),
    EXPIRYDATE("expiryDate", "有效期限");

    private String key;
    private String value;
    DLFEnum(String key, String value) {
        this.key = key;
        this.value = value;
    }
    /**
     * Compares keys case-sensitively with equals over all ten constants and returns null on no
     * match, so "CardNumber" finds nothing.
     */
    public  String getValue(String key) {
        for(DLFEnum cnumerationEnum : DLFEnum.values()) {
            if (cnumerationEnum.getKey().equals(key)) {
                return cnumerationEnum.value;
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
