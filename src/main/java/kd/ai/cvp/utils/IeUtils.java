/*
 * Drives the document information-extraction custom control. customOperate receives each front-end
 * event and routes it to a handler. The handlers create extraction tasks on a remote algorithm
 * service, poll for results, manage history rows in cvp_ie_history and page images in
 * cvp_tda_task_image, and import extracted values into a business bill. Most handlers answer the
 * "customtda" control through OcrControlUtils.setCustomcontrolData under a key named after the
 * event, and failures usually set a break-off flag so the front end stops waiting. The form custom
 * parameter ie_operate_type selects the mode: "ie_test_task" runs without a license check or
 * history and caches result images temporarily, while business mode saves a history row. Public
 * helpers make images permanent, build the history viewer's show parameters and list business
 * fields.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.ai.cvp.common.Enum.IeSelectRangeEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.IeCommon;
import kd.ai.cvp.common.IeRecognizeVO;
import kd.ai.cvp.common.OcrConstantCommon;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.AlgoResultDataVO;
import kd.ai.cvp.entity.ie.IeInitCustomVO;
import kd.ai.cvp.entity.ie.PageSelection;
import kd.ai.cvp.entity.ie.StartExtract;
import kd.ai.cvp.entity.ie.TieCustomOpResult;
import kd.ai.cvp.entity.ie.TieExtractData;
import kd.ai.cvp.entity.ie.TieExtractResult;
import kd.ai.cvp.entity.ie.TieHistory;
import kd.ai.cvp.entity.ie.TieImportExtractResult;
import kd.ai.cvp.entity.ie.TieImportExtractVO;
import kd.ai.cvp.entity.ie.TieRelateConfigField;
import kd.ai.cvp.entity.ie.TieSaveExtractResultVO;
import kd.ai.cvp.entity.ie.TieViewResult;
import kd.ai.cvp.entity.param.OcrParam;
import kd.ai.cvp.entity.tda.StartComparisonFile;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.ai.cvp.task.TiePullResultService;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SessionManager;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.bos.util.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;

/**
 * 信息提取控制器入口
 */
public class IeUtils {
    /**
     * 私有构造器
     */
    private IeUtils() {
        // Construction is refused, so the class is used only through its static methods.
        throw new KDBizException("tools class should not init by Constructors.");
    }

    /**
     * Shared by every method; many messages include the request trace ID so that a front-end event
     * can be matched to its remote calls.
     */
    private static Log logger = LogFactory.getLog(IeUtils.class);

    /**
     * Lifetime passed to the temp file cache, both for the copied source document and for
     * test-mode images; 24 * 3600 evaluates to 86400.
     */
    private static final int TIMEOUT = 24 * 3600;

    /**
     * App key handed to ResManager.loadKDString for the localized messages built in this class.
     */
    private static final String APP_PLUGIN = "ai-cvp-plugin";


