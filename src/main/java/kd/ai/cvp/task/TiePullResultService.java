/*
 * Polls a remote extraction service for the results of history records still marked running, and
 * writes the outcomes back to those records. syncPullTieResult hands the work to a pool thread,
 * and a per-tenant distributed lock lets only one poll run at a time. Each round loads the running
 * records, cuts them into groups of ten, and sends each group's task ids in one POST. Items that
 * come back running stay as they are. Finished items are saved as success or error and then
 * charged against the licence. After a five-second pause the round repeats for as long as running
 * records remain.
 */
package kd.ai.cvp.task;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.entity.ie.TieBatchQueryParam;
import kd.ai.cvp.entity.ie.TieExtractData;
import kd.ai.cvp.entity.ie.TieExtractResult;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.ai.cvp.utils.IeUtils;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.ai.cvp.utils.TdaUtils;
import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Static-only holder; every member is static and the constructor refuses instantiation.
 */
public class TiePullResultService {

    private static final Log logger = LogFactory.getLog(TiePullResultService.class);
    private static final String KEYEXTRACTSTATUS = "extractstatus";
    /**
     * Wait passed to tryLock before this call gives up and only logs.
     */
    private static final long LOCKWAITTIME = 10000L;
    /**
     * Group size for remote queries; for example, 23 running records are sent as groups of 10, 10
     * and 3.
     */
    private static final int TASKSIZE = 10;

    private final static String APP_KEY = "ai-cvp";

    /**
     * Throws so that no instance can ever be created.
     */
    private TiePullResultService(){
        throw new KDBizException("tool class should not be init by new class");
    }

