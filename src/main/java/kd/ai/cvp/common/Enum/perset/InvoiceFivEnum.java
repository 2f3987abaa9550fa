/*
 * Maps the five preset invoice-recognition field keys to Chinese labels: invoice code, number,
 * date, pre-tax amount and last six check-code digits.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 发票识别预制字段
 */
public enum InvoiceFivEnum implements PersetEnum{

    FPDM("fpdm", "开票代码"),
    FPHM("fphm", "开票号码"),
    KPRQ("kprq", "开票日期"),
    FPJE("fpje", "不含税金额"),
    JYM("jym", "校验码后六位");

    private String key;
    private String value;
    InvoiceFivEnum(String key, String value) {
        this.key = key;
        this.value = value;
    }
    /**
     * Exact, case-sensitive match over the five constants, so "FPDM" returns null while "fpdm"
     * returns the FPDM label.
     */
    public  String getValue(String key) {
        for(InvoiceFivEnum cnumerationEnum : InvoiceFivEnum.values()) {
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
