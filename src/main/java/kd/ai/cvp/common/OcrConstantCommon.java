/*
 * Groups the constants the OCR code shares into nested interfaces. These cover numeric result
 * codes, field keys of call-log records, preset template numbers, relative recognition API paths,
 * service and licensing settings, and the field keys of the plan-sync entity. Every field declared
 * in an interface is implicitly public static final, so callers read values such as
 * OcrConstantCommon.ResCode.OK directly. No state is held and no call order matters.
 */
package kd.ai.cvp.common;

public interface OcrConstantCommon {
    // cvp return result code
    interface ResCode {
        /**
         * OK is zero and the 4000x values are failures. The two TDA task codes are negative, so
         * both a positive and a negative code mean failure, and success is only an exact match
         * with OK.
         */
        int OK = 0;
        int ERROR = 40000;
        int NO_AUTHORITY = 40001;
        int PARAM_ERROR = 40002;
        int PARAM_OCR_ISSUE_ERROR = 40003;
        int NO_COUNT_AUTHORITY = 40004; // 调用次数超过授权
        int TDA_TASK_DEL_ERROR = -1;
        int TDA_TASK_ERROR = -2;
    }

    /**
     * Lower-case key names of an invoke-info record, plus the single-letter values STATUS_A to
     * STATUS_I.
     */
    interface OcrInvokeInfo {
        String KEY_CVP_API = "cvp_api_invoke_info";

        String TRACE_ID = "traceid"; // 追踪ID
        String CREATE_DATE = "createdate"; // 识别时间
        String CALL_OBJECT_ID = "callobjectid"; // 调用对象ID
        String CALL_OBJECT_NAME = "callobjectname"; // 调用对象名称
        String TEMPLATE_ID = "templateid"; // 模板ID
        String TEMPLATE_NAME = "templatename"; // 模板名称
        String ERROR_CODE = "errorcode";
        String CALL_TIME = "calltime";
        String USER_ID = "userid";
        String USER_NAME = "username";
        String result_info = "resultinfo";
        String STATUS = "status";
        String STATUS_A = "A";
        String STATUS_B = "B";
        String STATUS_C = "C";
        String STATUS_D = "D";
        String STATUS_E = "E";
        String STATUS_F = "F";
        String STATUS_G = "G";
        String STATUS_H = "H";
        String STATUS_I = "I";
    }

    /**
     * Every template number starts with "OPM-". The later members are form, control and parameter
     * keys rather than template numbers.
     */
    interface PersetTemplate {
        String NUM_GR = "OPM-GeneralRecognition"; // 通用文字识别
        String NUM_GD = "OPM-GeneralDetection"; // 通用文档分析
        String NUM_GS = "OPM-GeneralSpotting"; // 场景文字识别
        String NUM_GT = "OPM-GeneralTable"; // 表格识别
        String NUM_DLF = "OPM-DrivingLicenseFront"; // 机动车驾驶证正面
        String NUM_DLB = "OPM-DrivingLicenseBack"; // 机动车驾驶证反面
        String NUM_PASSPORT = "OPM-Passport"; // 护照
        String NUM_COR = "OPM-CertificateOfResignation"; // 离职登记证明
        String NUM_BC = "OPM-BankCard"; // 银行卡识别
        String NUM_COD = "OPM-CertificateOfDegree";
        String NUM_DIPLOMA = "OPM-Diploma";
        String NUM_TT = "OPM-TrainTicket";
        String NUM_INVOICE_FIV = "OPM-Invoice";// 增值税发票
        String NUM_BR_NLP = "OPM-BankReceipt"; // 存款回单
        String NUM_BR = "OPM-BankReceipt";
        String NUM_BL = "OPM-BusinessLicense";
        String NUM_QI = "OPM-QuataInvoice";
        String NUM_IDCF = "OPM-IDCardFront";
        String NUM_IDCB = "OPM-IdCardBack";
        String NUM_DELIVERY = "OPM-Delivery";
        /**
         * Upper-case side values "FRONT" and "BACK".
         */
        String PARAM_FRONT = "FRONT";
        String PARAM_BACK = "BACK";
        String FROM_ID_PERSET = "cvp_perset_template_test";
        String FROM_ID_VIEW = "cvp_perset_template_view";
        String PERSET_PKID = "pkId";
        String KEY_TEST_PATH = "testImagePath";
        String TOOLBARAP = "toolbarap";
        String BNTREFRESH = "bntrefresh";
        String BTN_TEST_PERSET_TEMPLATE = "testpersettemplate";
        String BTN_SAMPLE_DRAWING = "sampledrawing";
        String KEY_MODELTEST = "modelTest";
    }