    /**
     * Single entry point for control events. eventName picks the handler, and args is the raw
     * payload: a JSON string for most events and a numeric record ID for the three history events.
     * When checkWebStatus reports a bad web state, nothing runs. Any exception from a handler ends
     * in the catch block below, which shows the error, returns preset license usage and stops the
     * control.
     */
    public static void customOperate(IFormView view, String eventName, String args) {
        logger.info("IE 自定义控件操作 - 当前操作类型 ：{} ，参数：{}", eventName, args);
        // web端状态异常
        if (OcrControlUtils.checkWebStatus(view, eventName, args)) {
            return;
        }
        try {
            switch (eventName) {
                // 开始提取
                case "startExtract":
                    startExtract(view, args);
                    break;
                // 查询结果
                case "polling":
                    pollingResult(view, args);
                    break;
                // 初始化自定义控件上的参数
                case "init":
                    initCustom(view);
                    break;
                // 获取附件列表
                case "getAttachmentList":
                    CommonUtil.createAttachmentList(view, args, "customtda",
                            "getAttachmentList", IeCommon.InfoExtract.TIE_FILTER_TYPES);
                    break;
                case "ie_history_task":
                    // args must be a plain long for the history events; a value such as "12a"
                    // throws NumberFormatException, which the catch block reports like any other
                    // failure.
                    long billid = Long.parseLong(args);
                    retHistoryList(view, billid);
                    break;
                case "ie_show_task":
                    long fid = Long.parseLong(args);
                    retOneHistory(view, fid);
                    break;
                case "ie_delhistory_task":
                    long delFid = Long.parseLong(args);
                    delHistory(view, delFid);
                    break;
                //视觉识别
                case "recognize":
                    recognize(view, args);
                    break;
                //更新历史数据
                case "saveExtractInfo":
                    // The boolean returned by saveExtractUpdateData is ignored here, because that
                    // method already shows its own success or failure notification.
                    saveExtractUpdateData(view, args);
                    break;
                //导入提取信息
                case "importExtractInfo":
                    importDataToBusinessBill(view, args);
                    break;
                default:
                    // An unknown event name only produces a notification; the break-off flag is
                    // not set on this path.
                    view.showErrorNotification("不存在【" + eventName + "】的操作命令。");
                    break;
            }
        } catch (Exception e) {
            view.showErrMessage(e.getMessage(),
                    ResManager.loadKDString("文档信息提取异常:", "InfoExtractPlugin_0", APP_PLUGIN));
            //记录error
            logger.error(" 自定义信息提取 控件 操作码: "
                    + eventName + "信息提取异常: " + e.getMessage()
                    + "agrs参数: " + args, e);
            //核销预调用量,如启用了就当未启用
            String traceId = RequestContext.get().getTraceId();
            // paybackLicense looks up the preset call count by this trace ID, so the lookup must
            // happen in the same request that reserved it.
            paybackLicense(traceId);
            // Setting ieBreakOff after the error dialog tells the front end to stop any waiting or
            // polling state for this operation.
            OcrControlUtils.setCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);
        }
    }

    /**
     * 提取异常核销
     */
    private static void paybackLicense(String traceId) {
        // Stays -1 when the license branch is skipped or the cache lookup fails, so the error log
        // shows that no count was read.
        int callNum = -1;
        try {
            boolean cvprnLicense = LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
            String productVersion = LicenseServiceHelper.getProductVersion();
            // Usage is handed back only when the PROCVPRN perform group is licensed and the
            // product version is not "1.0"; in every other case nothing is reported.
            if (!"1.0".equalsIgnoreCase(productVersion) && cvprnLicense) {
                callNum = getAppCachePresetUseNumByTraceId(traceId);
                // Reports the cached count for the INFOEXTRACT source to LicenseUtils, with false
                // as the first argument.
                LicenseUtils.ensureCallNumToAlgo(false, traceId, callNum, SourceTypeEnum.INFOEXTRACT);
            }
        } catch (Exception e) {
            logger.error(String.format("异常核销失败，traceId:%s,callNum:%d,sourceType:%s", traceId, callNum, SourceTypeEnum.INFOEXTRACT), e);
        }
    }

    /**
     * Reads the preset count stored as a string in the "ai-cvp" app cache under the trace ID; for
     * example, a stored "3" returns 3. A missing or empty entry throws KDBizException and a
     * non-numeric one throws NumberFormatException; paybackLicense catches both.
     */
    private static int getAppCachePresetUseNumByTraceId(String traceId) {
        IAppCache appCache = AppCache.get("ai-cvp");
        String callNumStr = appCache.get(traceId, String.class);
        logger.info(String.format("appCache:%s,traceId:%s,callNumStr:%s", appCache, traceId, callNumStr));
        if (!StringUtils.isEmpty(callNumStr)) {
            return Integer.parseInt(callNumStr);
        }
        logger.error(String.format("查询预调用量异常，traceid：%s", traceId));
        throw new KDBizException("查询预调用数据异常");
    }

    /**
     * 修改form数据监听状态
     */
    public static void setDataChangeFalse(IFormView view, String... modelKey) {
        IDataModel model = view.getModel();
        MainEntityType dataEntityType = model.getDataEntityType();
        if (modelKey != null) {
            Arrays.stream(modelKey).forEach(mkey -> {
                // The property ordinal is the index setBizChanged uses in the entity's data state.
                int planConfigOrdinal = dataEntityType.getProperty(mkey).getOrdinal();
                model.getDataEntity().getDataEntityState().setBizChanged(planConfigOrdinal, false);
            });

        }
    }

    /**
     * Imports the values the user picked into the calling bill. It validates the payload, saves
     * the user's edits onto the history row, maps extracted keys to bill fields, then hands the
     * result to the parent form and closes. The save runs before the mapping, so if the mapping
     * then fails the edited data stays stored.
     */
    private static void importDataToBusinessBill(IFormView view, String args) {
        if (StringUtils.isEmpty(args)) {
            OcrControlUtils.setCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);
            return;
        }
        // The payload carries taskId, updateData and importData; validParam decides which of them
        // may be missing.
        TieImportExtractVO saveResultVO = JSON.parseObject(args, TieImportExtractVO.class);
        //校验参数
        String taskId = saveResultVO.getTaskId();
        Object updateData = saveResultVO.getUpdateData();
        List<Map<String, TieImportExtractResult>> importData = saveResultVO.getImportData();
        String errorMsg = validParam(taskId, updateData, importData);
        if (!StringUtils.isEmpty(errorMsg)) {
            view.showTipNotification("导入单据失败，参数校验异常：" + errorMsg);
            OcrControlUtils.setCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);
            return;
        }
        //保存更新字段
        TieSaveExtractResultVO saveVO = new TieSaveExtractResultVO();
        saveVO.setTaskId(taskId);
        saveVO.setUpdateData(updateData);
        // Reuses the string-based save of the saveExtractInfo event. When it returns false it has
        // already set ieBreakOff, so this method just stops.
        boolean saveResultFlag = saveExtractUpdateData(view, JSON.toJSONString(saveVO));
        if (!saveResultFlag) {
            return;
        }
        //设置返回结果集
        AlgoResultDataVO resultData = setAlgoResultData(taskId, importData);
        // A code other than ResCode.OK is sent to the control with the returned message, and the
        // form stays open for another try.
        if (resultData.getRepCode() != OcrConstantCommon.ResCode.OK) {
            logger.error("导入出错，请联系管理员处理。");
            OcrControlUtils.setCustomcontrolData(view, "customtda", "importExtractInfo",
                    new TieCustomOpResult(false, OcrConstantCommon.ResCode.ERROR, "导入失败," + resultData.getRepMessage(), RequestContext.get().getTraceId()));
            return;
        }
        // The parent form receives the serialized AlgoResultDataVO, whose data holds the
        // business-field map under "textOcr"; only then is the form closed.
        view.returnDataToParent(SerializationUtils.toJsonString(resultData));
        view.close();
        //告诉前端单据头，成功
        OcrControlUtils.setCustomcontrolData(view, "customtda", "importExtractInfo",
                new TieCustomOpResult(true, 0, "成功", RequestContext.get().getTraceId()));
    }

    /**
     * 组织返回结果数据
     * importData = [{billno11:{express_date:2022-10-28}}, {:{express_sendcompany:中通快递}}]
     *
     * @param taskId     算法任务Id
     * @param importData 用户导入的数据集合
     * @return AlgoResultDataVO
     */
    private static AlgoResultDataVO setAlgoResultData(String taskId, List<Map<String, TieImportExtractResult>> importData) {
        // Each failed lookup returns code 20010 with its own message and no data. The lookups fail
        // on a missing history, a history without a business object or template, a business object
        // without a relate config, or a config with no mapping for this template. On success the
        // data is {"textOcr": {businessField: value}} with code 0.
        DynamicObject historyObj = queryHistory(taskId);
        if (historyObj == null) {
            return new AlgoResultDataVO(20010
                    , "历史记录已被删除,导入单据失败。", null);
        }
        DynamicObject busObj = historyObj.getDynamicObject("businessobj");
        DynamicObject mouldObj = historyObj.getDynamicObject("iemould");
        if (busObj == null || mouldObj == null) {
            return new AlgoResultDataVO(20010
                    , "业务对象为空,导入单据失败。", null);
        }
        // The relate config is found through the business object stored on the history, not
        // through the form currently open.
        DynamicObject relateConfigObj = queryRelateConfig(busObj.getPkValue());
        if (relateConfigObj == null) {
            return new AlgoResultDataVO(20010
                    , "业务对象未做提取关联设置，请先设置。", null);
        }
        String relateConfigObjString = relateConfigObj.getString("relateconfig");
        if (StringUtils.isEmpty(relateConfigObjString)) {
            return new AlgoResultDataVO(20010
                    , "提取关联设置中的映射关系为空,导入单据失败。", null);
        }
        // relateconfig holds a JSON object keyed by template ID as a string, for example {"123":
        // {...}}; the history's iemould primary key selects the entry.
        JSONObject relateObj = JSON.parseObject(relateConfigObjString);
        String templateIdStr = String.valueOf(mouldObj.getPkValue());
        if (relateObj.get(templateIdStr) == null) {
            return new AlgoResultDataVO(20010
                    , "提取关联设置中的映射关系为空,导入单据失败。", null);
        }
        //说明：templateIdStr：查询后的数据，关联设置的模板ID
        TieRelateConfigField tieRelateConfigField
                = JSON.parseObject(relateObj.get(templateIdStr).toString(), TieRelateConfigField.class);
        // value is a list of one-entry maps from an extracted field key to a business field key.
        List<Map<String, String>> value = tieRelateConfigField.getValue();
        Map<String, Object> extractReturnResult = getDataMap(value, importData);
        Map<String, Object> extractMap = new HashMap<>(16);
        extractMap.put("textOcr", extractReturnResult);
        return new AlgoResultDataVO(0
                , "导入成功", extractMap);

    }

    /**
     * Builds the business-field map by walking the mapping list and looking up each extracted key
     * in the flattened import data. Example: mapping [{"amount": "fee"}] with import [{"amount":
     * value "12.5"}] gives {"fee": "12.5"}. Mapping keys absent from the import are skipped. Only
     * the first key of each mapping map is read, so every mapping map must hold at least one
     * entry.
     */
    private static Map<String, Object> getDataMap(List<Map<String, String>> value, List<Map<String, TieImportExtractResult>> importData) {
        Map<String, Object> text = new HashMap<>(16);
        //处理导入数据
        Map<String, String> extractResultMap = rebuildExtractResult(importData);
        for (Map<String, String> obj : value) {
            String key = obj.keySet().toArray(new String[0])[0];
            boolean flag = extractResultMap.containsKey(key);
            if (flag) {
                // When two mappings point at the same business field, the later one in the list
                // wins.
                text.put(obj.get(key), extractResultMap.get(key));
            }
        }
        //判断元素中的key如果是空或者“”，则去掉，否则会有""："xxxxx"的存在
        text.remove("");
        return text;
    }

    /**
     * Flattens the list of maps into one map from extracted key to the plain value of each
     * TieImportExtractResult; when a key appears in several maps, the last one wins. Null or empty
     * input gives an empty map.
     */
    private static Map<String, String> rebuildExtractResult(List<Map<String, TieImportExtractResult>> importData) {
        Map<String, String> map = new HashMap<>();
        if (importData == null || importData.isEmpty()) {
            return map;
        }
        importData.forEach(m -> {
            Set<Map.Entry<String, TieImportExtractResult>> entries = m.entrySet();
            entries.forEach(e -> {
                TieImportExtractResult value = e.getValue();
                map.put(e.getKey(), value.getValue());
            });
        });
        return map;
    }

    /**
     * Loads the relate config, with id and relateconfig only, whose businessobj equals the given
     * primary key; callers treat a null result as "not configured".
     */
    private static DynamicObject queryRelateConfig(Object pkValue) {
        QFilter filter = new QFilter("businessobj", QCP.equals, pkValue);
        QFilter[] filters = new QFilter[]{filter};
        String selectFields = "id,relateconfig";
        return BusinessDataServiceHelper.loadSingle("cvp_ie_relateconfig", selectFields, filters);
    }

    /**
     * Fetches only what setAlgoResultData needs from the history with this algorithm task ID: the
     * businessobj and iemould references.
     */
    private static DynamicObject queryHistory(String taskId) {
        QFilter filter = new QFilter("taskid", QCP.equals, taskId);
        QFilter[] filters = new QFilter[]{filter};
        String selectFields = "id,businessobj,iemould";
        return BusinessDataServiceHelper.loadSingle("cvp_ie_history", selectFields, filters);
    }

    /**
     * Returns a message when taskId is empty, updateData is null, or importData is null or empty;
     * otherwise it returns the empty string, which callers test with isEmpty.
     */
    private static String validParam(String taskId, Object updateData, List<Map<String, TieImportExtractResult>> importData) {
        if (StringUtils.isEmpty(taskId)||Objects.isNull(updateData)||importData==null||importData.isEmpty()) {
            return "必要参数为空，请联系管理员处理。";
        }
        return StringUtils.getEmpty();
    }

    /**
     * @param view Form表单视图
     * @param args taskId: String,//任务ID
     *             updateData: Object,//业务模型数据
     *             importData: Object,//回传数据，导入的信息
     */
    private static boolean saveExtractUpdateData(IFormView view, String args) {
        // Stores the edited data on the history with the matching task ID and marks that history
        // updated, so later reads through queryHistoryByLocalDb show the edits instead of the
        // original algorithm output. Returns true only after the save; each false path sets
        // ieBreakOff first.
        if (StringUtils.isEmpty(args)) {
            OcrControlUtils.setCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);
            return false;
        }
        TieSaveExtractResultVO saveResultVO = JSON.parseObject(args, TieSaveExtractResultVO.class);
        // A payload without taskId is refused because the history row can only be located by task
        // ID.
        if (saveResultVO == null || StringUtils.isEmpty(saveResultVO.getTaskId())) {
            logger.info("待保存的对象为空，保存失败。");
            view.showTipNotification("保存失败");
            OcrControlUtils.setCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);
            return false;
        }
        String taskId = saveResultVO.getTaskId();
        Object updateData = saveResultVO.getUpdateData();
        QFilter taskFilter = new QFilter("taskid", QCP.equals, taskId);
        DynamicObject extractObj = BusinessDataServiceHelper.loadSingle(
                "cvp_ie_history", "id,taskid,isupdate,updatedata", new QFilter[]{taskFilter}
        );
        if (extractObj == null) {
            logger.info("不存在该历史记录，请核实后重试。");
            view.showTipNotification("保存失败");
            OcrControlUtils.setCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);
            return false;
        }
        // isupdate is set together with updatedata because queryHistoryByLocalDb uses updatedata
        // only while isupdate is true.
        extractObj.set("isupdate", Boolean.TRUE);
        extractObj.set("updatedata", updateData);
        SaveServiceHelper.save(new DynamicObject[]{extractObj});
        view.showSuccessNotification("保存成功");
        return true;
    }

    /**
     * Runs text recognition on a region image sent from the viewer. The recognized text goes back
     * to the control under "recognize", tagged with the shape ID and page number that asked for
     * it.
     */
    private static void recognize(IFormView view, String args) throws Exception {
        if (StringUtils.isEmpty(args)) {
            OcrControlUtils.setCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);
            return;
        }
        IeRecognizeVO ieRecognizeVO = JSON.parseObject(args, IeRecognizeVO.class);
        // Strips the data-URL prefix so that only the Base64 payload is posted; an image sent
        // without the prefix passes through unchanged. If nothing remains, the method ends without
        // a message or a break-off flag.
        String requestData = ieRecognizeVO.getRequestData().
                replaceAll("data:image/png;base64,", "");

        if (StringUtils.isNotEmpty(requestData)) {
            List<NameValuePair> list = new ArrayList<>(4);
            list.add(new BasicNameValuePair("imageBase64", requestData));
            // Posted as a UTF-8 URL-encoded form whose single field is imageBase64.
            HttpEntity httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
            String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/template/textRecognize", httpEntity);
            logger.info("TIE 信息提取 - 接口:/template/textRecognize - traceId: "
                    + RequestContext.get().getTraceId());
            Map obj = JSON.parseObject(resultStr);
            // errorCode must arrive as a JSON integer for this cast to succeed; 0 means success,
            // and any other code shows the service's description.
            int errorCode = (int) obj.get("errorCode");
            if (0 == errorCode) {
                String data = obj.get("data").toString();
                // The request image is not echoed back: the third argument is left empty and the
                // fourth carries the recognized data as a string.
                IeRecognizeVO recognizeVO = new IeRecognizeVO(ieRecognizeVO.getShapeId(),
                        ieRecognizeVO.getPageNum(), "", data);
                OcrControlUtils.setCustomcontrolData(view, "customtda",
                        "recognize", recognizeVO);
            } else {
                String description = (String) obj.get("description");
                view.showTipNotification(description);
            }

        }
    }

    /**
     * 历史删除
     */
    private static void delHistory(IFormView view, long delFid) {
        // Sends the outcome of doDelHistory, whether success or refusal, to the control under
        // ie_delhistory_task.
        OcrControlUtils.setCustomcontrolData(view, "customtda",
                "ie_delhistory_task", doDelHistory(delFid));
    }

    /**
     * 执行删除历史操作
     */
    public static TieCustomOpResult doDelHistory(long delFid) {
        // Deletes one history, looked up by record ID, together with its source document and page
        // images. Returns a result with code 0 on success, or -1 when the record is missing or its
        // status is still "running".
        QFilter historyFilter = new QFilter("id", QCP.equals, delFid);
        DynamicObject historyObj = getTaskInfoByFilters(new QFilter[]{historyFilter});
        TieCustomOpResult tieCustomOpResult;
        String traceId = RequestContext.get().getTraceId();
        if (historyObj != null) {
            String status = historyObj.getString("extractstatus");
            if ("running".equalsIgnoreCase(status)) {
                //不允许删除
                String message = ResManager.loadKDString("文档信息提取任务进行中，不可删除。",
                        "InfoExtractPlugin_1", APP_PLUGIN);
                tieCustomOpResult = new TieCustomOpResult(false, -1, message, traceId);
            } else {
                String docPath = historyObj.getString("billdocpath");
                String taskId = historyObj.getString("taskid");
                logger.info(String.format("TIE 文档信息提取，清理附件 任务ID:%s ,文档:%s ,", taskId, docPath));
                FileService fs = FileServiceFactory.getAttachmentFileService();
                // The database delete and the file deletions run inside a new transaction. Any
                // exception marks it for rollback and is rethrown; when this is called through
                // delHistory, customOperate's catch reports it.
                try (TXHandle h = TX.requiresNew()) {
                    try {
                        int delete = DeleteServiceHelper.delete("cvp_ie_history", new QFilter[]{historyFilter});
                        logger.info("TIE 历史记录删除结果：{}条记录被删除，taskId:{}", delete, taskId);
                        // The document path is the billdocpath stored by saveData, which is the
                        // attachment URL and not the temporary copy.
                        fs.delete(docPath);
                        logger.info("TIE 删除提取文档完成");
                        // Page images are tied to the task ID, not to the history's record ID.
                        delImages(taskId);
                    } catch (Exception e) {
                        h.markRollback();
                        throw e;
                    }
                }
                String message = ResManager.loadKDString("任务删除成功。",
                        "InfoExtractPlugin_2", APP_PLUGIN);
                tieCustomOpResult = new TieCustomOpResult(true, 0, message, traceId);
            }
        } else {
            String message = ResManager.loadKDString("该任务不存在，请确定该提取任务是否已被清理",
                    "InfoExtractPlugin_3", APP_PLUGIN);
            tieCustomOpResult = new TieCustomOpResult(false, -1, message, traceId);
        }
        return tieCustomOpResult;
    }


    /**
     * 根据任务ID查询文档提取中可能存在的图片信息
     *
     * @param taskId 任务ID
     */
    private static void delImages(String taskId) {
        // Deletes every image file with a non-blank path for the task from the image file service,
        // then removes the matching cvp_tda_task_image rows; when the task has no rows, nothing is
        // deleted.
        String selectFile = "imageid,taskid,imagepath";
        QFilter filter = new QFilter("taskid", QCP.equals, taskId);
        DynamicObjectCollection objCol = QueryServiceHelper.query(
                "cvp_tda_task_image", selectFile, new QFilter[]{filter}
        );
        FileService ifs = FileServiceFactory.getImageFileService();
        logger.info("TIE 文档信息提取，开始清理提取图片 taskId:{}", taskId);
        if (objCol != null && !objCol.isEmpty()) {
            int size = objCol.size();
            objCol.forEach(image -> {
                String imagePath = image.getString("imagepath");
                if (!StringUtils.isEmpty(imagePath)) {
                    ifs.delete(imagePath);
                }
            });
            DeleteServiceHelper.delete("cvp_tda_task_image", new QFilter[]{filter});
            logger.info("TIE 文档信息提取，清理提取图片结束 taskId:{},size:{}", taskId, size);
        }

    }

    /**
     * 历史记录-查看信息提取历史
     */
    private static void retOneHistory(IFormView view, long fid) {
        // Loads one history by record ID and sends it to the control as a TieViewResult under
        // ie_show_task. A missing record shows a tip and sets tdaBreakOff instead.
        TieExtractData extractData = getHistory(fid);
        TieViewResult viewResult = null;
        if (extractData != null) {
            viewResult = new TieViewResult(extractData.getTaskId(), extractData.getStatus(),
                    extractData.getProgress(), extractData);
            OcrControlUtils.setCustomcontrolData(view, "customtda", "ie_show_task", viewResult);
        } else {
            String message = ResManager.loadKDString("该任务不存在，请确定该比对任务是否已被清理",
                    "TdaInfoPlugin_1", APP_PLUGIN);
            logger.info(String.format("视觉识别服务-差异分析，%s", message));
            view.showTipNotification(message);
            OcrControlUtils.setCustomcontrolData(view, "customtda", "tdaBreakOff", Boolean.TRUE);

        }

    }

    /**
     * Returns null when no history has this ID; otherwise returns the same TieExtractData that
     * polling builds from the local row.
     */
    private static TieExtractData getHistory(long fid) {
        QFilter historyFilter = new QFilter("id", QCP.equals, fid);
        DynamicObject historyObj = getTaskInfoByFilters(new QFilter[]{historyFilter});
        TieExtractData extractData = null;
        if (historyObj != null) {
            extractData = queryHistoryByLocalDb(historyObj);
        }
        return extractData;
    }

    /**
     * 信息提取列表-执行文档信息提取历史展示
     */
    private static void retHistoryList(IFormView view, long billid) {
        // Sends the bill's history list, possibly empty, to the control under ie_history_task.
        List<TieHistory> tieHistories = getHistoryList(billid);
        OcrControlUtils.setCustomcontrolData(view, "customtda", "ie_history_task", tieHistories);
    }

    /**
     * Lists the histories of the given bill as TieHistory rows, newest first by creation date.
     * Dates become epoch milliseconds, or 0 when missing. Every row must have its iemould and
     * creator references set, because their names are read directly. No match gives an empty list.
     */
    private static List<TieHistory> getHistoryList(long billid) {
        String selectField = "billno,busbillno,busbillname,billdoc,billdocpath,billcreatedate,billenddate,"
                + "extractstatus,billieresult,taskid,billid,iemould,iemould.name,businessobj,updatedata,isupdate,\n"
                + "creator";
        QFilter filter = new QFilter("billid", QCP.equals, billid);
        String orderBy = "billcreatedate desc";
        DynamicObject[] tasks = BusinessDataServiceHelper.load(
                "cvp_ie_history", selectField, new QFilter[]{filter}, orderBy);
        if (tasks != null && tasks.length > 0) {
            return Arrays.stream(tasks).map(
                    t -> new TieHistory(
                            String.valueOf(t.getPkValue()),
                            t.getString("billdoc"),
                            t.getDynamicObject("iemould").getString("name"),
                            t.getDate("billcreatedate") != null ?
                                    t.getDate("billcreatedate").getTime() : 0L,
                            t.getDate("billenddate") != null ?
                                    t.getDate("billenddate").getTime() : 0L,
                            t.getString("extractstatus"),
                            t.getDynamicObject("creator").getString("name")
                    )
            ).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * 前端定时轮询算法结果
     */
    private static void pollingResult(IFormView view, String args) throws Exception {
        //区分是测试还是正常业务提取
        String operateType = (String) view.getFormShowParameter().getCustomParam("ie_operate_type");
        // Answers the front end's periodic poll for one task ID. Test mode asks the remote service
        // directly, since test runs save no history. Otherwise the local history row is read, and
        // a missing row yields an "error" result rather than an exception. Either way, the result
        // goes back under "polling".
        JSONObject objMap = JSON.parseObject(args);
        // args must be a JSON object whose taskId is a string, because of the cast.
        String taskId = (String) objMap.get("taskId");
        logger.info(String.format("IE 查询文档信息提取任务，任务ID：%s , 业务操作类型：%s ，traceId：%s",
                taskId, operateType, RequestContext.get().getTraceId()));
        TieExtractData extractData;
        if ("ie_test_task".equals(operateType)) {
            extractData = queryTieTestResult(taskId);
        } else {
            QFilter historyFilter = new QFilter("taskid", QCP.equals, taskId);
            DynamicObject historyObj = getTaskInfoByFilters(new QFilter[]{historyFilter});
            if (historyObj != null) {
                extractData = queryHistoryByLocalDb(historyObj);
            } else {
                extractData = new TieExtractData(RequestContext.get().getTraceId(),
                        taskId, "error", "查询失败，不存在该记录。");
            }
        }
        //封装对象
        //taskId,status,progress,fileContent
        TieViewResult viewResult = new TieViewResult(extractData.getTaskId(), extractData.getStatus(),
                extractData.getProgress(), extractData);
        OcrControlUtils.setCustomcontrolData(view, "customtda", "polling", viewResult);
    }

    /**
     * Rebuilds a TieExtractData from a history row. While the status is "running", only the trace
     * ID, task ID, status and document are filled. Otherwise the stored JSON result is parsed and
     * given the current trace ID, the end date, the update flag and the document. User edits
     * replace the update data only when isupdate is set and updatedata is not null, and page image
     * URLs are added only for "success".
     */
    private static TieExtractData queryHistoryByLocalDb(DynamicObject historyObj) {
        String extractResult = historyObj.getString("billieresult");
        String extractStatus = historyObj.getString("extractstatus");
        String taskId = historyObj.getString("taskid");
        Date endDate = historyObj.getDate("billenddate");
        Object updateData = historyObj.get("updatedata");
        boolean isUpdate = historyObj.getBoolean("isupdate");
        //还原图片+文档信息
        String docName = historyObj.getString("billdoc");
        String docpath = historyObj.getString("billdocpath");
        String traceId = RequestContext.get().getTraceId();
        TieExtractData tieExtractData = null;
        StartComparisonFile startComparisonFile = new StartComparisonFile(docpath, docName);
        if ("running".equals(extractStatus)) {
            tieExtractData = new TieExtractData(traceId, taskId, extractStatus, startComparisonFile);
        } else {
            // Once the status is no longer "running", billieresult must hold a JSON result,
            // because the parsed object is used immediately.
            tieExtractData = JSON.parseObject(extractResult, TieExtractData.class);
            tieExtractData.setTraceId(traceId);
            tieExtractData.setEndDate(endDate);
            tieExtractData.setIsUpdate(isUpdate);
            tieExtractData.setFileData(startComparisonFile);
            //设置最新的数据
            if (isUpdate && !Objects.isNull(updateData)) {
                tieExtractData.setUpdateData(updateData);
            }
            if ("success".equals(extractStatus)) {
                //设置图片的全路径
                setFullUrlToDBData(tieExtractData, taskId);
            }
        }
        return tieExtractData;
    }

    /**
     * 设置图片的全路径
     */
    private static void setFullUrlToDBData(TieExtractData dbExtractData, String taskId) {
        // Loads the task's stored page images in ascending page order and turns each stored path
        // into a full URL through UrlService, so the viewer gets addresses it can load; width,
        // height and page number are copied as stored.
        String selectFile = "imageid,imagepath,imagewidth,imageheight,pagenum";
        String oderBys = "pagenum asc";
        QFilter filter = new QFilter("taskid", QCP.equals, taskId);
        DynamicObjectCollection imagesObjCol = QueryServiceHelper.query(
                "cvp_tda_task_image", selectFile, new QFilter[]{filter}, oderBys);
        List<ConversionAlgoInfo> images = imagesObjCol.stream().map(
                o ->
                        new ConversionAlgoInfo(o.getLong("imageid"), UrlService.getImageFullUrl(o.getString("imagepath")),
                                o.getInt("imagewidth"), o.getInt("imageheight"), o.getInt("pagenum"))
        ).collect(Collectors.toList());
        dbExtractData.setTieImages(images);
    }

    /**
     * Reads the single history row matching the filters, with only the fields that
     * queryHistoryByLocalDb and doDelHistory use; other fields such as iemould are not present on
     * the result.
     */
    private static DynamicObject getTaskInfoByFilters(QFilter[] historyFilters) {
        String selectFiled = String.format("%s,%s,%s,%s,%s,%s,%s,%s",
                "billieresult", "billdoc", "billdocpath", "extractstatus", "taskid",
                "billenddate", "updatedata", "isupdate");
        return QueryServiceHelper.queryOne("cvp_ie_history", selectFiled, historyFilters);
    }

    /**
     * 测试结果查询
     */
    private static TieExtractData queryTieTestResult(String taskId) throws Exception {
        // Queries the remote service for a test task, which has no local history. The JSON body
        // looks like {"taskIds":[42],"sourceType":"cvp","tenantCode":...,"tenantName":...}, so the
        // taskId string must be numeric. On errorCode 0 the first returned entry is used. For a
        // "success" entry, its images are first copied into the temp file cache so that their
        // paths become URLs the viewer can open. A non-zero code yields an "error" result.
        RequestContext rc = RequestContext.get();
        HashMap<String, Object> paramMap = new HashMap<>();
        List<Long> taskIds = new ArrayList<>();
        taskIds.add(Long.valueOf(taskId));
        paramMap.put("taskIds", taskIds);
        //增加cvp的参数
        paramMap.put("sourceType", "cvp");
        paramMap.put("tenantCode", rc.getTenantCode());

        paramMap.put("tenantName", rc.getTenantInfo().getName());

        StringEntity paramStr = new StringEntity(JSON.toJSONString(paramMap), ContentType.APPLICATION_JSON);
        paramStr.setContentEncoding("UTF-8");
        String resultQuery = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/tie/queryTieDataByTaskIds", paramStr);
        //返回数据中的图片需要通过图片服务浏览
        TieExtractResult extractResult = JSON.parseObject(resultQuery, TieExtractResult.class);
        if (0 == extractResult.getErrorCode()
        ) {
            List<TieExtractData> data = extractResult.getData();
            // Only one task ID was sent, so the first entry is the answer for that task.
            TieExtractData requestData = data.get(0);
            if ("success".equals(requestData.getStatus())) {
                //说明是正常的图片回调,图片临时转存
                logger.info("开始执行图片临时转存到苍穹。。。taskId:{},图片总数：{}", taskId,
                        requestData.getTieImages() != null ? requestData.getTieImages().size() : 0);
                batchUploadImages(requestData.getTieImages(), true);
                logger.info("结束执行图片临时转存到苍穹...");
            }
            return requestData;
        }
        return new TieExtractData(RequestContext.get().getTraceId(),
                taskId, "error", "查询文档信息提取结果失败，请联系管理员处理。");
    }

    /**
     * 临时转永久图片
     */
    public static void batchBusUploadImages(List<ConversionAlgoInfo> tieImages, String taskid) {
        // Makes a saved task's page images permanent. It first uploads them to the image file
        // service, which rewrites each entry's imagePath, and then stores those paths as
        // cvp_tda_task_image rows. The order is required because saveToImageDB saves whatever path
        // each entry holds at that moment.
        batchUploadImages(tieImages, false);
        saveToImageDB(tieImages, taskid);
    }

    private static void saveToImageDB(List<ConversionAlgoInfo> tieImages, String currenTaskId) {
        // Creates one image row per entry with the task ID and the entry's path, size, page number
        // and image ID, and saves them all in one call; an empty list saves nothing.
        List<DynamicObject> imagesList = new ArrayList<>(tieImages.size());
        tieImages.forEach(extractImage -> {
            String imagePath = extractImage.getImagePath();
            Integer imageWidth = extractImage.getImageWidth();
            Integer imageHeight = extractImage.getImageHeight();
            Integer pageNum = extractImage.getPageNum();
            Long imageId = extractImage.getImageId();
            DynamicObject image = BusinessDataServiceHelper.newDynamicObject("cvp_tda_task_image");
            image.set("taskid", currenTaskId);
            image.set("imagepath", imagePath);
            image.set("imagewidth", imageWidth);
            image.set("imageheight", imageHeight);
            image.set("pagenum", pageNum);
            image.set("imageid", imageId);
            imagesList.add(image);
        });
        if (!imagesList.isEmpty()) {
            SaveServiceHelper.save(imagesList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 批量下载图片
     */
    public static void batchUploadImages(List<ConversionAlgoInfo> tieImages, boolean isTest) {
        // Downloads all listed images from the remote service as one zip and stores each image, in
        // the temp cache when isTest is true and in the image file service otherwise. Each new URL
        // is written back into the matching entry's imagePath. A null or empty list is logged and
        // ignored.
        if (tieImages == null || tieImages.isEmpty()) {
            logger.error("提取图片为空。。。");
            return;
        }
        //fileIdList=123;456;789
        String imageIds = tieImages.stream().map(image -> String.valueOf(image.getImageId()))
                .collect(Collectors.joining(";"));
        List<OcrParam> params = new ArrayList<>(2);
        try {
            // For example, IDs 11 and 12 join to "11;12", and URL-encoding turns that into
            // "11%3B12" for the fileIdList parameter.
            params.add(new OcrParam("fileIdList", URLEncoder.encode(imageIds, "UTF-8")));
            //接口传递所有的图片Id，返回的数据流是压缩文件
            byte[] bytes = OcrHttpClientUtils.httpGetResponseFileBytes("/vrsp/file/batchDownload", params);
            // A missing or empty response is turned into an error before any unzipping is tried.
            if (bytes == null || bytes.length < 1) {
                throw new KDBizException("请求批量下载图片异常，请联系管理员处理。");
            }
            logger.info("获取到图片压缩文件，size:{}", bytes.length);
            try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
                 ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
                //下面解析返回的zip包中是压缩包数据，解析后的文件名称默认是图片ID+文件后缀名（jpg,png等）
                ZipEntry entry = null;
                // For example, the entry "11.jpg" gives ID "11". A name without a dot, or with a
                // non-numeric ID, throws, and the catch block below rethrows that as
                // KDBizException.
                while ((entry = zipInputStream.getNextEntry()) != null) {
                    if (entry.isDirectory()) {
                        logger.info("zip中的目录不处理。");
                        continue;
                    }
                    String name = entry.getName();
                    logger.info("文件名称：{}", name);
                    if (StringUtils.isEmpty(name)) {
                        logger.error("文件名为空。。。zip解压失败");
                        throw new KDBizException("获取提取结果异常，请联系管理员处理。");
                    }
                    // The current entry is read completely here, before the next getNextEntry call
                    // moves the stream on to the following entry.
                    byte[] entryBytes = getEntryBytes(zipInputStream);
                    //需要取出图片文件的ID。
                    String imageId = name.substring(0, name.lastIndexOf('.'));
                    String fullUrl = null;
                    if (isTest) {
                        fullUrl = getTempUrl(entryBytes, imageId);
                    } else {
                        fullUrl = getPermanentUrl(entryBytes, imageId);
                    }
                    setUrl(tieImages, fullUrl, imageId);
                    zipInputStream.closeEntry();
                }
            }
        } catch (Exception e) {
            // Every failure in download, unzip or upload, including the checks above, is logged
            // and rethrown as KDBizException carrying the original message.
            String message = ResManager.loadKDString(String.format("TIE 信息提取保存图片到图片服务失败，错误信息：%s",
                    e.getMessage()), "IeUitls_1", "ai-cvp-common");
            logger.error(message, e);
            throw new KDBizException(message);
        }

    }

    /**
     * 获取永久地址
     */
    private static String getPermanentUrl(byte[] entryBytes, String imageId) {
        // Uploads one image to the image file service under a tenant- and account-specific path
        // for the cvp_tda_task_image entity, and returns the path that the upload reports. The
        // file is always named imageId.png, whatever extension the zip entry had.
        RequestContext rc = RequestContext.get();
        String tenantId = rc.getTenantId();
        String accountId = rc.getAccountId();
        try (ByteArrayInputStream in = new ByteArrayInputStream(entryBytes)) {
            String fullFileName = String.format("%s.%s", imageId, "png");
            String path = FileNameUtils.getBillImageFileName(tenantId, accountId, "cvp_tda_task_image", fullFileName);
            FileItem item = new FileItem(fullFileName, path, in);
            FileService imageFileService = FileServiceFactory.getImageFileService();
            return imageFileService.upload(item);
        } catch (IOException ie) {
            logger.error("获取图片io 异常。", ie);
            throw new KDBizException("获取图片异常,请重新尝试。");
        }
    }

    /**
     * Saves one image in the temp file cache with the TIMEOUT lifetime and returns its full URL;
     * this file too is named imageId.png.
     */
    private static String getTempUrl(byte[] entryBytes, String imageId) {
        String fullFileName = String.format("%s.%s", imageId, "png");
        TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String fullUrl = tfc.saveAsFullUrl(fullFileName, entryBytes, TIMEOUT);

        // When the URL does not already carry kd_cs_ticket, the session's CSRF token is appended
        // under that name; a blank URL is returned unchanged.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(fullUrl) && !fullUrl.contains("kd_cs_ticket")) {
            String sessionId = RequestContext.get().getGlobalSessionId();
            String csrfTokenValue = SessionManager.getCSRFTokenValue(sessionId);
            StringBuilder builder = new StringBuilder(fullUrl);
            builder.append('&').append("kd_cs_ticket=").append(csrfTokenValue);
            fullUrl = builder.toString();
        }
        return fullUrl;
    }

    /**
     * Sets the new URL on the first image whose ID equals the parsed imageId; when no image
     * matches, the URL is dropped.
     */
    private static void setUrl(List<ConversionAlgoInfo> tieImages, String fullUrl, String imageId) {
        if (tieImages == null || tieImages.isEmpty()) {
            return;
        }
        // 地址中可能带有会话令牌，只记录图片ID
        logger.info("设置图片地址，图片ID：{}", imageId);
        // Long.valueOf lets "11" match an image ID of 11L; a non-numeric name throws
        // NumberFormatException here.
        List<ConversionAlgoInfo> collect = tieImages.stream().filter(timage -> Long.valueOf(imageId).equals(timage.getImageId())).
                collect(Collectors.toList());
        if (!collect.isEmpty()) {
            collect.get(0).setImagePath(fullUrl);
            logger.info("设置图片地址成功。");
        }
    }

    /**
     * Copies the rest of the current zip entry into a byte array in 1 KB chunks; read returns -1
     * at the end of that entry, not at the end of the whole zip.
     */
    private static byte[] getEntryBytes(ZipInputStream zipInputStream) throws IOException {
        byte[] buf = new byte[1024];
        int len = -1;
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            while ((len = zipInputStream.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
            return out.toByteArray();
        }
    }

    /**
     * 开始执行文档信息提取任务
     */
    private static void startExtract(IFormView view, String args) throws Exception {
        // Picks the extraction mode from the form's ie_operate_type. Test mode passes the
        // businessconfig custom parameter and saves nothing. Business mode first requires a relate
        // config for the businessobject parameter, then passes the fixed config "A" and saves a
        // history row.
        FormShowParameter showParameter = view.getFormShowParameter();
        String btnType = (String) showParameter.getCustomParam("ie_operate_type");
        String businessConfig = null;
        if ("ie_test_task".equals(btnType)) {
            businessConfig = (String) showParameter.getCustomParam("businessconfig");
            ieStartTask(view, args, businessConfig, false);
        } else {
            String billKey = (String) showParameter.getCustomParam("businessobject");
            QFilter filter = new QFilter("businessobj", QCP.equals, billKey);
            DynamicObject relateConfigObj = BusinessDataServiceHelper.loadSingleFromCache(
                    "cvp_ie_relateconfig", new QFilter[]{filter});
            // Without a relate config, saveData could not find the business object, so the task is
            // refused before any upload; this path sets tdaBreakOff.
            if (relateConfigObj == null) {
                view.showTipNotification("该业务对象未做提取关联设置，请先设置。");
                OcrControlUtils.setCustomcontrolData(view, "customtda", "tdaBreakOff", Boolean.TRUE);
                return;
            }
            businessConfig = "A";
            ieStartTask(view, args, businessConfig, true);
        }

    }

    /**
     * Validates the upload and the page range, checks the license in save mode, creates the remote
     * task and sends its task ID to the control under startExtract. The order is fixed. The
     * attachment is copied into the temp cache before paramValid, because validFileType and
     * getAlgoResult read the file from there. paramValid must run before getPageList, because it
     * fills pagesSet for custom ranges.
     */
    private static void ieStartTask(IFormView view, String args, String businessConfig, boolean isSave) throws Exception {
        StartExtract startExtract = JSON.parseObject(args, StartExtract.class);
        StartComparisonFile file = startExtract.getFile();
        Set<String> pagesSet = new HashSet<>();
        //file url空校验
        String fileValidResult = fileBaseValid(startExtract);
        if (!StringUtils.isEmpty(fileValidResult)) {
            logger.error("文件不存在，请检查后重试！");
            view.showTipNotification(fileValidResult);
            OcrControlUtils.setCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);
            return;
        }
        //拷贝文件到临时存储中
        String oldUrl = file.getUrl();
        TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The temporary copy lives for TIMEOUT, and oldUrl keeps the attachment URL for the
        // history row.
        String tempFileUrl = tfc.saveAsUrl(file.getFileName(),
                FileServiceFactory.getAttachmentFileService().getInputStream(file.getUrl()), TIMEOUT);
        startExtract.getFile().setUrl(tempFileUrl);
        // 参数校验
        String res = paramValid(startExtract, pagesSet);
        if (!StringUtils.isEmpty(res)) {
            logger.error("文件格式错误，请检查后重试！");
            view.showTipNotification(res);
            OcrControlUtils.setCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);
            return;
        }
        // 页码校验  返回页码提取集合。
        String pageResultStr = getPageList(startExtract, pagesSet);
        if (!StringUtils.isEmpty(pageResultStr)) {
            logger.error("页码填入错误，{}", pageResultStr);
            view.showTipNotification(pageResultStr);
            OcrControlUtils.setCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);
            return;
        }
        // A last guard: an empty page set is refused before any license check or algorithm call.
        if (pagesSet.isEmpty()) {
            logger.info("传入的页码错误。。。");
            view.showTipNotification("自定义提取范围不符合规范，请重新输入后再试。");
            OcrControlUtils.setCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);
            return;
        }
        if (isSave) {
            try {
                // Passes the number of selected pages, for example 10 for a 12-page file in
                // first-and-last mode; test mode skips this check entirely.
                boolean status = LicenseUtils.checkTieCall(pagesSet.size(), SourceTypeEnum.INFOEXTRACT);
                logger.info("许可校验结果：" + status + " （注：true为许可校验通过且流量校验通过，false为许可校验异常）。");
                if (!status) {
                    OcrControlUtils.setCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);
                    return;
                }
            } catch (KDBizException e) {
                logger.error("许可校验异常", e);
                view.showTipNotification(e.getMessage());
                OcrControlUtils.setCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);
                return;
            }
        }
        CustomControl customcontrol = (CustomControl) view.getControl("customtda");
        HashMap<String, Object> toWeb = new HashMap<>(2);
        // 调算法
        Map<String, Object> resultMap = getAlgoResult(file, pagesSet, businessConfig);
        if (resultMap.isEmpty()) {
            view.showTipNotification("文档信息提取异常，请联系管理员处理。");
            OcrControlUtils.setCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);
            return;
        }
        // Both values come from getAlgoResult: costTime is the createTask round trip in
        // milliseconds, and result is the raw response text.
        long costTime = Long.parseLong(String.valueOf(resultMap.get("costTime")));
        String algoResultStr = String.valueOf(resultMap.get("result"));
        AlgoResultData resultData = JSON.parseObject(algoResultStr, AlgoResultData.class);
        Object data = resultData.getData();
        Object taskId = null;
        if (data != null) {
            // data is the JSON of the created task; its taskId goes to the front end as a string,
            // which later polls with it.
            JSONObject createTaskObj = JSON.parseObject(String.valueOf(data));
            taskId = createTaskObj.get("taskId");
            toWeb.put("startExtract", String.valueOf(taskId));
            if (isSave) {
                //恢复旧的url,用于存储
                file.setUrl(oldUrl);
                saveData(view, resultData, file, costTime, pagesSet);
                // syncPullTieResult is called with the current request context only after the
                // running history row exists.
                TiePullResultService.syncPullTieResult(RequestContext.get());
            }
            customcontrol.setData(toWeb);
        } else {
            // A response without data counts as a failure and is reported through customOperate's
            // catch.
            throw new KDBizException("文档信息提取异常，请联系管理员处理。");
        }
    }

    /**
     * Returns a message when the URL is empty or the attachment file service has no such file;
     * otherwise returns the empty string.
     */
    private static String fileBaseValid(StartExtract startExtract) {
        StartComparisonFile file = startExtract.getFile();
        String url = file.getUrl();
        if (StringUtils.isEmpty(url)) {
            return "文件路径为空，请上传后重试！";
        }
        boolean exists = FileServiceFactory.getAttachmentFileService().exists(url);
        if (!exists) {
            return "待提取文件不存在。请上传后重试！";
        }
        return StringUtils.getEmpty();
    }

    /**
     * 根据customParam参数对页码集合进行有效性校验
     *
     * @param startExtract 算法调用对象
     * @param pagesSet     页码集合
     * @return 返回错误的字符
     */
    private static String getPageList(StartExtract startExtract, Set<String> pagesSet) throws Exception {
        // Fills or checks pagesSet according to the selection type. Type 1 takes the first and
        // last five pages, or all pages for short files. Type 2 takes every page. Type 3 checks
        // the custom pages already parsed by paramValid against 1 and the file's page count; for
        // example, "0,3" fails the lower bound and "12" on a 10-page file fails the upper one. Any
        // other type returns an error.
        int type = startExtract.getPageSelection().getType();
        StartComparisonFile file = startExtract.getFile();
        int beginAndEndNum = 5;
        // The page count is read from the file itself; getPages rejects any count below 1 with a
        // KDBizException.
        int filePages = CommonUtil.getFilePages(file);
        switch (type) {
            case 1:
                getPages(pagesSet, filePages, false, beginAndEndNum);
                break;
            case 2:
                getPages(pagesSet, filePages, true, beginAndEndNum);
                break;
            case 3:
                if (pagesSet.isEmpty()) {
                    return "自定义提取范围无效，请按要求输入提取范围。";
                }
                //判断小于1
                List<String> minValue = pagesSet.stream().filter(result -> Integer.parseInt(result) < 1).collect(Collectors.toList());
                if (!minValue.isEmpty()) {
                    return "自定义提取范围无效，请按要求输入提取范围。";
                }
                //判断大于实际页码
                List<String> collect = pagesSet.stream().filter(result -> Integer.parseInt(result) > filePages).collect(Collectors.toList());
                if (!collect.isEmpty()) {
                    return "自定义提取范围大于文件页数，请重新输入后再试。";
                }
                break;
            default:
                return "提取范围无效，请按照要求输入提取范围。";
        }
        return StringUtils.getEmpty();
    }

    /**
     * 筛选开始和结束页码。
     *
     * @param pagesSet  解析结果集合
     * @param filePages 总页数
     * @param allFlag   标记 true：全部  false：开头和结尾  type = 1 = false   type =2 true
     */
    private static void getPages(Set<String> pagesSet, int filePages, boolean allFlag, int beginEndNum) {
        // Files of at most 2 × beginEndNum pages always take every page, since the head and tail
        // would overlap. With beginEndNum 5, an 8-page file gives pages 1–8, and a 12-page file
        // with allFlag false gives pages 1–5 and 8–12.
        if (filePages < 1) {
            throw new KDBizException("文档页码异常，请联系管理员处理。");
        }
        if (filePages <= 2 * beginEndNum || allFlag) {
            setAllPages(pagesSet, filePages);
        } else {
            setBeginAndEndPages(pagesSet, filePages, beginEndNum);
        }

    }

    /**
     * Adds pages 1 to beginEndNum and the last beginEndNum pages as one-based strings. begin is
     * the zero-based index of the first tail page, so 12 pages give begin 7 and pages 8 to 12.
     * getPages calls this only when filePages exceeds 2 × beginEndNum.
     */
    private static void setBeginAndEndPages(Set<String> pagesSet, int filePages, int beginEndNum) {
        int begin = filePages - beginEndNum;
        //获取开头
        for (int i = 0; i < beginEndNum; i++) {
            pagesSet.add(String.valueOf(i + 1));
        }
        // 获取结尾
        for (int i = begin; i < filePages; i++) {
            pagesSet.add(String.valueOf(i + 1));
        }

    }

    /**
     * Adds every page from 1 to filePages as a string; the set removes any duplicates already
     * present.
     */
    private static void setAllPages(Set<String> pagesSet, int filePages) {
        for (int i = 0; i < filePages; i++) {
            pagesSet.add(String.valueOf(i + 1));
        }
    }

    /**
     * Records a newly created business-mode task. It logs the API call, creates a running
     * cvp_ie_history row and links the task ID to the trace ID. The row holds a code-rule number,
     * the bill and template from the form's custom parameters, the document, the task ID and the
     * pages. The form must supply billid, businessobject, ie_bill_number, ie_bill_name and a Long
     * mouldId. The relate config must exist, as startExtract has already checked.
     */
    private static void saveData(IFormView view, AlgoResultData resultData, StartComparisonFile file, long costTime, Set<String> pageSet) {
        FormShowParameter showParameter = view.getFormShowParameter();
        Object billId = showParameter.getCustomParam("billid");
        String billKey = (String) showParameter.getCustomParam("businessobject");
        String billNumber = (String) showParameter.getCustomParam("ie_bill_number");
        String billName = (String) showParameter.getCustomParam("ie_bill_name");
        // mouldId must be a Long; it is unboxed, so a missing value throws.
        long mouldId = (Long) showParameter.getCustomParam("mouldId");
        QFilter filter = new QFilter("businessobj", QCP.equals, billKey);
        DynamicObject relateConfigObj = BusinessDataServiceHelper.loadSingleFromCache(
                "cvp_ie_relateconfig", new QFilter[]{filter}
        );
        DynamicObject busObj = relateConfigObj.getDynamicObject("businessobj");
        DynamicObject ieMouldPlan = BusinessDataServiceHelper.
                loadSingle(mouldId, "cvp_ie_mouldplan");
        Object data = resultData.getData();
        Object taskId = null;
        Object createTime = null;
        if (data != null) {
            JSONObject jsonObject = JSON.parseObject(String.valueOf(data));
            taskId = jsonObject.get("taskId");
            createTime = jsonObject.get("createTime");
            //保存接口耗时等数据。
            OcrControlUtils.saveApiInfo("G", resultData.getErrorCode(), ieMouldPlan.getPkValue(),
                    ieMouldPlan.getString("name"), costTime, RequestContext.get(), billKey, taskId);
            // 保存历史记录
            DynamicObject historyTask = BusinessDataServiceHelper.newDynamicObject("cvp_ie_history");
            // The bill number comes from the history entity's code rule for the current
            // organization, and is generated for the new object before it is saved.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("cvp_ie_history");
            ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
            String number = codeRuleService.getNumber(entityType.getName(), historyTask,
                    String.valueOf(RequestContext.get().getOrgId()));
            historyTask.set("billno",number);
            historyTask.set("billid", billId);
            historyTask.set("busbillno", billNumber);
            historyTask.set("busbillname", billName);
            historyTask.set("creator", RequestContext.get().getCurrUserId());
            historyTask.set("billvalid", "1");
            // createTime is read as epoch milliseconds and must be a Long; without it, the current
            // time is used.
            historyTask.set("billcreatedate", createTime != null ? new Date((Long) createTime) : new Date());
            historyTask.set("billdoc", file.getFileName());
            historyTask.set("billdocpath", file.getUrl());
            // Starts as running, so queryHistoryByLocalDb shows only the document until the status
            // changes.
            historyTask.set("extractstatus", "running");
            historyTask.set("taskid", taskId);
            historyTask.set("iemould", ieMouldPlan.getPkValue());
            historyTask.set("businessobj", busObj);
            // Pages are joined in HashSet iteration order, for example "1,2,3", and that order is
            // not guaranteed to be ascending.
            historyTask.set("extractpages", String.join(",", pageSet));
            SaveServiceHelper.save(new DynamicObject[]{historyTask});
            // The task-to-trace link is stored only after the history row has been saved.
            CommonUtil.setTaskIdAndTraceIdRelation(String.valueOf(taskId),
                    RequestContext.get().getTraceId());
        } else {
            throw new KDBizException("信息提取异常，请联系管理员处理。");
        }
    }

    /**
     * 校验CustomParam 各个参数的合法性，符合要求的的将返回可以传给算法的页码格式数值。
     *
     * @param startExtract 对象
     * @param resultSet    结果集合
     * @return 错误信息
     */
    private static String paramValid(StartExtract startExtract, Set<String> resultSet) throws IOException {
        // Checks the file type, then the selection type. For a custom range it also validates the
        // raw text and lets CommonUtil.validAndGetInputPages parse it into resultSet. Returns an
        // error message, or null when every check passes. For the fixed types resultSet stays
        // empty, and getPageList fills it.
        StartComparisonFile file = startExtract.getFile();
        String msg = validFileType(file);
        if (!StringUtils.isEmpty(msg)) {
            return msg;
        }
        // 对页码数目进行校验
        PageSelection pageSelection = startExtract.getPageSelection();
        int type = pageSelection.getType();
        String freeSelection = pageSelection.getFreeSelection();
        if (!IeSelectRangeEnum.existSelectType(type)) {
            return "提取范围无效，请按要求输入提取范围。";
        }
        //校验自定义输入信息
        if (IeSelectRangeEnum.CUSTOMIZE.getSelectType() == type) {
            if (StringUtils.isEmpty(freeSelection) || StringUtils.isEmpty(freeSelection.trim())) {
                return "自定义提取范围无效，输入不能为空。";
            }
            // The 50-character limit is checked before trimming, so surrounding spaces count
            // toward it.
            if (freeSelection.length() > 50) {
                return "自定义提取范围输入内容不能超过50个字符,请按要求重新尝试。";
            }
            freeSelection = freeSelection.trim();
            // Allows only digits, ASCII and full-width commas, spaces and hyphens; for example,
            // "1-3, 5" passes and "1;3" fails.
            boolean flag = CommonUtil.validStrByPattern(freeSelection, "^[,， \\-\\d]+$");
            if (!flag) {
                return "自定义提取范围输入错误，请按要求输入提取范围。";
            }
            //格式化用户输入的字符串，输出标准格式的自定义提取结果。
            try {
                // Parse errors arrive as KDBizException, and their message is returned to the user
                // unchanged.
                CommonUtil.validAndGetInputPages(resultSet, freeSelection);
            } catch (KDBizException kde) {
                logger.error("校验用户输入不符合规范。。", kde);
                return kde.getMessage();
            }
            // 如果结果为空，则内部错误导致。
            if (resultSet.isEmpty()) {
                return "系统异常，请联系管理员处理。";
            }
        }
        return null;
    }

    /**
     * Checks the temp-cached file's content through StreamHandleUtils against jpg, jpeg, png, bmp
     * and pdf. Returns a message when it matches none of them, otherwise the empty string.
     */
    private static String validFileType(StartComparisonFile file) throws IOException {
        String allowedTypes = "jpg,jpeg,png,bmp,pdf";
        List<String> allowTypesList = Arrays.asList(allowedTypes.split(","));
        TempFileCache fileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        boolean fileTypeValid =
                StreamHandleUtils.validFileTypeInTypes(fileCache.getInputStream(file.getUrl()), allowTypesList);
        if (!fileTypeValid) {
            return "待提取的文件格式不是系统支持的格式，请确认后再试。";
        }
        return StringUtils.getEmpty();
    }

    /**
     * 调用算法创建文档信息提取任务。
     *
     * @param file           文件信息
     * @param pagesSet       页码
     * @param businessConfig 业务配置
     */
    private static Map<String, Object> getAlgoResult(StartComparisonFile file, Set<String> pagesSet, String businessConfig)
            throws Exception {
        // Posts the temp-cached file to createTask as the multipart field tieFile, together with
        // the pages as a comma list, the business config and the cvp tenant fields. Returns the
        // raw response under "result" and the elapsed milliseconds of the post under "costTime".
        // The input stream closes when the try block ends.
        String url = file.getUrl();
        String fileName = file.getFileName();
        //结果集合
        Map<String, Object> resultMap = new HashMap<>();
        RequestContext requestContext = RequestContext.get();
        String tenantCode = requestContext.getTenantCode();
        String tenantName = requestContext.getTenantInfo().getName();
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        //try   finally 自动关闭资源
        try (InputStream inputStream = tempFileCache.getInputStream(url)) {
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
            // BROWSER_COMPATIBLE mode with the UTF-8 charset sends the file name in UTF-8 in the
            // part header.
            multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            multipartEntityBuilder.addBinaryBody("tieFile", inputStream, ContentType.MULTIPART_FORM_DATA, fileName);
            multipartEntityBuilder.addTextBody("targetPageNums", String.join(",", pagesSet));
            multipartEntityBuilder.addTextBody("businessConfig", businessConfig);
            //增加cvp的参数
            multipartEntityBuilder.addTextBody("sourceType", "cvp");
            multipartEntityBuilder.addTextBody("tenantCode", tenantCode);
            multipartEntityBuilder.addTextBody("tenantName", tenantName);
            HttpEntity httpEntity = multipartEntityBuilder.build();
            logger.info("IE 创建文档信息提取任务");
            long startTime = System.currentTimeMillis();
            String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/tie/createTask", httpEntity);
            //创建任务结束时间
            long endTime = System.currentTimeMillis();
            logger.info(String.format("IE 创建信息提取任务完成,请求返回结果：%s", resultStr));
            resultMap.put("result", resultStr);
            resultMap.put("costTime", endTime - startTime);
            return resultMap;
        }

    }

    /***
     * 初始化自定义参数方法（前端handlerCustom方法执行后调用）
     * @param view 卡片main的视图
     */
    private static void initCustom(IFormView view) {
        // Sends the control its start-up data under "init": the operation type, the attachment
        // upload URL built from the domain context, and the bill ID as a string, or "" when
        // absent. For ie_show_task it also loads the history named by the "id" parameter and
        // includes its document and result. A missing history shows a tip and sets ieBreakOff.
        String domainContextUrl = UrlService.getDomainContextUrl();
        String attUrl = String.format("%s/attachment/upload.do", domainContextUrl);
        FormShowParameter showParameter = view.getFormShowParameter();
        String operate = (String) showParameter.getCustomParam("ie_operate_type");
        Object billId = showParameter.getCustomParam("billid");
        IeInitCustomVO initDataVO;
        if ("ie_test_task".equals(operate)) {
            initDataVO = new IeInitCustomVO(operate, attUrl, billId == null ? "" : billId.toString()
            );
        } else if ("ie_show_task".equals(operate)) {
            logger.info("进入操作：{}", "ie_show_task");
            // The id parameter must be a long, as getHistoryShowParameter stores it.
            long fid = (long) showParameter.getCustomParam("id");
            TieExtractData history = getHistory(fid);
            if (history == null) {
                String message = ResManager.loadKDString("该任务不存在，请确定该提取任务是否已被清理",
                        "IeMouldInfoPlugin_1", APP_PLUGIN);
                logger.info(String.format("视觉识别服务-文档信息提取，%s", message));
                view.showTipNotification(message);
                OcrControlUtils.setCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);
                return;
            }
            initDataVO = new IeInitCustomVO(operate, attUrl, billId == null ? "" : billId.toString(),
                    history.getFileData(), history);
        } else {
            initDataVO = new IeInitCustomVO(operate, attUrl, billId == null ? "" : billId.toString());
        }
        OcrControlUtils.setCustomcontrolData(view, "customtda", "init", initDataVO);
    }

    /**
     * Lists the business object's filter columns as one-entry maps from field key to caption; a
     * null entity type returns null, not an empty list.
     */
    public static List<Map<String, String>> getBusinessFieldsList(MainEntityType businessObjType,
                                                                  String currentPlanFormId) {
        List<Map<String, String>> businessFields = null;
        if (businessObjType != null) {
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> catalogs = helper.getFilterColumns(businessObjType, false);
            businessFields = createBusinessFields(currentPlanFormId, businessObjType.getName(), catalogs);
        }
        return businessFields;
    }

    /**
     * Turns filter columns into one-entry maps from field key to caption, keeping only columns
     * whose fieldType is one of the five listed codes. A field on an entry other than the plan
     * form or the business object itself is prefixed with that entry; for example, entry "e1" and
     * field "qty" become "e1.qty". Other fields keep their bare name. Null input gives an empty
     * list.
     */
    public static List<Map<String, String>> createBusinessFields(String entityNumber, String businessObjName,
                                                                 List<Map<String, Object>> listNodes) {
        if (listNodes == null) {
            return Collections.emptyList();
        }
        List<Map<String, String>> list = new ArrayList<>(listNodes.size());
        for (Map<String, Object> map : listNodes) {
            // fieldType must be present as an Integer, since it is unboxed directly.
            int fieldType = (int) map.get("fieldType");

            if (!(fieldType == -9 || fieldType == 3
                    || fieldType == 4 || fieldType == 91
                    || fieldType == 93)) {
                continue;
            }
            String entryEntity = (String) map.get("entryEntity");
            String fieldName = (String) map.get("fieldName");
            String fieldCaption = (String) map.get("fieldCaption");
            String key = fieldName;
            if (!StringUtils.isEmpty(entryEntity)) {
                if (!(entityNumber.equals(entryEntity) || businessObjName.equals(entryEntity))) {
                    key = entryEntity + "." + fieldName;
                }
            }
            Map<String, String> bussinesMap = new LinkedHashMap<>(2);
            bussinesMap.put(key, fieldCaption);
            list.add(bussinesMap);
        }
        return list;
    }

    /**
     * 根据任务ID查询出信息提取管理的展示页面
     *
     * @param id 任务ID
     */
    public static FormShowParameter getHistoryShowParameter(long id) {
        // Builds the modal parameters for viewing one history: the record ID, ie_operate_type
        // "ie_show_task", and the bill ID, number and name copied from the row; initCustom reads
        // them later. Throws KDBizException when the ID matches no history.
        QFilter qFilter = new QFilter("id", QCP.equals, id);
        DynamicObject historyObj = QueryServiceHelper.queryOne("cvp_ie_history", "id,busbillname,busbillno,billid",
                new QFilter[]{qFilter});
        if (historyObj == null) {
            throw new KDBizException("查询不到记录，请刷新后重试！");
        }
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setCustomParam("id", id);
        //信息提取历史记录-展示
        showParameter.setCustomParam("ie_operate_type", "ie_show_task");
        // billid is stored as a string, the form initCustom turns it into before sending it to the
        // control.
        showParameter.setCustomParam("billid", String.valueOf(historyObj.getLong("billid")));
        showParameter.setCustomParam("ie_bill_number", historyObj.getString("busbillno"));
        showParameter.setCustomParam("ie_bill_name", historyObj.getString("busbillname"));
        return showParameter;
    }

    /**
     * 获取form 参数类
     */
    private static FormShowParameter getFormShowParameter() {

        //自定义提取弹出框
        FormShowParameter showParameter = new FormShowParameter();
        // Opens form cvp_ie_info as a modal dialog sized to 90% of the width and height.
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("90%");
        styleCss.setHeight("90%");
        showParameter.setFormId("cvp_ie_info");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        return showParameter;
    }


}
