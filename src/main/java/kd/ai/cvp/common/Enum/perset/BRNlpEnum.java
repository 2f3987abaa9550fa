/*
 * Maps bank-receipt NLP field keys to their Chinese labels and implements PersetEnum, so callers
 * can resolve a label from a key through any constant.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 银行回单NLP预制字段
 */
public enum BRNlpEnum implements PersetEnum{

    FTRADEID("ftradeId", "银行流水号"),
    FPAYEENAME("fpayeeName", "收款人户名"),
    FPAYEEACCOUNT("fpayeeAccount", "收款人账号"),
    FPAYEEBANK("fpayeeBank", "收款方开户行"),
    FPAYMENTNAME("fpaymentName", "付款人户名"),
    FPAYMENTACCOUNT("fpaymentAccount", "付款人账号"),
    FPAYMENTBANK("fpaymentBank", "付款方开户行"),
    FTRADEDATE("ftradeDate", "交易日期"),
    FAMOUNT("famount", "交易金额"),
    FUSE("fuse", "用途"),
    FTRADETYPE("ftradeType", "借贷方向"),
    FTRADENUMBER("ftradeNumber", "业务参考号"),
    FCURRENCY("fcurrency", "币别"),
    FABSTRACT("fabstract", "摘要");
    /**
     * The key is the field identifier that getValue(String) compares against, and the value is the
     * label that method returns.
     */
    private String key;
    private String value;
    BRNlpEnum(String key, String value) {
        this.key = key;
        this.value = value;
    }
    /**
     * Scans every constant in declaration order and ignores the receiver, so
     * FTRADEID.getValue("famount") returns the FAMOUNT label; an unknown or null key yields null,
     * since no literal key equals null.
     */
    public  String getValue(String key) {
        for(BRNlpEnum s : BRNlpEnum.values()) {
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