    /**
     * Each path begins with "/" and carries no host, so a full address needs a base URL joined in
     * front of it.
     */
    interface PresetApi {
        String API_RECOGNIZE = "/presetocr/bankcard/recognize"; // 银行卡
        String API_DEMISSION = "/demission/recognize"; // 离职证明
        String API_EDUCATION = "/education/recognize";
        String API_DIPLOMA = "/diploma/recognize";
        String API_TRAIN = "/train/recognition";//火车票
        String API_RECOGNITION_FIV = "/vatinvoice/recognition/five";// 增值税发票
        String API_BANK_TICKET_WITH_NLP = "/template/bankTicketWithNlp";
        String API_BANK_TICKET = "/template/bankTicket";
        String API_ID_CARD = "/presetocr/idcard/recognize";// 身份证识别
        String API_DELIVERY_BILL = "/delivery/recognize";// 送货单识别
        String API_DLF = "/presetocr/drivingLicense/recognize/front"; // 行驶证
        String API_PASSPORT = "/presetocr/passport/recognize"; // 护照
        String API_GR = "/presetocr/general/recognition"; // 通用文字识别
        String API_GD = "/presetocr/general/detection";// 通用文档分析
        String API_GS = "/presetocr/general/spotting";// 场景文字识别

        String API_GT = "/table/generalTableRec/pdf";// 表格解析
    }

    interface OcrCommon {
        String URL_KD_PUBLIC = "http://bj2-api.corp.example"; // 公有云环境内网API地址
        String URL_KD_PUBLIC_TEST = "http://bj1-api.corp.example"; // 公有云测试环境

        String HTTP_PARAMS_TYPE_STRING = "stringParams";// 字符串类型HTTP参数
        String HTTP_PARAMS_TYPE_FILE = "fileParams";// 文件HTTP参数

        // 产品常量
        String PRO_CVPD = "PROCVPD";// 文字识别引擎
        String PRO_CVPR = "PROCVPR";// 表格识别引擎
        String PRO_CVPRN = "PROCVPRN"; // 要素识别引擎
        String CVPB = "AI_CVPB"; // 表单识别
        String CVPP = "AI_CVPP"; // ERP单据识别

        /**
         * 2 * 1000 is 2000, which is two seconds when counted in milliseconds, as the trailing
         * comment says.
         */
        long LICENSE_LOCK_WAIT_TIME = 2 * 1000;// 2s
        String USER_CLOUD_TYPE_PUBLIC = "ture";// 公有云
        String USER_CLOUD_TYPE_PRIVATE = "false";// 私有云
        String USER_CLOUD_TYPE_OTHER = "";
        long LICENSE_FLOW_EDITION_GROUP_ID = 506L; // 私有云的group
        /**
         * The trailing letter is the lower-case long suffix, so the value is 126, not 1261.
         */
        long LICENSE_DESIGN_GROUP_ID = 126l;

        String KEY_CACHE = "ai_cvp_cache";

        /**
         * 授权编码
         */
        String[] LIC_VOLIAD_CODES = new String[]{"0", "30001", "30002", "30003", "30005", "30006", "30007", "30008"};
        /**
         * Camel-case keys "beginDate" and "endDate", unlike the lower-case entity keys elsewhere
         * in this file.
         */
        String BEGIN_DATE = "beginDate";
        String END_DATE = "endDate";
    }

    /**
     * Entity key of the plan-sync business record and the names of its fields.
     */
    interface OcrSynBusiness {
        String ENTITY_KEY = "cvp_plan_syn_business";
        String ID = "id";
        String PLAN_NUMBER = "plannumber";
        String ENTITY_NUMBER = "entitynumber";
        String CREATOR_ID = "creatorid";
        String CREATE_DATE = "createdate";
    }
}
