/*
 * Maps each model key of the algorithm side to the request path of its recognition API. Callers
 * pass a key such as "OPM-Passport" to getValue and get the path back, or null when no constant
 * carries that key.
 */
package kd.ai.cvp.common.Enum;

/**
 * 算法侧模型api枚举值
 */
public enum AlgoApiEnum {

    NUM_COR("OPM-CertificateOfResignation", "/demission/recognize"),
    NUM_COD("OPM-CertificateOfDegree", "/education/recognize"),
    NUM_DIPLOMA("OPM-Diploma", "/diploma/recognize"),
    NUM_INVOICE_FIV("OPM-Invoice", "/vatinvoice/recognition/five"),
    NUM_BR("OPM-BankReceipt", "/template/bankTicket"),
    NUM_BC("OPM-BankCard", "/presetocr/bankcard/recognize"),
    NUM_TT("OPM-TrainTicket", "/train/recognition"),
    /**
     * The front and back ID card keys resolve to the same path, so the returned path alone cannot
     * tell the two apart.
     */
    NUM_IDCF("OPM-IDCardFront", "/presetocr/idcard/recognize"),
    NUM_IDCB("OPM-IdCardBack", "/presetocr/idcard/recognize"),
    NUM_DELIVERY("OPM-Delivery", "/delivery/recognize"),
    NUM_DLF("OPM-DrivingLicenseFront", "/presetocr/drivingLicense/recognize/front"),
    NUM_PASSPORT("OPM-Passport", "/presetocr/passport/recognize"),
    NUM_GD("OPM-GeneralDetection","/presetocr/general/detection"),
    NUM_GR("OPM-GeneralRecognition","/presetocr/general/recognition"),
    NUM_GS("OPM-GeneralSpotting","/presetocr/general/spotting"),
    NUM_GT("OPM-GeneralTable","/table/generalTableRec/pdf");

    private String key;
    private String value;

    AlgoApiEnum(String key, String value){
        this.key = key;
        this.value = value;
    }

    /**
     * Scans the constants in declaration order and compares keys case-sensitively, so
     * "opm-passport" returns null; a null key also returns null because equals is called on the
     * stored key.
     */
    public static String getValue(String key){
        for (AlgoApiEnum e : AlgoApiEnum.values()) {
            if(e.getKey().equals(key)){
                return e.value;
            }
        }
        return null;
    }

    public String getKey() {
        return key;
    }
}
