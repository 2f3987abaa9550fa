/*
 * Constants for document-comparison tasks. They hold entity keys and field names for task images,
 * plan tasks and plans, and relative service paths with their request parameter names. They also
 * hold UI button and action keys, task status strings, and the accepted file types and size limit.
 * All fields are implicitly public static final, so the file holds no state.
 */
package kd.ai.cvp.common;

public interface TdaCommon {
   /**
    * Entity key and field names of a task-image record.
    */
   interface TdaTaskImage {
       String BILL_KEY = "cvp_tda_task_image";
       String ENTRY_ID = "entryid";// 分录ID
       String TASK_ID = "taskid";
       String IMAGE_PATH = "imagepath";// 图片路径
       String IMAGE_ID = "imageid";// 图片ID
       String IMAGE_WIDTH = "imagewidth";
       String IMAGE_HEIGHT = "imageheight";
        String PAGE_NUM = "pagenum";
        String CREATE_DATE="createdate";
        String SOURCE_FILE_TYPE="sourcefiletype";
    }
    /**
     * Entity key and field names of a comparison plan task, including original and compare
     * document and image paths, status, difference count and the comparison result.
     */
    interface TdaPlanTask {
        String BILL_KEY_ENTITY = "cvp_tda_comparison_task";
        String BTN_SHOW_VIEW = "tda_show_task";
        String BILL_SELF_ID = "id";
        String BILL_ENTRY_ID = "entryid";
        String BILL_ID = "billid";
        String BILL_NO = "billno";
        String BILL_NAME = "billname";
        String BILL_ORIGINAL_DOC = "billoriginaldoc";
        String BILL_COMPARE_DOC = "billcomparedoc";
        String BILL_CREATE_DATE = "billcreatedate";
        String BILL_END_DATE = "billenddate";
        String BILL_STATUS = "billstatus";
        String BILL_DIF_NUMBER = "billdifnumber";
        String BILL_CREATER_ID = "billcreaterid";
        String BILL_ORIGINAL_DOC_PATH = "billoriginaldocpath";
        String BILL_ORIGINAL_IMAGES_PATH = "billoriginalimagespath";
        String BILL_COMPARE_DOC_PATH = "billcomparedocpath";
        String BILL_COMPARE_IMAGES_PATH = "billcompareimagespath";
        String BILL_TDA_RESULT = "billtdaresult"; // 比对结果
        String BILL_TASK_ID = "taskid";
        String BILL_PLAN_BUSINESS_OBJ = "businessobj";
        String BILL_PLAN_NAME = "planname";
        String BILL_VALID = "billvalid";
        /**
         * Validity is stored as the strings "1" and "0", so a check must compare with BILL_VALID_Y
         * or BILL_VALID_N; comparing against a boolean or an int will not match.
         */
        String BILL_VALID_Y = "1";
        String BILL_VALID_N = "0";
    }

    /**
     * Button and operation keys, followed by the entity key and field names of a comparison plan.
     */
    interface TdaPlan {
        String BTN_TEST = "btntest";
        String OPERATE_TEST = "tdatest";
        String BTN_DEL_LIST = "btndel";
        String BTN_CANCEL = "cancelbtn";
        String BTN_SAVEBTN = "savebtn";
        String PLAN_TOOLBARAP = "toolbarap";

        String ENTITY_KEY = "cvp_tda_plan"; // 比对方案实体
        String NUMBER = "number";
        String NAME = "name";
        String BUSINESS_OBJECT = "businessobject";
        String DESCRIPTION = "description";
        String FIELD = "field";
        String ISSYS = "issys";
        String CREATE_DATE = "createdate";
        String CREATOR_ID = "creatorid";
        String MODIFIER_ID = "modifierid";
        String MODIFY_DATE = "modifydate";
    }

    /***
     * 通用配置
     */
    interface Tda {
        String APP_SURCE_TYPE = "nextCloud";

        /**
         * Relative service paths under /vrsp/doc, /vrsp/license and /vrsp/file. None includes a
         * host.
         */
        String API_CREATE_TASK = "/vrsp/doc/createTask";
        String ORIGINAL_FILE = "originalFile";
        String COMPARE_FILE = "compareFile";
        String BUSINESS_CONFIG = "businessConfig";
        String SOURCE_TYPE = "sourceType";
        String BEGIN_TIME = "beginTime";
        String END_TIME = "endTime";
        String CREATE_TIME_NEW_API = "resultTime";
        String API_BATCH_QUERY_TASK = "/vrsp/doc/queryBatchTaskInfos";
        String API_QUERY_TASK = "/vrsp/doc/queryCompareDataByTaskId";
        String API_DELELE_TASKID = "/vrsp/doc/deleteByTaskId"; // 删除tdaTaskId
        String API_CALL_NUM = "/vrsp/license/callApi"; // 调用后消号

