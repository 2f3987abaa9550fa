/*
 * Runs the document-difference feature behind the "customtda" custom control: it checks plan
 * records, builds the form parameters that open the viewer, starts comparison tasks on the remote
 * service, tracks them in history rows, and serves results and deletions back to the control.
 * tdaCustomOpreat receives each control event and dispatches on its name. "startComparison" goes
 * through createTask to tdaStartTask, which checks the files and licence, posts both documents,
 * saves a "running" history row and caches a taskId-to-traceId link. "polling" goes through
 * excuteQueryTask, which reads either the remote service (test mode) or the history row.
 * execNotRunningTask later moves rows out of "running" and stores the result images. The "ai-cvp"
 * AppCache is shared state: it maps a taskId to a traceId and a traceId to a preset call count,
 * and the licence settlement code reads both mappings.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.OcrConstantCommon;
import kd.ai.cvp.common.TdaCommon;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.param.OcrParam;
import kd.ai.cvp.entity.tda.CompareData;
import kd.ai.cvp.entity.tda.CompareResult;
import kd.ai.cvp.entity.tda.InitCustomVO;
import kd.ai.cvp.entity.tda.StartComparison;
import kd.ai.cvp.entity.tda.StartComparisonFile;
import kd.ai.cvp.entity.tda.TdaBatchTaskInfoResult;
import kd.ai.cvp.entity.tda.TdaOneHistory;
import kd.ai.cvp.entity.tda.TdaOneTaskInfo;
import kd.ai.cvp.entity.tda.TdaTaskDelVO;
import kd.ai.cvp.entity.tda.algoCompare.AlgoCompareData;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.ai.cvp.entity.tda.algoCompare.DiffDetails;
import kd.ai.cvp.entity.tda.algoCompare.DiffSummary;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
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
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SessionManager;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * 文档比对工具类
 */
public class TdaUtils {




    /**
     * One logger is shared by every static method, including the upload lambdas.
     */
    private static Log LOGGER = LogFactory.getLog(TdaUtils.class);
    /**
     * Equals 60*60*24 = 86400. It is passed as the lifetime argument to
     * TempFileCache.saveAsFullUrl in batchTempUpload, which the comment there calls 24 hours.
     */
    private static final int timeout = 60*60*24;


    /**
     * Throwing here, rather than leaving an empty private constructor, also stops creation through
     * reflection, so only the static methods are ever used.
     */
    private TdaUtils() {
        // 初始化方法，工具类不支持初始化
        throw new KDBizException("init error");
    }

