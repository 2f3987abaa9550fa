/*
 * Maps each OCR algorithm model key string to the PersetEnum subclass that describes that model's
 * fields. getValue walks the constants in declaration order and tests each stored key with exact,
 * case-sensitive equality. Because of that order, when two constants share a key, the first one
 * declared answers.
 */
package kd.ai.cvp.common.Enum.plugin;

import kd.ai.cvp.common.Enum.perset.BRNlpEnum;
import kd.ai.cvp.common.Enum.perset.BankCardEnum;
import kd.ai.cvp.common.Enum.perset.CODEnum;
import kd.ai.cvp.common.Enum.perset.COREnum;
import kd.ai.cvp.common.Enum.perset.DLFEnum;
import kd.ai.cvp.common.Enum.perset.DelveryEnum;
import kd.ai.cvp.common.Enum.perset.DiplomaEnum;
import kd.ai.cvp.common.Enum.perset.GSEnum;
import kd.ai.cvp.common.Enum.perset.IDCBEnum;
import kd.ai.cvp.common.Enum.perset.IDCFEnum;
import kd.ai.cvp.common.Enum.perset.InvoiceFivEnum;
import kd.ai.cvp.common.Enum.perset.PassportEnum;
import kd.ai.cvp.common.Enum.perset.PersetEnum;

/**
 * 算法模型枚举
 * 定义一个 AlgoMapClassEnum 枚举类，用于映射 OCR 算法模型的键值对，并包含构造函数 getValue() 方法 getKey() 方法
 */

public enum AlgoMapClassEnum {

	/**
	 * Callers must send keys with exactly this spelling and case, for example "OPM-IdCardBack" but
	 * "OPM-IDCardFront".
	 */
	NUM_COR("OPM-CertificateOfResignation", COREnum.class),
    NUM_COD("OPM-CertificateOfDegree", CODEnum.class),
    NUM_DIPLOMA("OPM-Diploma", DiplomaEnum.class),
    NUM_INVOICE_FIV("OPM-Invoice", InvoiceFivEnum.class),
    NUM_BR_NLP("OPM-BankReceipt", BRNlpEnum.class),
    /**
     * NUM_BR has the same key and class as NUM_BR_NLP, so getValue("OPM-BankReceipt") always stops
     * at NUM_BR_NLP and yields BRNlpEnum.
     */
    NUM_BR("OPM-BankReceipt", BRNlpEnum.class),
    NUM_BC("OPM-BankCard", BankCardEnum.class),
    NUM_IDCF("OPM-IDCardFront", IDCBEnum.class),
    NUM_IDCB("OPM-IdCardBack", IDCFEnum.class),
    NUM_DELIVERY("OPM-Delivery", DelveryEnum.class),
    NUM_DLF("OPM-DrivingLicenseFront", DLFEnum.class),
    NUM_PASSPORT("OPM-Passport", PassportEnum.class),
    NUM_GS("OPM-GeneralSpotting", GSEnum.class),
    ;

    private String key;
    private Class<? extends PersetEnum> value;

    AlgoMapClassEnum(String key, Class<? extends PersetEnum> value){
        this.key=key;
        this.value=value;
    }

    /**
     * 根据算法模型键获取对应的枚举类
     * @return 第一个键匹配的枚举类，未找到时返回 null
     */
    public static Class<? extends PersetEnum> getValue(String key) {
        AlgoMapClassEnum[] values = AlgoMapClassEnum.values();
        for (AlgoMapClassEnum enu : values) {
            // A null key makes equals return false for every constant, so the loop ends and null
            // comes back without an exception.
            if(enu.getKey().equals(key)){
                return  enu.value;
            }
        }
        return null;
    }
    public String getKey(){
        return key;
    }
}