        String API_QUERY_CALL_NUM = "/vrsp/license/queryCallNumByType";
        String API_QUERY_CALL_NUM_PARAM = "productId"; // 参数是产品ID
        String API_QUERY_FILE_PAGE_NUM = "/vrsp/license/queryPageCountByWord";
        String API_DOWNLOAD_ONE_FILE = "/vrsp/file/download"; // 通过fileId下载服务器文件
        String API_DOWNLOAD_ONE_FILE_KEY="fileId";
        String ENTITY_KEY_HISTORY_TASK = "cvp_tda_task_history";

        String KEY_ENTITY_TDA_INFO = "cvp_tda_info";
        String KEY_TDA_INFO_PK = "tda_plan_id"; // 主键
        String KEY_TDA_BILL_PK = "tda_bill_id"; // 单据主键
        String KEY_TDA_BUSINESS_OBJECT = "businessobject"; // 业务对象(单据名称)
        String KEY_TDA_BILL_NUMBER = "tda_bill_number"; // 单据编码
        String KEY_TDA_BILL_NAME = "tda_bill_name"; // 单据名称
        /**
         * Camel-case action keys, case-sensitive as written.
         */
        String KEY_START_COMPARISON = "startComparison"; // 开始比对
        String KEY_POLLING = "polling";
        String KEY_CLOSE_TDA = "closeTda";
        String KEY_GET_ATTACHMENT_LIST = "getAttachmentList";
        String KEY_GET_HISTORY_LIST = "getHistoricalDataList";
        String KEY_BREAK_OFF="tdaBreakOff";
        String KEY_GET_HISTORY_ONE_DETAIL="getHistoricalDetailById";
        String KEY_DEL_HISTORY_ONE="deleteHistoricalDetailById";

        /**
         * Task states are the lower-case strings "running", "success" and "error".
         */
        String TASK_TYPE_RUNNING = "running";
        String TASK_TYPE_SUCCESS = "success";
        String TASK_TYPE_ERROR = "error";

        String BTN = "toolbarap";
        String BTN_TEST = "tda_test_task";
        String BTN_CREATE_TASK = "tda_create_task";
        String BTN_TASK_HISTORY_VIEW = "taskhistoryview";
        String BTN_TDA_PLLAN_TASK_HISTORY_VIEW="tdaplantaskhistoryview"; // 切换到计划界面的数据
        String BTN_TASK_HISTORY_DEL = "deltaskhistory";

        /**
         * table 操作类型
         */
        String KEY_CUSTOMTDA = "customtda";
        /**
         * The two constants below share this key's name prefix.
         */
        String OPERATE_TYPE = "tda_operate_type";
        String OPERATE_TYPE_TDA = "tda";
        String OPERATE_TYPE_HISTORYS = "tdahistory";

        /**
         * The prefix ends in a hyphen, so text appended to it follows directly. For example,
         * "DOCDIFF-" + "0001" gives "DOCDIFF-0001".
         */
        String TDA_PLAN_NUMBER_PER="DOCDIFF-";

        String TDA_TASK_ID="taskId";

        String TDA_TASK_INCLUDE_FILE="resultIncludeFileContent";
        /**
         * Custom status strings "init" and "non_init".
         */
        String TDA_CUSTOM_STATUS_INIT="init";
        String TDA_CUSTOM_STATUS_NON_INIT="non_init";

        /**
         * Extensions are listed without a leading dot and only in all-lower or all-upper case. An
         * exact-case comparison therefore accepts "pdf" and "PDF" but not "Pdf".
         */
        String[] TDA_FILTER_TYPES={"pdf","png","jpg","jpeg","bmp","tiff","PDF","PNG","JPG","JPEG","BMP","TIFF",
            "doc","DOC","docx","DOCX"
        };
        /**
         * 10 * 1024 is 10240 as an int. Multiplying by 1024L makes the result a long, 10485760,
         * which is 10 MiB when counted in bytes.
         */
        long maxSupportSize=10*1024*1024L;

    }

}