    /**
     * Returns at once; the poll itself runs on a pool thread bound to the given request context.
     */
    public static void syncPullTieResult(RequestContext rc) {
        ThreadPool threadPool = ThreadUtils.get();
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                queryTieResult(rc);
            }
        }, rc);
    }

    private static void queryTieResult(RequestContext rc) {
        String tenantCode = rc.getTenantCode();
        // Key includes the tenant code, so different tenants poll independently while two polls
        // for one tenant exclude each other.
        String lockKey = "cvp_".concat("updateTieTask").concat("_").concat(tenantCode);
        // try-with-resources releases the lock when the whole polling chain has finished.
        try (DLock lock = DLock.create(lockKey, String.format("锁:%s,信息提取结果查询锁", lockKey))) {
            lock.fastMode();
            // If the lock stays held past the wait, this trigger is dropped rather than queued.
            if (lock.tryLock(LOCKWAITTIME)) {
                pullTieResult(rc);
            }else{
                logger.info("未获取到锁，任务正在执行中。。。锁为:{}", lockKey);
            }
        }
    }

    /**
     * Recurses once per round while running records remain, so the call depth grows by one for
     * every five-second round.
     */
    private static void pullTieResult(RequestContext rc) {
        logger.info("触发信息提取查询。。。");
        try {
            boolean hasTask = existTask();
            if (hasTask) {
                doPullTieResult(rc);
            } else {
                logger.info("tie-批量更新，本次无执行任务。");
            }
            // Pause between rounds; an interruption is only logged, and the recheck below still
            // runs.
            try{
                Thread.sleep(5000L);
            }catch (InterruptedException e){
                logger.error(String.format("视觉识别服务-文档信息提取-定时任务获取批处理任务异常，待下次更新: %s", e.getMessage()), e);
            }
            boolean hasMoreTask = existTask();
            if (hasMoreTask) {
                pullTieResult(rc);
            }else {
                logger.info("tie-批量更新，再次确认无任务执行。");
            }
        } catch (Exception e) {
            logger.error(String.format("视觉识别服务-文档信息提取-文档信息提取批量查询任务异常，待下次触发更新: %s", e.getMessage()), e);
        }
    }

    /**
     * Catches everything, so the caller always reaches the pause and recheck.
     */
    private static void doPullTieResult(RequestContext rc) {
        try {
            DynamicObject[] tieTaskArr = queryRunningTask();
            if (tieTaskArr != null && tieTaskArr.length > 0) {
                batchHandlerTieTask(tieTaskArr, rc);
            }
        } catch (KDBizException kde) {
            logger.error(String.format("视觉识别服务-文档信息业务提取,批查询任务 异常，待下次更新: %s", kde.getMessage()), kde);
        } catch (Exception e) {
            logger.error(String.format("视觉识别服务-文档信息提取,批查询任务 异常，待下次更新: %s", e.getMessage()), e);
        }
    }

    private static void batchHandlerTieTask(DynamicObject[] tieTaskArr, RequestContext rc) {
        List<DynamicObject[]> list = splitTaskArr(tieTaskArr, TASKSIZE);
        if (list == null || list.isEmpty()) {
            logger.info("视觉识别服务-文档信息提取 -未获取到需要批量处理的信息提取任务。");
            return;
        }
        // Groups are handled one after another on the current thread, each with its own request.
        list.forEach(taskObjArr -> doQueryAndUpdate(taskObjArr, rc));
    }

    private static void doQueryAndUpdate(DynamicObject[] taskObjArr, RequestContext rc) {
        if (taskObjArr == null || taskObjArr.length < 1) {
            logger.info("没有需要处理的信息提取任务。。。");
            return;
        }
        try {
            // Records with an empty taskid are left out of the request but stay in taskObjArr. A
            // non-numeric id throws, and the catch below then skips the whole group.
            List<Long> taskIds = Arrays.stream(taskObjArr)
                    .filter(taskObj -> !StringUtils.isEmpty(taskObj.getString("taskid")))
                    .map(taskObj -> Long.parseLong(String.valueOf(taskObj.getString("taskid"))))
                    .collect(Collectors.toList());
            logger.info("taskIds:{}", JSON.toJSONString(taskIds));
            //组装查询参数
            TieBatchQueryParam tieBatchQueryParam = new TieBatchQueryParam(rc.getTenantCode(), rc.getTenantInfo().getName(), taskIds);
            StringEntity paramStr = new StringEntity(JSON.toJSONString(tieBatchQueryParam), ContentType.APPLICATION_JSON);
            paramStr.setContentEncoding("UTF-8");
            String resultQuery = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/tie/queryTieDataByTaskIds", paramStr);
            TieExtractResult extractResult = JSON.parseObject(resultQuery, TieExtractResult.class);
            // Only error code 0 updates anything; otherwise the group stays running and is queried
            // again next round.
            if (0 == extractResult.getErrorCode()) {
                updateTask(extractResult.getData(), taskObjArr);
            }
        } catch (Exception e) {
            logger.error(String.format("视觉识别服务-文档信息提取,批处理任务 异常，待下次更新: %s", e.getMessage()), e);
        }
    }

    private static void updateTask(List<TieExtractData> data, DynamicObject[] taskObjArr) {
        if (data == null || data.isEmpty()) {
            logger.info("tie 视觉识别服务-文档信息提取 批处理任务 没有需要更新的数据。。");
            return;
        }
        // The "running" check ignores case here, while the switch below matches statuses exactly.
        List<TieExtractData> runningTaskList = data.stream().filter(tieExtractData -> "running".equalsIgnoreCase(tieExtractData.getStatus()))
                .collect(Collectors.toList());
        List<TieExtractData> completeTaskList = data.stream().filter(tieExtractData -> !"running".equalsIgnoreCase(tieExtractData.getStatus()))
                .collect(Collectors.toList());
        // Remote items are matched to records by taskid string; if two records share an id, the
        // later one in the array wins.
        Map<String, DynamicObject> taskObjRef = buildTaskRef(taskObjArr);
        if (taskObjRef.isEmpty()) {
            logger.error("历史任务映射关系异常，请检查。");
            return;
        }
        if (!runningTaskList.isEmpty()) {
            // Running items are not saved, so their records stay running and are picked up again
            // in the next round.
            runningTaskList.forEach(rTask -> {
                String taskId = rTask.getTaskId();
                TdaUtils.refreshCache(taskId);
                logger.info(String.format("视觉识别服务-信息提取,定时任务批处理,未完成任务总数：%s ,任务: %s,执行进度：%s", runningTaskList.size(), taskId, rTask.getProgress()));
            });
        }
        if (!completeTaskList.isEmpty()) {
            completeTaskList.forEach(cTask -> {
                String taskId = null;
                try {
                    String status = cTask.getStatus();
                    taskId = cTask.getTaskId();
                    DynamicObject taskObj = taskObjRef.get(taskId);
                    boolean taskResult = false;
                    // Any status other than exact "success" or "error", including upper-case
                    // variants, hits the default branch. It then lands in the catch below and is
                    // charged as a failure.
                    switch (status) {
                        case "success":
                            taskResult = true;
                            doSuccessUpdate(taskObj, cTask);
                            break;
                        case "error":
                            doFailUpdate(taskObj, cTask);
                            break;
                        default:
                            String msg = "视觉识别服务-文档信息提取，状态异常，请联系管理员处理。";
                            logger.error(msg);
                            throw new KDBizException(msg);
                    }
                    // 仅非1.0版本且有PROCVPRN许可时计费
                    boolean cvprn_License = LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
                    String productVersion = LicenseServiceHelper.getProductVersion();
                    if(!"1.0".equalsIgnoreCase(productVersion) && cvprn_License){
                        LicenseUtils.ensureCallNumToAlgo(taskResult, null, taskId, getAppCachePresetUseNum(taskId),SourceTypeEnum.INFOEXTRACT);
                    }
                } catch (KDBizException e) {
                    logger.error("文档信息提取异常，请联系管理员处理。", e);
                    LicenseUtils.ensureCallNumToAlgo(false, null, taskId, getAppCachePresetUseNum(taskId),SourceTypeEnum.INFOEXTRACT);
                } catch (Exception e) {
                    logger.error("文档信息提取异常，请联系管理员处理。", e);
                    LicenseUtils.ensureCallNumToAlgo(false, null, taskId, getAppCachePresetUseNum(taskId),SourceTypeEnum.INFOEXTRACT);
                }
            });
        }
    }

    /**
     * Two-step cache lookup: taskId gives a trace id, and that trace id gives the pre-booked call
     * count. For example, "123" → "t9" and "t9" → "5" returns 5. A missing count throws
     * KDBizException, and a non-numeric count throws from parseInt.
     */
    private static int getAppCachePresetUseNum(String taskId) {
        IAppCache appCache = AppCache.get(APP_KEY);
        String traceId = appCache.get(taskId, String.class);
        String callNumStr = appCache.get(traceId, String.class);
        logger.info(String.format("appCache:%s,traceId:%s,callNumStr:%s",appCache,traceId,callNumStr));
        if(StringUtils.isEmpty(callNumStr)){
            logger.error(String.format("查询预调用量异常，traceid：%s", traceId));
            throw new KDBizException("查询预调用数据异常");
        }
        return Integer.parseInt(callNumStr);
    }

    /**
     * An error result stores the status, the end date and the whole returned item as JSON, saved
     * without a transaction of its own.
     */
    private static void doFailUpdate(DynamicObject taskObj, TieExtractData cTask) {
        taskObj.set(KEYEXTRACTSTATUS, cTask.getStatus());
        taskObj.set("billenddate", cTask.getEndDate());
        taskObj.set("billieresult", JSON.toJSONString(cTask));
        SaveServiceHelper.update(taskObj);
    }

    /**
     * The image upload and the record save run in one new transaction. A failure rolls both back
     * and is only logged, so the record stays running and is retried. updateTask does not see the
     * failure and still charges the call as a success.
     */
    private static void doSuccessUpdate(DynamicObject taskObj, TieExtractData cTask) {
        String taskId = cTask.getTaskId();
        List<ConversionAlgoInfo> tieImages = cTask.getTieImages();
        try (TXHandle h = TX.requiresNew()) {
            try {
                IeUtils.batchBusUploadImages(tieImages, taskId);
                updateToDb(taskObj, cTask);
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        } catch (Exception e) {
            // 等待下次更新触发
            logger.error("文档信息提取任务状态更新失败，等待下次更新处理。", e);
        }
    }

    /**
     * Writes the same three fields as the failure path, here inside the caller's transaction.
     */
    private static void updateToDb(DynamicObject taskObj, TieExtractData cTask) {
        Date endDate = cTask.getEndDate();
        String status = cTask.getStatus();
        taskObj.set("billieresult", JSON.toJSONString(cTask));
        taskObj.set("billenddate", endDate);
        taskObj.set(KEYEXTRACTSTATUS, status);
        SaveServiceHelper.update(taskObj);
    }


    /**
     * Returns an empty map for null or empty input, which updateTask treats as an error and stops.
     */
    private static Map<String, DynamicObject> buildTaskRef(DynamicObject[] taskObjArr) {
        Map<String, DynamicObject> taskIdObjRef = new HashMap<>();
        if (taskObjArr == null || taskObjArr.length < 1) {
            return taskIdObjRef;
        }
        Arrays.stream(taskObjArr).forEach(taskObj -> {
            DynamicObject object = taskIdObjRef.put(taskObj.getString("taskid"), taskObj);
        });
        return taskIdObjRef;
    }

    /**
     * Input no larger than taskSize is returned as one group holding the same array, not a copy.
     */
    private static List<DynamicObject[]> splitTaskArr(DynamicObject[] tieTaskArr, int taskSize) {
        if (tieTaskArr == null || tieTaskArr.length < 1) {
            return Collections.emptyList();
        }
        List<DynamicObject[]> list = new ArrayList<>();
        if (tieTaskArr.length <= taskSize) {
            list.add(tieTaskArr);
        } else {
            doSplit(list, tieTaskArr, taskSize);
        }
        return list;
    }

    private static void doSplit(List<DynamicObject[]> list, DynamicObject[] tieTaskArr, int taskSize) {
        int size = tieTaskArr.length;
        int arrNum = 0;
        // Ceiling division: 23 records with size 10 give 2 plus 1, so 3 groups.
        if (size % taskSize == 0) {
            arrNum = size / taskSize;
        } else {
            arrNum = size / taskSize + 1;
        }
        List<DynamicObject> totalList = new ArrayList<>(Arrays.asList(tieTaskArr));
        for (int i = 0; i < arrNum; i++) {
            // The end index is clamped to size, so the last group of 23 covers [20,23).
            List<DynamicObject> splitList = totalList.subList(i * taskSize, (i + 1) * taskSize >= size ? size : (i + 1) * taskSize);
            // Copying the sublist into a new array detaches each group from totalList.
            list.add(splitList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Newest first by billcreatedate, and only the listed fields are loaded into each record.
     */
    private static DynamicObject[] queryRunningTask() {
        QFilter statusFilter = new QFilter(KEYEXTRACTSTATUS, "=", "running");
        String orderBy = "billcreatedate desc";
        return BusinessDataServiceHelper.load("cvp_ie_history", "id,billenddate,extractstatus,billdocpath,billieresult,taskid", new QFilter[]{statusFilter}, orderBy);
    }

    /**
     * A plain existence check used before and after each round, avoiding a full load when nothing
     * is running.
     */
    private static boolean existTask() {
        QFilter statusFilter = new QFilter(KEYEXTRACTSTATUS, "=", "running");
        ORM orm = ORM.create();
        return orm.exists("cvp_ie_history", new QFilter[]{statusFilter});
    }


}
