/*
 * Defines three preset delivery-note fields whose keys are the Chinese field labels themselves,
 * exposed via PersetEnum.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 送货单预制字段
 */
public enum DelveryEnum implements PersetEnum {

    /**
     * Key and value are the same string here, so a successful lookup returns text equal to the key
     * passed in.
     */
    CARDNO("供应商名称", "供应商名称"),
    BANKINFO("供应商地址", "供应商地址"),
    VALIDDATE("供应商电话", "供应商电话");

    private String key;
    private String value;
    DelveryEnum(String key, String value) {
        this.key = key;
        this.value = value;
    }
    /**
     * Any argument other than the three Chinese key strings falls through the loop and returns
     * null.
     */
    public  String getValue(String key) {
        for(DelveryEnum cnumerationEnum : DelveryEnum.values()) {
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
