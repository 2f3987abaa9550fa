/*
 * Holds the three preset bank-card fields, each a camelCase key paired with its Chinese label,
 * exposed through PersetEnum.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 银行卡预制字段
 */
public enum BankCardEnum implements PersetEnum{

    CARDNO("cardNo", "卡号"),
    BANKINFO("bankInfo", "银行信息"),
    VALIDDATE("validDate", "有效期");
    private String key;
    private String value;
    BankCardEnum(String key, String value) {
        this.key = key;
        this.value = value;
    }
    /**
     * Scans the three constants in turn, so CARDNO.getValue("validDate") returns the VALIDDATE
     * label, and a key outside the three returns null.
     */
    public  String getValue(String key) {
        for(BankCardEnum cnumerationEnum : BankCardEnum.values()) {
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