    /**
     * 校验模型数据
     * @param view 单据视图
     * @param model 模型
     * @param args 事件参数
     */
    public static void volidModleData(IFormView view, IDataModel model, BeforeDoOperationEventArgs args) {
        //校验方案编码
        DynamicObject entity = model.getDataEntity();
        // The checks run in a fixed order: number present, number unique, name present, business
        // object present, business object unused, not preset. The first failure shows one tip,
        // cancels the operation and returns, so a user sees at most one message per save attempt.
        String number = entity.getString("number");
        if (StringUtils.isEmpty(number)) {
            view.showTipNotification(ResManager.loadKDString(
                    "方案编码不能为空,请先填写方案编码", "TdaPlanPlugin_0",
                    "ai-cvp-plugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        /*
        校验方案编码是否存在
        如果方案编码重复则不能保存
         */
        Long pkValue = (Long) entity.getPkValue();
        // Only the id is selected. A match is a conflict only when it belongs to a different
        // record, so saving an existing plan again with its own number still passes.
        QFilter filter = new QFilter("number", "=", number);
        QFilter[] filters = {filter};
        DynamicObject dbEntity = QueryServiceHelper.queryOne("cvp_tda_plan", "id", filters);
        if (dbEntity!=null) {

            // Example: the plan being edited has pk 5. A row with the same number and id 5 passes,
            // while id 7 means another plan already owns the number and the save is cancelled.
            if (pkValue.compareTo(Long.valueOf(dbEntity.getLong("id")))!=0) {
                view.showTipNotification(
                        ResManager.loadKDString("方案编码已经存在,请重新输入",
                                "TdaPlanPlugin_1", "ai-cvp-plugin",
                                new Object[0]));
                args.setCancel(true);
                return;
            }

        }

        //检验方案名称
        String name = entity.getString("name");
        if (StringUtils.isEmpty(name)) {
            view.showTipNotification(ResManager.loadKDString(
                    "方案名称不能为空,请先填写方案名称", "TdaPlanPlugin_2",
                    "ai-cvp-plugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        /*
        校验使用的业务对象是否为空
        如果业务对象重复则不能保存
         */
        DynamicObject busibessObject = entity.getDynamicObject("businessobject");
        if (busibessObject == null) {
            view.showTipNotification(ResManager.loadKDString(
                    "使用的业务对象不能为空,请先选择使用的业务对象", "TdaPlanPlugin_3",
                    "ai-cvp-plugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // The business object's primary key is read as a String and used as the filter value.
        // Together with the check below, this allows at most one plan per business object, which
        // matches how createTask and tdaStartTask look a plan up by business object alone.
        String businessName = (String) busibessObject.getPkValue();
        QFilter tdaFilter = new QFilter("businessobject", "=", businessName);
        QFilter[] tdaFilters = {tdaFilter};
        DynamicObject data = QueryServiceHelper.queryOne("cvp_tda_plan", "id", tdaFilters);
        if (data!=null) {
            // This mirrors the number check: a plan found for this business object blocks the save
            // only when its id differs from the record being saved.
            long oldPk = (Long)data.get("id");
            if (oldPk != pkValue.longValue()) {
                view.showTipNotification(
                        ResManager.loadKDString("该业务对象已配置方案,请重新选择",
                                "TdaPlanPlugin_4", "ai-cvp-plugin",
                                new Object[0]));
                args.setCancel(true);
                return;
            }

        }


        //是否预置
        boolean isSys = entity.getBoolean("issys");
        // A record with issys ticked is always rejected here, so a save through this path can
        // never produce preset data.
        if (isSys) {
            view.showTipNotification(ResManager.loadKDString(
                    "界面新增数据不能为预置数据，请取消勾选‘预置’字段！",
                    "TdaPlanPlugin_5", "ai-cvp-plugin",
                    new Object[0]));
            args.setCancel(true);
            return;
        }

    }

    /**
     * 初始化自定义控件
     * @param view 单据视图
     * @throws IOException IO异常
     */
    public static void initCustom(IFormView view) throws IOException {
        // The upload URL is derived from the domain context URL and handed to the control in every
        // branch, so the front end can upload attachments whatever the operate type.
        String domainContextUrl = UrlService.getDomainContextUrl();
        String attUrl = String.format("%s/attachment/upload.do", domainContextUrl);
        FormShowParameter showParameter = view.getFormShowParameter();
        // The operate type chooses the InitCustomVO constructor. "tda_test_task" gets only the
        // URL, "tda_show_task" also gets stored task data, and any other value gets the bill id.
        String opreate = (String)showParameter.getCustomParam("tda_operate_type");
        InitCustomVO initDataVO;
        if ("tda_test_task".equals(opreate)) {
            initDataVO = new InitCustomVO(opreate, attUrl);
        } else if ("tda_show_task".equals(opreate)) {
            //先查询该任务是否还存活，如果不存在不应该进行查看或者其它二次操作
            String billId = (String)showParameter.getCustomParam("billid");
            // The id parameter is unboxed from Long. It is set by getHistoryShowParameter(long) or
            // getTdaPlanHistoryShowParameter, which both also set "tda_show_task".
            long fid = (Long)showParameter.getCustomParam("id");
            TdaOneTaskInfo oneTaskInfo = TdaUtils.getTdaOneTaskInfo(fid);
            // A null result means the history row is gone. The control receives tdaBreakOff
            // instead of init, and the method returns before sending any init data.
            if (oneTaskInfo == null) {
                //历史任务不存在 - 提示无法获取图片信息，终止显示
                String message =  ResManager.loadKDString("该任务不存在，请确定该比对任务是否已被清理","TdaInfoPlugin_1",
                        "ai-cvp-plugin", new Object[0]);
                LOGGER.info(String.format("视觉识别服务-差异分析，%s",message));
                view.showTipNotification(message);
                //触发终止显示
                OcrControlUtils.setCustomcontrolData(view, "customtda", "tdaBreakOff", true);
                return;
            }
            // The billid parameter is cast to String above, which is why the builders that set
            // "tda_show_task" store it through String.valueOf.
            initDataVO = new InitCustomVO(opreate, attUrl, billId,
                    oneTaskInfo.getFileData(), oneTaskInfo.getTdaData());

        } else {
            // Covers "taskhistoryview" and any other type. If billid is absent, String.valueOf
            // turns the null into the text "null".
            Object billId = showParameter.getCustomParam("billid");
            initDataVO = new InitCustomVO(opreate, attUrl, String.valueOf(billId));
        }
        OcrControlUtils.setCustomcontrolData(view, "customtda", "init", initDataVO);
    }

    /**
     * 将文本文件转换为json字符串
     * @param filePath 文件路径
     * @return json字符串
     */
    public static String netTxtFile2Json(String filePath) throws IOException {
        // Reads the whole attachment one char at a time with the platform default charset of
        // InputStreamReader. getCompareData uses it to load the image-list JSON that history rows
        // point to.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(filePath)) {
            Reader reader = new InputStreamReader(in);
            int c;
            StringBuilder s = new StringBuilder();
            while ((c = reader.read()) != -1) {
                s.append((char) c);
            }
            return s.toString();
        }
    }

    /**
     * The test operate type makes createTask skip saving and makes excuteQueryTask query the
     * remote service directly instead of a history row.
     */
    public static FormShowParameter getTestShowParameter(long tdaPlanId) {
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setCustomParam("tda_plan_id", tdaPlanId);
        showParameter.setCustomParam("tda_operate_type", "tda_test_task");
        return showParameter;
    }

    /**
     * Copies the bill context from the current view's parameters so the opened viewer can resolve
     * the same bill. "taskhistoryview" is handled by the else branch of initCustom.
     */
    public static FormShowParameter getHistoryShowParameter(IFormView view,long id) {
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setCustomParam("entryid", id);
        showParameter.setCustomParam("tda_bill_name", params.get("tda_bill_name"));
        showParameter.setCustomParam("tda_bill_number", params.get("tda_bill_number"));
        showParameter.setCustomParam("billid", params.get("billid"));
        showParameter.setCustomParam("businessobject", params.get("businessobject"));
        showParameter.setCustomParam("tda_operate_type", "taskhistoryview");
        return showParameter;
    }

    /**
     * Fails fast with KDBizException when the history row has been removed, so the viewer is never
     * opened for a task that initCustom would not find.
     */
    public static FormShowParameter getHistoryShowParameter(long id) {
        QFilter qFilter = new QFilter("id", "=", id);
        DynamicObject historyObj = QueryServiceHelper.queryOne("cvp_tda_task_history", "id,billname,billno,billid", new QFilter[]{qFilter});
        if (historyObj == null) {
            throw new KDBizException("查询不到记录，请刷新后重试！");
        }
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setCustomParam("id", id);
        showParameter.setCustomParam("tda_operate_type", "tda_show_task");
        // billid is stored as a String because initCustom casts it to String in the
        // "tda_show_task" branch.
        showParameter.setCustomParam("billid", String.valueOf(historyObj.getLong("billid")));
        showParameter.setCustomParam("tda_bill_number", historyObj.getString("billno"));
        showParameter.setCustomParam("tda_bill_name", historyObj.getString("billname"));
        return showParameter;
    }

    /**
     * Every show-parameter builder starts from this base: the cvp_tda_info form opened as a modal
     * at 90% of the width and height.
     */
    public static FormShowParameter getFormShowParameter() {

        FormShowParameter showParameter = new FormShowParameter();
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("90%");
        styleCss.setHeight("90%");
        showParameter.setFormId("cvp_tda_info");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        return showParameter;
    }

    /**
     * tda 创建比对任务
     * @param args 任务参数
     * @param businessConfig 业务配置
     * @param isSave 是否保存方案历史
     * @throws Exception 异常
     */
    public static void tdaStartTask(IFormView view, String args, String businessConfig, boolean isSave) throws Exception {
        //校验逻辑- 要保存的文件是否存在且可识别
        StartComparison startComparison = JSON.parseObject(args, StartComparison.class);
        // All validation (presence, type, licence) runs only when isSave is true. The test path,
        // called with isSave false, goes straight to the request.
        StartComparisonFile baseFile = startComparison.getBaseFile();
        StartComparisonFile compareFile = startComparison.getCompareFile();
        if (isSave) {
            String errorMsg = validFileParam(baseFile, compareFile);
            if (!StringUtils.isEmpty(errorMsg)) {
                LOGGER.error("文件格式错误，请检查后重试！");
                view.showTipNotification(errorMsg);
                //--触发终止显示
                OcrControlUtils.setCustomcontrolData(view, "customtda", "tdaBreakOff", true);
                return;
            }

            try {
                // Holders of the RD licence skip the per-call quota check. Otherwise checkTdaCall
                // must return true. Any KDBizException from either call is shown to the user and
                // ends the flow with tdaBreakOff.
                boolean hasRDLicense = LicenseUtils.checkHasRDLicense();
                if (!hasRDLicense) {

                    boolean status = LicenseUtils.checkTdaCall(baseFile, compareFile);
                    LOGGER.info("\u8bb8\u53ef\u6821\u9a8c\u7ed3\u679c\uff1a" + status + " \uff08\u6ce8\uff1atrue\u4e3a\u8bb8\u53ef\u6821\u9a8c\u901a\u8fc7\u4e14\u6d41\u91cf\u6821\u9a8c\u901a\u8fc7\uff0cfalse\u4e3a\u8bb8\u53ef\u6821\u9a8c\u5f02\u5e38\uff09\u3002");
                    if (!status) {
                        //- 触发终止显示
                        OcrControlUtils.setCustomcontrolData(view,
                                "customtda",
                                "tdaBreakOff",
                                true);
                        return;
                    }
                }


            } catch (kd.bos.exception.KDBizException e) {
                LOGGER.error("\u8bb8\u53ef\u6821\u9a8c\u5f02\u5e38", e);
                view.showTipNotification(e.getMessage());
                //--触发终止显示
                OcrControlUtils.setCustomcontrolData(view, "customtda", "tdaBreakOff", true);
                return;
            }
        }

        // Filled only after the remote task is created. It carries the single entry
        // "startComparison" with the new task id.
        CustomControl customcontrol = view.getControl("customtda");
        Map<String, Object> customParams = new HashMap<>(2);

        //获取文件 inputStream
        String baseFileUrl = baseFile.getUrl();
        String compareFileUrl = compareFile.getUrl();

        // Both attachment streams stay open until the multipart entity has been built and posted,
        // and are closed when this block ends.
        try (
                InputStream baseIn = FileServiceFactory.getAttachmentFileService().getInputStream(baseFileUrl);
                InputStream compareIn = FileServiceFactory.getAttachmentFileService().getInputStream(compareFileUrl);

        ) {
            //构建请求体
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
            multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            multipartEntityBuilder.addBinaryBody("originalFile", baseIn, ContentType.MULTIPART_FORM_DATA, baseFile.getFileName());
            multipartEntityBuilder.addBinaryBody("compareFile", compareIn, ContentType.MULTIPART_FORM_DATA, compareFile.getFileName());

            //添加其它参数
            multipartEntityBuilder.addTextBody("businessConfig", businessConfig);
            multipartEntityBuilder.addTextBody("sourceType", "cvp");
            multipartEntityBuilder.addTextBody("resultTime", "true");
            HttpEntity httpEntity = multipartEntityBuilder.build();
            //发送请求
            LOGGER.info("TDA 创建分析任务");
            // The elapsed milliseconds around the POST are passed to saveApiInfo below as the call
            // duration.
            long startTime = System.currentTimeMillis();
            String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/doc/createTask", httpEntity);
            long endTime = System.currentTimeMillis();
            LOGGER.info(String.format("TDA 创建分析任务完成,请求返回结果：%s", resultStr));
            //解析结果
            AlgoResultData resultData = JSON.parseObject(resultStr,AlgoResultData.class);
            // A null data field is treated as a failed creation. The KDBizException thrown here is
            // caught in tdaCustomOpreat, which shows it and tries to settle the licence call
            // count.
            Object data = resultData.getData();
            //taskId、createTime
            Object taskId = null;
            Object createTime = null;
            if (data != null) {
                // The data object is turned into text and parsed again so that taskId and
                // createTime can be read as generic JSON keys.
                JSONObject createTaskObj = JSON.parseObject(String.valueOf(data));
                taskId = createTaskObj.get("taskId");
                createTime = createTaskObj.get("createTime");
            } else {
                throw new KDBizException("创建文档差异分析任务失败，请联系管理员处理。");
            }
            customParams.put("startComparison", String.valueOf(taskId));

            // Only the business path records anything: an API call record, a history row and the
            // cache link. The test screen leaves no trace in storage.
            if (isSave) {
                FormShowParameter showParameter = view.getFormShowParameter();
                Object billId = showParameter.getCustomParam("billid");
                //根据业务对象查询方案
                String billKey = (String) showParameter.getCustomParam("businessobject");
                String billNumber = (String) showParameter.getCustomParam("tda_bill_number");
                String billName = (String) showParameter.getCustomParam("tda_bill_name");

                QFilter filter = new QFilter("businessobject", "=", billKey);
                // createTask has already checked that this plan exists before calling with isSave
                // true, so the plan is assumed non-null here.
                DynamicObject tdaPlan = BusinessDataServiceHelper.loadSingleFromCache("cvp_tda_plan", new QFilter[]{filter});
                //提交API info
                OcrControlUtils.saveApiInfo("D", resultData.getErrorCode(), tdaPlan.getPkValue(), tdaPlan.getString("name"), endTime-startTime, RequestContext.get(),billKey,taskId);
                String planName = tdaPlan.getString("name");
                DynamicObject busObj = tdaPlan.getDynamicObject("businessobject");
                DynamicObject historyTask = BusinessDataServiceHelper.newDynamicObject("cvp_tda_task_history");
                historyTask.set("billid",billId);
                historyTask.set("billno",billNumber);
                historyTask.set("billname",billName);
                historyTask.set("billcreaterid",RequestContext.get().getCurrUserId());
                historyTask.set("billvalid","1");
                // createTime is cast to Long and read as epoch milliseconds. When the service
                // omits it, the local current time is used instead.
                historyTask.set("billcreatedate",createTime != null ? new Date((Long)createTime):new Date());
                historyTask.set("billoriginaldoc",baseFile.getFileName());
                historyTask.set("billcomparedoc",compareFile.getFileName());
                historyTask.set("billoriginaldocpath",baseFileUrl);
                historyTask.set("billcomparedocpath",compareFileUrl);
                // The "running" status matters later. updateSuc and updateFailed only change rows
                // still in "running", and delTdaHistory refuses to delete a running task.
                historyTask.set("billstatus","running");
                historyTask.set("taskid", taskId);
                historyTask.set("planname", planName);
                historyTask.set("businessobj",busObj);
                SaveServiceHelper.save(new DynamicObject[]{historyTask});
                //缓存taskId与traceId的对应关系
                setTracIdAndTaskId(String.valueOf(taskId), RequestContext.get().getTraceId());
            }
            // Runs last, so if the history save or any earlier step throws, the control never
            // receives the task id to poll.
            customcontrol.setData(customParams);
        }
    }

    /**
     * 校验文件是否存在--文件是否可识别  - 并返回提示
     * @param baseFile 源文件
     * @param compareFile 比对文件
     * @return 提示信息
     */
    private static String validFileParam(StartComparisonFile baseFile, StartComparisonFile compareFile) {
        // Returns the first problem found, in this order: missing file object, empty path,
        // original file missing, compare file missing, unsupported type. An empty result means
        // every check passed.
        if (baseFile == null || compareFile == null) {
            return "源文档或比对文档为空，请上传后再试！";
        }
        //取出路径
        String baseUrl = baseFile.getUrl();
        String compareUrl = compareFile.getUrl();
        //路径如果为空，则提示重新上传
        if (StringUtils.isEmpty(baseUrl) || StringUtils.isEmpty(compareUrl)) {
            return "源文档或比对文档路径为空，请上传后重试！";
        }
        //校验源文件是否存在
        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
        if (!attachmentFileService.exists(baseUrl)) {
            //原文件不存在 - 提示
            return "源文档" + baseFile.getFileName() + "文件不存在";
        }
        //校验比对文档是否存在
        if (!attachmentFileService.exists(compareUrl)) {
            //比较文件不存在- 提示
            return "比对文档" + compareFile.getFileName() + "文件不存在";
        }

        //validate文件格式
        String msg = validFileType(attachmentFileService, baseFile, compareFile);
        // Type checking runs only after both files are known to exist, so the streams opened there
        // refer to real attachments.
        if (!StringUtils.isEmpty(msg)) {
            return msg;
        }
        return "";

    }

    private static String validFileType(FileService attachmentFileService, StartComparisonFile baseFile, StartComparisonFile compareFile) {
        try {
            // The allowed extensions are parsed from this comma list. Example:
            // "jpg,jpeg,png,bmp,pdf,doc,docx" splits into seven entries, and each file's stream is
            // checked against all of them.
            String allowedTypes = "jpg,jpeg,png,bmp,pdf,doc,docx";
            // 将字符串解析为扩展名数组
            List<String> allowTypesList = Arrays.asList(allowedTypes.split(","));
            boolean fileTypeValid = StreamHandleUtils.validFileTypeInTypes(attachmentFileService.getInputStream(baseFile.getUrl()), allowTypesList);
            if (!fileTypeValid) {
                return "源文档" + baseFile.getFileName() + "文件格式不是系统支持的格式，请确认后再试。";
            }
            boolean compareValid = StreamHandleUtils.validFileTypeInTypes(attachmentFileService.getInputStream(compareFile.getUrl()), allowTypesList);
            if (!compareValid) {
                return "比较文档" + compareFile.getFileName() + "文件格式不是系统支持的格式，请确认后再试。";
            }
        } catch (IOException e) {
            LOGGER.error("文件格式校验失败，请稍后再试。", e);
            return  "文件格式校验失败，请稍后再试。";
        }
        return kd.bos.util.StringUtils.getEmpty();
    }


    /**
     * Returns "" when the file is within maxSize. type 1 labels the message as the original
     * document, and any other value labels it as the compare document.
     */
    private static String checkFileSize(String url,int type, long maxSize) throws IOException {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        try (InputStream inputStream = fileService.getInputStream(url);
        ) {
            if (OcrControlUtils.isGreatThenMax(inputStream, maxSize)) {
                return (type==1?"原文档":"比对文档")
                        .concat( "超过可支持的最大文件大小，请重新上传。");
            }
        }
        return "";
    }

    /**
     * 放入缓存中 key为taskId
     * value为traceId
     * @param taskId 任务id
     * @param traceId traceId
     */
    private static void setTracIdAndTaskId( String taskId, String traceId) {
        // The cache link is written only when the product version is not "1.0" and the PROCVPRN
        // group licence is held. The same gate guards refreshCache, execNotRunningTask and the
        // error path in tdaCustomOpreat.
        Boolean cvprn_License = LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
        String productVersion = LicenseServiceHelper.getProductVersion();
        if(!"1.0".equalsIgnoreCase(productVersion)){
            if (cvprn_License) {//购买RN才走自己的逻辑
                IAppCache appCache = AppCache.get("ai-cvp");
                appCache.put(taskId, traceId);
            }
        }
    }

    /**
     * 刷新缓存
     * @param taskId 任务id
     */
    public static void refreshCache(String taskId) {
        // Under the same version and licence gate, passes the tenant code, tenant name and product
        // ID to LicenseUtils, which refreshes the cached preset count for this task.
        Boolean cvprn_License = LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
        String productVersion = LicenseServiceHelper.getProductVersion();
        if (!"1.0".equalsIgnoreCase(productVersion) && cvprn_License) {
            RequestContext rc = RequestContext.get();
            String tenantCode = rc.getTenantCode();
            String tenantName = rc.getTenantInfo().getName();
            Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
            String productID = productInfo.get("productID");
            LOGGER.info("刷新缓存时间。。。");
            LicenseUtils.refreshPresetNumInCache(tenantCode, tenantName, productID, taskId);
        }
    }

    /**
     * Handles a task the remote service reports as finished. "success" stores results and images,
     * "error" stores the failure, and any other status leaves the row untouched but is still
     * settled below as not successful.
     */
    public static void execNotRunningTask (TdaBatchTaskInfoResult.BatchTaskInfoVO taskInfoVO) {
        DBRoute dbRoute = DBRoute.of("aidb");
        //更新任务状态
        boolean isSuc = false;
        if ("success".equals(taskInfoVO.getStatus())) {
            isSuc = true;
            TdaUtils.updateSuc(taskInfoVO,dbRoute);
        } else if ("error".equals(taskInfoVO.getStatus())) {
            TdaUtils.updateFailed(taskInfoVO,dbRoute);
        }
        Boolean cvprn_License = LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
        String productVersion = LicenseServiceHelper.getProductVersion();
        if (!"1.0".equalsIgnoreCase(productVersion) && cvprn_License) {
            // Settles the preset call count for the task with the success flag. If the cache has
            // no count for the task's trace, getAppCachePresetUseNum throws KDBizException.
            LicenseUtils.ensureCallNumToAlgo(isSuc, null, taskInfoVO.getTaskId(), getAppCachePresetUseNum(taskInfoVO.getTaskId()), SourceTypeEnum.FILEDIFFERENCE);
        }
    }

    /**
     * 获取缓存中的预调用总量
     * @return 预调用总量
     */
    private static int getAppCachePresetUseNum(String taskId) {
        // Two lookups: taskId to traceId (written by setTracIdAndTaskId), then traceId to the
        // count string. Example: "t1" maps to "tr9", and "tr9" maps to "3", so the result is 3. An
        // empty or absent count throws, and non-numeric text fails in Integer.parseInt.
        IAppCache appCache = AppCache.get("ai-cvp");
        String traceId = appCache.get(taskId, String.class);
        String callNumStr = appCache.get(traceId, String.class);
        LOGGER.info(String.format("appCache:%s,traceId:%s,callNumStr:%s", appCache, traceId, callNumStr));
        if (!StringUtils.isEmpty(callNumStr)) {
            return Integer.parseInt(callNumStr);
        } else {
            LOGGER.error(String.format("查询预调用量异常，traceid：%s",traceId));
            throw new KDBizException("查询预调用数据异常");
        }
    }

    /**
     * A single lookup for callers that already hold the trace id. The error path of
     * tdaCustomOpreat uses it with the current request's trace id.
     */
    private static int getAppCachePresetUseNumByTraceId(String traceId){
        IAppCache appCache = AppCache.get("ai-cvp");
        String callNumStr = appCache.get(traceId, String.class);
        LOGGER.info(String.format("appCache:%s,traceId:%s,callNumStr:%s", appCache, traceId, callNumStr));
        if (!StringUtils.isEmpty(callNumStr)) {
            return Integer.parseInt(callNumStr);
        } else {
            LOGGER.error(String.format("查询预调用量异常，traceid：%s",traceId));
            throw new KDBizException("查询预调用数据异常");
        }
    }

    /**
     * 更新失败
     * @param taskInfo
     */
    private static void updateFailed(TdaBatchTaskInfoResult.BatchTaskInfoVO taskInfo, DBRoute dbRoute) {
        // The condition fbillstatus = 'running' means only the first report for a task changes the
        // row. The whole task info is stored as JSON, and getCompareData parses it back as
        // CompareData when the status is "error".
        String sql = "update t_cvp_tda_comparison_task set fbillstatus=?,fbillenddate=?,fbilltdaresult=? where ftaskid=? and fbillstatus=?";
        Object[] parmas = new Object[]{
                taskInfo.getStatus(),
                taskInfo.getEndDate(),
                SerializationUtils.toJsonString(taskInfo),
                taskInfo.getTaskId(),
                "running",
        };
        DB.update(dbRoute, sql, parmas);
    }

    /**
     * 更新成功
     * @param taskInfo
     */
    private static void updateSuc(TdaBatchTaskInfoResult.BatchTaskInfoVO taskInfo, DBRoute dbRoute) {
        // Images are uploaded and their rows saved before the SQL update. If batchUpload throws,
        // the history row stays "running". Later readers rebuild the image lists from
        // cvp_tda_task_image when no image-list file paths are stored.
        batchUpload(taskInfo.getTaskId(), "originalFile",taskInfo.getBaseImageList());
        batchUpload(taskInfo.getTaskId(), "compareFile",taskInfo.getCompareImageList());
        DiffSummary diffSummary = JSON.parseObject(taskInfo.getSummary(), DiffSummary.class);
        List<DiffDetails> diffDetails = JSON.parseArray(taskInfo.getDetails(), DiffDetails.class);
        AlgoCompareData compareData = new AlgoCompareData(diffSummary, diffDetails,
                taskInfo.getBaseImageList(), taskInfo.getCompareImageList());
        // fdifnumber takes the summary's diffSum. It is read back as billdifnumber by
        // getTdaHistoriesByBillId. Like the failed case, it only updates rows still "running".
        String sql = "update t_cvp_tda_comparison_task set fbillstatus=?,fbillenddate=?,fdifnumber=?,fbilltdaresult=? where ftaskid=? and fbillstatus=?";
        Object[] parmas = new Object[]{
                taskInfo.getStatus(),
                taskInfo.getEndDate(),
                diffSummary.getDiffSum(),
                SerializationUtils.toJsonString(compareData),
                taskInfo.getTaskId(),
                "running",
        };
        DB.update(dbRoute, sql, parmas);
    }

    /**
     * 将taskid 返回给web，让web去轮询比对数据
     * @param view View
     * @param args JSON参数
     * @throws Exception 异常
     */
    public static void excuteQueryTask(IFormView view, String args) throws Exception {
        //根据不同的业务类型类生成临时URL
        String opreateType = (String)view.getFormShowParameter().getCustomParam("tda_operate_type");
        // args is JSON whose "taskId" field is cast to String. Each poll re-reads either the
        // remote service (test mode) or the history row, so the control always receives the latest
        // status.
        JSONObject objMap = JSON.parseObject(args);
        String taskId = (String)objMap.get("taskId");
        LOGGER.info(String.format("TDA 查询差异分析任务，任务ID：%s , 业务操作类型：%s ，traceId：%s", taskId, opreateType, RequestContext.get().getTraceId()));
        CompareData compareData;
        if ("tda_test_task".equals(opreateType)) {
            //图片生成临时URL
            compareData = tdaTestDataTempSave(taskId);
        } else {
            QFilter historyFilter = new QFilter("taskid", "=", taskId);
            DynamicObject taskInfo = getTaskInfoByFilters(new QFilter[]{historyFilter});
            if (taskInfo!=null) {
                compareData = getCompareData(taskInfo);
            } else {
                // When no history row matches the task id, an "error" CompareData carrying the
                // current trace id is sent so the control can stop polling.
                compareData = new CompareData(RequestContext.get().getTraceId(), taskId, "error");
            }
        }
        OcrControlUtils.setCustomcontrolData(view, "customtda", "polling", compareData);
    }

    /**
     * File contents are excluded from the remote query. An errorCode of 0 returns the service's
     * CompareData. On "success", the image lists are rewritten in place with temporary URLs before
     * being returned.
     */
    private static CompareData tdaTestDataTempSave(String taskTd) throws Exception {
        //根据taskId 去云查询任务数据
        List<OcrParam> params = new ArrayList<>(2);
        params.add(new OcrParam("taskId", taskTd));
        params.add(new OcrParam("resultIncludeFileContent", false));
        String resultQuery = OcrHttpClientUtils.kdCloudHttpClientGet("/vrsp/doc/queryCompareDataByTaskId", params);
        CompareResult compareResult = JSON.parseObject(resultQuery, CompareResult.class);
        if (0 == compareResult.getErrorCode()) {
            CompareData compareData = compareResult.getData();
            if ("success".equals(compareData.getStatus())) {
                //拿到原图和比较图
                AlgoCompareData algoCompareData = compareData.getCompareData();
                batchTempUpload(taskTd, "originalFile",algoCompareData.getBaseImageList());
                batchTempUpload(taskTd, "compareFile",algoCompareData.getCompareImageList());
            }
            return compareData;
        }
        // Any non-zero errorCode is turned into an "error" CompareData carrying the current trace
        // id.
        return new CompareData(RequestContext.get().getTraceId(), taskTd, "error");
    }

    public static DynamicObject getTaskInfoByFilters(QFilter[] historyFilters) {
        // These are the nine fields that getCompareData and getTdaStartComparison read. Adding a
        // read there needs a matching field here.
        String selectFiled = String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s",
                "billoriginalimagespath",
                "billcompareimagespath",
                "billtdaresult",
                "billcomparedocpath",
                "billoriginaldocpath",
                "billstatus",
                "taskid",
                "billoriginaldoc",
                "billcomparedoc");
        DynamicObject historyTask = QueryServiceHelper.queryOne("cvp_tda_task_history", selectFiled,
                historyFilters);
        return  historyTask;
    }

    /**
     * The result depends on the stored status. "success" parses the stored result and attaches
     * image lists. "error" replaces the object with the stored CompareData. Any other status, such
     * as "running", returns only the trace id, task id and status.
     */
    private static CompareData getCompareData(DynamicObject historyTask) throws IOException {
        String orImagePath = historyTask.getString("billoriginalimagespath");
        String cmImagePath = historyTask.getString("billcompareimagespath");
        String historyResult = historyTask.getString("billtdaresult");
        String historyStatus = historyTask.getString("billstatus");
        String historyTaskId = historyTask.getString("taskid");
        CompareData compareData = new CompareData(RequestContext.get().getTraceId(),historyTaskId, historyStatus);
        //如果成功
        if ("success".equals(historyStatus)) {
            AlgoCompareData algoCompareData = JSON.parseObject(historyResult, AlgoCompareData.class);
            // Both image-list file paths are needed to read the lists from attachment JSON files.
            // Otherwise the lists are rebuilt from the cvp_tda_task_image rows that batchUpload
            // saved.
            if (StringUtils.isNotBlank(orImagePath) && StringUtils.isNotBlank(cmImagePath)) {
                String orJson = TdaUtils.netTxtFile2Json(orImagePath);
                String cmJson = TdaUtils.netTxtFile2Json(cmImagePath);
                List<ConversionAlgoInfo> orImages = JSON.parseArray(orJson, ConversionAlgoInfo.class);
                List<ConversionAlgoInfo> cmImages = JSON.parseArray(cmJson, ConversionAlgoInfo.class);
                algoCompareData.setBaseImageList(orImages);
                algoCompareData.setCompareImageList(cmImages);
            }else{
                getAlgoComareDataImageURL(historyTaskId, algoCompareData);
            }
            compareData.setCompareData(algoCompareData);
        }
        if ("error".equals(historyStatus)) {
            // When the stored text parses to null, a progress message is set instead, so the
            // control still gets an "error" result it can show.
            CompareData compareDataAlgo = JSON.parseObject(historyResult, CompareData.class);
            if (compareDataAlgo!=null) {
                compareData = compareDataAlgo;
                //用当前traceId覆盖历史数据中的traceId
                compareData.setTraceId(RequestContext.get().getTraceId());
            } else {
                compareData.setProgress("差异分析服务异常，请联管理员");
            }
        }
        return compareData;
    }

    /**
     * 生成图片URL 和宽高信息
     * @param historyTaskId taskid
     * @param algoCompareData 源文档
     */
    private static void getAlgoComareDataImageURL(String historyTaskId, AlgoCompareData algoCompareData) {
        // Both queries sort by pagenum ascending so original and compare pages line up by index.
        // Stored image paths are expanded to full URLs through UrlService.getImageFullUrl.
        String selectFile = "imageid,imagepath,imagewidth,imageheight,pagenum";
        String oderBys = "pagenum asc";
        QFilter oriFilter = new QFilter("taskid", "=",historyTaskId).and("sourcefiletype", "=","originalFile");
        QFilter comFilter = new QFilter("taskid", "=",historyTaskId).and("sourcefiletype", "=","compareFile");
        DynamicObjectCollection oris = QueryServiceHelper.query("cvp_tda_task_image", selectFile, new QFilter[]{oriFilter},oderBys);
        DynamicObjectCollection coms = QueryServiceHelper.query("cvp_tda_task_image", selectFile, new QFilter[]{comFilter},oderBys);
        List<ConversionAlgoInfo> oriConversion = oris.stream().map(o->new ConversionAlgoInfo(o.getLong("imageid"),UrlService.getImageFullUrl(o.getString("imagepath")),o.getInt("imagewidth"),o.getInt("imageheight"),o.getInt("pagenum"))).collect(Collectors.toList());
        List<ConversionAlgoInfo> comConversion = coms.stream().map(o->new ConversionAlgoInfo(o.getLong("imageid"),UrlService.getImageFullUrl(o.getString("imagepath")),o.getInt("imagewidth"),o.getInt("imageheight"),o.getInt("pagenum"))).collect(Collectors.toList());
        algoCompareData.setBaseImageList(oriConversion);
        algoCompareData.setCompareImageList(comConversion);
    }

    /**
     * Rebuilds the request from the stored names and paths so the viewer can show which two
     * documents were compared.
     */
    private static StartComparison getTdaStartComparison(DynamicObject historyTask) {
        String orName = historyTask.getString("billoriginaldoc");
        String orPath = historyTask.getString("billoriginaldocpath");
        String cmName = historyTask.getString("billcomparedoc");
        String cmPath = historyTask.getString("billcomparedocpath");
        StartComparison startComparison = new StartComparison(new StartComparisonFile(orPath, orName),
                new StartComparisonFile(cmPath, cmName));
        return startComparison;
    }

    /**
     * Tda 自定义控件业务操作
     * @param view View
     * @param eventName 事件名
     * @param args JSON参数
     */
    public static void tdaCustomOpreat(IFormView view, String eventName, String args) {
        LOGGER.info(String.format("TDA 自定义控件操作 - 当前操作类型 ：%s ，参数：%s", eventName, args));
        // When checkWebStatus returns true, the event is fully handled there and nothing below
        // runs.
        if (OcrControlUtils.checkWebStatus(view, eventName, args)) return;
        // Dispatch is by exact event name, and an unknown name falls through doing nothing. Every
        // branch returns after replying through the control.
        try {
            if ("startComparison".equals(eventName)) {
                //创建比对任务
                createTask(view, args);
                return;
            }

            if ("polling".equals(eventName)) {
                excuteQueryTask(view, args);
                return;
            }

            if ("init".equals(eventName)) {
                initCustom(view);
                return;
            }

            if ("getAttachmentList".equals(eventName)) {
                CommonUtil.createAttachmentList(view, args, "customtda", "getAttachmentList",
                        TdaCommon.Tda.TDA_FILTER_TYPES);
                return;
            }

            if ("getHistoricalDataList".equals(eventName)) {
                // args is the bill id as decimal text. A parse failure lands in the catch below
                // like any other error.
                long billid = Long.parseLong(args);
                List<TdaOneHistory> tdahistorys = TdaUtils.getTdaHistoriesByBillId(billid);
                OcrControlUtils.setCustomcontrolData(view, "customtda", "getHistoricalDataList", tdahistorys);
                return;
            }

            if ("getHistoricalDetailById".equals(eventName)) {
                // args is the history row id. A missing row gets the same break-off response as
                // initCustom.
                long fid = Long.parseLong(args);
                //1.查询业务侧信息，存在则返回，否则返回null
                TdaOneTaskInfo oneTaskInfo = TdaUtils.getTdaOneTaskInfo(fid);

                if (oneTaskInfo != null) {
                    OcrControlUtils.setCustomcontrolData(view, "customtda", "getHistoricalDetailById", oneTaskInfo);
                    return;
                }
                //任务不存在
                String message =  ResManager.loadKDString("该任务不存在，请确定该比对任务是否已被清理","TdaInfoPlugin_1",
                        "ai-cvp-plugin", new Object[0]);
                LOGGER.info(String.format("视觉识别服务-差异分析，%s",message));
                view.showTipNotification(message);
                //--触发终止显示
                OcrControlUtils.setCustomcontrolData(view, "customtda", "tdaBreakOff", true);
                return;
            }


            if ("deleteHistoricalDetailById".equals(eventName)) { //删除历史数据
               delTdaHistory(view, args);
                return;
            }
        } catch (Exception ex) {
            // Any failure is shown and logged first. Then, under the version and licence gate, the
            // preset count for the current trace is settled as a failure.
            view.showErrMessage(ex.getMessage(),
                    ResManager.loadKDString("文档差异分析异常:", "TdaInfoPlugin_0",
                            "ai-cvp-plugin", new Object[0]));
            LOGGER.error(" 自定义差异分析 控件 操作码: " + eventName
                            + "文档差异分析异常: " + ex.getMessage() + "agrs参数: " + args,
                    ex);
            String traceId = RequestContext.get().getTraceId();
            // Stays -1 in the log if the cache lookup throws before a count is assigned.
            int callNum = -1;
            // The inner catch keeps a settlement failure from hiding the original error, so
            // tdaBreakOff below is still sent.
            try {
            Boolean cvprn_License = LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
            String productVersion = LicenseServiceHelper.getProductVersion();
            if(!"1.0".equalsIgnoreCase(productVersion)){
                if(cvprn_License){//购买RN才走自己的逻辑
                    callNum = getAppCachePresetUseNumByTraceId(traceId);
                    LicenseUtils.ensureCallNumToAlgo(false, traceId,callNum, SourceTypeEnum.FILEDIFFERENCE);
                }
            }
            } catch (Exception e) {
                //异常核销失败的情况不能影响后续的其他异常信息提示告警
                LOGGER.error(String.format("异常核销失败，traceId:%s,callNum:%d,sourceType:%s", traceId,callNum,SourceTypeEnum.FILEDIFFERENCE), e);
            }
            OcrControlUtils.setCustomcontrolData(view, "customtda", "tdaBreakOff", true);
        }

    }

    private static void delTdaHistory(IFormView view, String args) {
        // args is the history row id. Running tasks are refused, and missing rows return an error
        // result rather than throwing.
        long fid = Long.parseLong(args);
        QFilter q = new QFilter("id", "=", fid);
        String selectField="taskid,billstatus,billoriginaldocpath,billoriginalimagespath,billcomparedocpath,billcompareimagespath";
        DynamicObject histotryObj = QueryServiceHelper.queryOne("cvp_tda_task_history", selectField, new QFilter[]{q});
        TdaTaskDelVO result;
        //如果任务存在，则执行删除
        if (null!=histotryObj) {
            String status = histotryObj.getString("billstatus");
            if ("running".equals(status)) {
                String message =  ResManager.loadKDString("文档比对任务进行中，不可删除。","TdaInfoPlugin_2",
                        "ai-cvp-plugin", new Object[0]);
                result = new TdaTaskDelVO(false, OcrConstantCommon.ResCode.TDA_TASK_DEL_ERROR, message,RequestContext.get().getTraceId());
            } else {
                // The row is deleted first by fentryid with direct SQL. Its file paths were
                // already read into histotryObj, so file cleanup can continue after the row is
                // gone.
                int i = DB.update(DBRoute.of("aidb"), "delete from t_cvp_tda_comparison_task where fentryid = ?", new Object[]{fid});
                String historyTaskId = histotryObj.getString("taskid");
                String bodp = histotryObj.getString("billoriginaldocpath");
                String boip = histotryObj.getString("billoriginalimagespath");
                String bcdp = histotryObj.getString("billcomparedocpath");
                String bcip = histotryObj.getString("billcompareimagespath");

                LOGGER.info(String.format("TDA 差异分析，清理附件 任务ID:%s ,原文档:%s ,比较文档:%s ,原文档转图片Base64(旧):%s,比较文档转图片Base64(旧):%s ",
                                historyTaskId,bodp,bcdp,boip,bcip));
                //删除所有文档，转换图片
                FileService afs = FileServiceFactory.getAttachmentFileService();
                // The original document and original image-list paths are deleted without a blank
                // check. The compare paths are deleted only when present.
                afs.delete(bodp);
                afs.delete(boip);
                if (StringUtils.isNotBlank(bcdp)) {
                    afs.delete(bcdp);
                }
                if (StringUtils.isNotBlank(bcip)) {
                    afs.delete(bcip);
                }
                String selectFile = "imageid,imagepath";
                QFilter oriFilter = new QFilter("taskid", "=",historyTaskId);
                // Each stored image file is removed from the image service before its
                // cvp_tda_task_image rows are deleted by task id.
                DynamicObjectCollection images = QueryServiceHelper.query("cvp_tda_task_image", selectFile, new QFilter[]{oriFilter});
                FileService ifs = FileServiceFactory.getImageFileService();
                int totalSize = 0;
                LOGGER.info(String.format("TDA 差异分析，开始清理转换图片 taskID:%s ", historyTaskId));
                if (images!=null) {
                    totalSize = images.size();
                    images.forEach(f->{
                        String imagepath = f.getString("imagepath");
                        ifs.delete(imagepath);
                    });
                    DeleteServiceHelper.delete("cvp_tda_task_image", new QFilter[]{oriFilter});
                }
                LOGGER.info(String.format("TDA 差异分析，完成清理转换图片 taskID:%s ,totalSize:%s",historyTaskId,totalSize));
                String message =  ResManager.loadKDString("任务删除成功。","TdaInfoPlugin_3",
                        "ai-cvp-plugin", new Object[0]);
                // Success is reported only if the SQL delete touched at least one row. File
                // cleanup runs either way.
                result = new TdaTaskDelVO(i>0, OcrConstantCommon.ResCode.OK, message, RequestContext.get().getTraceId());
            }
        } else {
            String message =  ResManager.loadKDString("该任务不存在，请确定该比对任务是否已被清理","TdaInfoPlugin_1",
                    "ai-cvp-plugin", new Object[0]);
            result = new TdaTaskDelVO(false, OcrConstantCommon.ResCode.TDA_TASK_DEL_ERROR, message,RequestContext.get().getTraceId());
        }
        OcrControlUtils.setCustomcontrolData(view, "customtda", "deleteHistoricalDetailById", result);
    }

    private static void createTask(IFormView view, String args) throws Exception {
        // Every task is created with businessConfig "A". Only the operate type decides whether
        // history is saved.
        String businessConfig = "A";
        //判断是调试界面还是业务操作界面
        FormShowParameter showParameter = view.getFormShowParameter();
        String btnType = (String)showParameter.getCustomParam("tda_operate_type");
        if ("tda_test_task".equals(btnType)) {
            // 调试界面，不允许保存
            tdaStartTask(view, args, businessConfig, false);
        } else {
            //根据业务对象查询方案
            String billKey = (String) showParameter.getCustomParam("businessobject");
            QFilter filter = new QFilter("businessobject", "=", billKey);
            DynamicObject tdaPlan = BusinessDataServiceHelper.loadSingleFromCache("cvp_tda_plan", new QFilter[]{filter});
            // A missing plan stops the business path before any remote call, so tdaStartTask can
            // assume the plan exists.
            if (tdaPlan==null) {
                view.showTipNotification("差异分析方案已被删除，请配置好差异分析方案后再试！");
                // --触发终止显示
                OcrControlUtils.setCustomcontrolData(view, "customtda", "tdaBreakOff", true);
                return;
            }
            tdaStartTask(view, args, businessConfig, true);
        }
    }

    public static List<TdaOneHistory> getTdaHistoriesByBillId(long billid) {
        // Each row becomes a TdaOneHistory. Dates become epoch milliseconds, or 0 when null. The
        // diff count becomes text, and the creator id is resolved to a name with one user load per
        // row.
        String selectField="id,billoriginaldoc,billcomparedoc,billcreatedate,billenddate,billstatus,billdifnumber,billcreaterid";
        QFilter filter = new QFilter("billid", "=",billid);
        DynamicObjectCollection tasks = QueryServiceHelper.query("cvp_tda_task_history", selectField, new QFilter[]{filter});
        return  tasks.stream().map(t->new TdaOneHistory(String.valueOf(t.getLong("id")),
                t.getString("billoriginaldoc"),
                t.getString("billcomparedoc"),
                t.getDate("billcreatedate")!=null?t.getDate("billcreatedate").getTime():0L,
                t.getDate("billenddate")!=null?t.getDate("billenddate").getTime():0L,
                t.getString("billstatus"),
                String.valueOf(t.getLong("billdifnumber")),
                getUserName(t.getLong("billcreaterid")))).collect(Collectors.toList());
    }

    /**
     * Returns the user's name, or "" when the bos_user record cannot be loaded, so a deleted
     * creator does not break the history list.
     */
    public static String getUserName(long fid) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(fid,"bos_user");
        if (user!=null) {
            return user.getString("name");
        } else {
            LOGGER.info("TDA 差异分析比对任务查询用户不存在 FID ：%s" ,fid);
            // 用户不存在时返回空字符串
            return "";
        }
    }

    /**
     * Returns null when no history row has this id. Callers treat null as a cleared task and send
     * tdaBreakOff.
     */
    public static TdaOneTaskInfo getTdaOneTaskInfo(long fid) throws IOException {
        QFilter historyFilter = new QFilter("id", "=", fid);
        DynamicObject taskInfo = getTaskInfoByFilters(new QFilter[]{historyFilter});
        if (taskInfo!=null) {
            //两个文档地址转成实体类
            StartComparison startComparison = getTdaStartComparison(taskInfo);
            CompareData compareData = getCompareData(taskInfo);
            return new TdaOneTaskInfo("taskhistoryview", startComparison,compareData);
        }
        return null;
    }

    /**
     * Uses the currently selected row of the cvp_tda_comparison_task entry. The pk is set both as
     * "entryid" text and as "id", which initCustom unboxes to long. "businessobject" comes from
     * the entry's entity type extend name.
     */
    public static FormShowParameter getTdaPlanHistoryShowParameter(IDataModel model) {
        FormShowParameter showParameter = getFormShowParameter();
        DynamicObjectCollection taskHistory = model.getEntryEntity("cvp_tda_comparison_task");
        DynamicObject comparisonTask = taskHistory.get(model.getEntryCurrentRowIndex("cvp_tda_comparison_task"));
        showParameter.setCustomParam("entryid", String.valueOf(comparisonTask.getPkValue()));
        showParameter.setCustomParam("id", comparisonTask.getPkValue());
        showParameter.setCustomParam("billid", String.valueOf(comparisonTask.getLong("billid")));
        showParameter.setCustomParam("tda_bill_number", comparisonTask.getString("billno"));
        showParameter.setCustomParam("tda_bill_name", comparisonTask.getString("billname"));
        showParameter.setCustomParam("businessobject", comparisonTask.getDataEntityType().getExtendName());
        showParameter.setCustomParam("tda_operate_type", "tda_show_task");
        return showParameter;
    }

    //批量上传全局的Image
    protected static void batchUpload(String currenTaskId, String sourceFileType, List<ConversionAlgoInfo> imageList) {
        // Each image is downloaded and uploaded inside the mapping, and all rows are saved
        // together at the end. A failure on any image throws KDBizException before any row from
        // this list is saved. A null list saves nothing.
        LOGGER.info(String.format("TDA 开始执行图片转存，任务ID：%s ,文件数：%s ,文件业务类型：%s " ,currenTaskId,imageList != null ? imageList.size() : 0,sourceFileType));
        int totalSize = 0;
        if(imageList != null) {
            totalSize = imageList.size();
            DynamicObject[] images = imageList.stream().map(file -> {
                try {
                    Long imageId = file.getImageId();
                    String imagePath = uploadPngImageFile(imageId);
                    //保存至数据表
                    DynamicObject image = BusinessDataServiceHelper.newDynamicObject("cvp_tda_task_image");
                    image.set("taskid",currenTaskId);
                    image.set("imagepath",imagePath);
                    image.set("imagewidth",file.getImageWidth());
                    image.set("imageheight",file.getImageHeight());
                    image.set("pagenum",file.getPageNum());
                    image.set("imageid",file.getImageId());
                    image.set("sourcefiletype",sourceFileType);
                    return image;
                } catch (Exception e) {
                    String message = ResManager.loadKDString(
                            String.format("TDA 差异分析保存图片到图片服务失败，错误信息：%s", e.getMessage()),
                            "TdaUitls_1", "ai-cvp-common", new Object[0]);
                    LOGGER.error(message,  e);
                    throw new KDBizException(message);
                }

            }).toArray(DynamicObject[]::new);
            SaveServiceHelper.save(images);
            LOGGER.info(String.format("TDA 完成执行图片转存，任务ID：%s , 文件业务类型：%s ,总数: %s" ,currenTaskId,sourceFileType,totalSize));
        }
    }


    /**
     * 临时文件预览，图片存入临时文件缓存
     */
    protected static void batchTempUpload(String currenTaskId, String sourceFileType,List<ConversionAlgoInfo> imageList){
        // Unlike batchUpload, nothing is written to the database. Each image goes into the
        // temporary file cache, and its URL is written back into the imagePath of the same object,
        // which the caller returns to the control.
        LOGGER.info(String.format("TDA 开始执行图片转存-临时，任务ID：%s , 文件业务类型：%s ,总数" ,currenTaskId,sourceFileType));
        int totalSize = 0;
        if(null!=imageList){
            totalSize = imageList.size();
            imageList.forEach(file -> {
                try {
                    Long imageId = file.getImageId();
                    List<OcrParam> params = new ArrayList<>(2);
                    params.add(new OcrParam("fileId", imageId));
                    byte[] bytes = OcrHttpClientUtils.httpGetResponseFileBytes("/vrsp/file/download", params);
                    String fullFileName = String.format("%s.%s", imageId, "png");

                    TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
                    // The file name is "<imageId>.png" and the lifetime is the timeout field.
                    String fullUrl = tfc.saveAsFullUrl(fullFileName, bytes, timeout);//24小时有效期

                    // If the cache URL has no kd_cs_ticket, the current global session's CSRF
                    // token is appended under that name with '&', joining an existing query
                    // string.
                    if(StringUtils.isNotBlank(fullUrl) && !fullUrl.contains("kd_cs_ticket")){
                        String sessionId = RequestContext.get().getGlobalSessionId();
                        String csrfTokenValue = SessionManager.getCSRFTokenValue(sessionId);
                        StringBuilder builder = new StringBuilder(fullUrl);
                        builder.append('&').append("kd_cs_ticket=").append(csrfTokenValue);
                        fullUrl = builder.toString();
                    }
                    file.setImagePath(fullUrl);
                } catch (Exception e) {
                    String message = ResManager.loadKDString(
                            String.format("TDA 差异分析保存临时图片到图片服务失败，错误信息：%s", e.getMessage()),
                            "TdaUitls_1", "ai-cvp-common", new Object[0]);
                    LOGGER.error(message,  e);
                    throw new KDBizException(message);
                }
            });
        }
        LOGGER.info(String.format("TDA 完成执行图片转存-临时，任务ID：%s , 文件业务类型：%s ,总数：%s" ,currenTaskId,sourceFileType,totalSize));
    }
    /**
     * 上传文件 - 根据fileId 去远程下载文件，并上传到图片服务
     *
     * @param imageId 图片fileId
     * @return 上传成功的对应文件路径
     * @throws Exception 异常
     */
    protected static String uploadPngImageFile(Long imageId) throws Exception {
        // Builds the storage path from tenant, account, the cvp_tda_task_image entity and
        // "<imageId>.png", downloads the bytes from the remote service, and returns the path the
        // image service reports. batchUpload stores that path as imagepath.
        RequestContext rc = RequestContext.get();
        String tenantId = rc.getTenantId();
        String accountId = rc.getAccountId();
        String fullFileName = String.format("%s.%s", imageId, "png");
        String path = FileNameUtils.getBillImageFileName(tenantId, accountId,
                "cvp_tda_task_image", fullFileName);
        // 获取图片服务并下载图片
        FileService imageFileService = FileServiceFactory.getImageFileService();
        List<OcrParam> params = new ArrayList<>(2);
        params.add(new OcrParam("fileId", imageId));
        byte[] bytes = OcrHttpClientUtils.httpGetResponseFileBytes("/vrsp/file/download", params);
        try (ByteArrayInputStream in = new ByteArrayInputStream(bytes)) {
            FileItem item = new FileItem(fullFileName, path, in);
            String uploadPath = imageFileService.upload(item);
            return uploadPath;
        }
    }

}
