/*
 * Keeps document-comparison tasks in sync with a remote batch-query service by polling the local
 * history for tasks whose status is running. Each pass of run takes a per-tenant distributed lock,
 * queries the tasks again, converts their ids to Long and posts them in one JSON request. Finished
 * results are passed to TdaUtils.execNotRunningTask, and results still running get a cache
 * refresh. Every pass ends with a 10-second sleep, and the loop stops once 50 seconds have passed
 * since it started. A failure in a pass is logged and the next pass retries, except when the very
 * first query fails.
 */
package kd.ai.cvp.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.cvp.entity.tda.TdaBatchTaskInfoResult;
import kd.ai.cvp.entity.tda.param.TdaBatchQueryParam;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.ai.cvp.utils.TdaUtils;
import kd.bos.ai.util.JsonUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 *
 * 描述：视觉识别服务-文档差异分析定时任务,扫描处理中的任务,批量查询分析结果并更新已结束的任务
 *
 */
public class TdaScheduledTask extends AbstractTask {


    private static Log LOGGER = LogFactory.getLog(TdaScheduledTask.class);
    /**
     * 等待分布式锁时间
     */
    private static final long LOCK_WAIT_TIME = 10000;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramap) throws KDException {
        LOGGER.info("视觉识别服务-文档差异分析-执行调度任务-开始");
        this.isStop();
        // Runs synchronously in the scheduler thread. It returns only when the time budget runs
        // out or the first query throws.
        this.run(requestContext);
        LOGGER.info("视觉识别服务-文档差异分析-执行调度任务-结束");
    }

    private void run(RequestContext rc) {
        // Taken once before the loop, so the 50-second budget covers all passes together, sleeps
        // included.
        long startTime = System.currentTimeMillis();

        while (true) {

            //查询进行中的任务
            DynamicObjectCollection preTasks;
            try {
                preTasks = queryRunningTask();
            } catch (Exception e) {
                LOGGER.error(String.format("视觉识别服务-文档差异分析-定时任务获取批处理任务异常，待下次更新: %s", e.getMessage()));
                return;
            }
            try {
                // A null or empty result skips the lock and goes straight to the sleep in the
                // outer finally.
                if (preTasks != null && preTasks.size() > 0) {

                    //获取分布式锁,按租户加锁,防止串租户
                    String LOCK_KEY = "cvp_".concat("updateTdaTask").concat("_").concat(rc.getTenantCode());
                    DLock lock = getLock(LOCK_KEY);
                    try {
                        // Waits up to LOCK_WAIT_TIME, which is 10,000 ms. On timeout the pass is
                        // logged and skipped.
                        if (lock.tryLock(LOCK_WAIT_TIME)) {


                            // Queried again under the lock, because another holder may have
                            // finished some tasks while this run was waiting.
                            DynamicObjectCollection currenTasks = queryRunningTask();
                            if (currenTasks != null && currenTasks.size() > 0) {

                                //任务ID集合
                                List<Long> taskIds = new ArrayList<>(currenTasks.size());

                                // A taskid such as "123" becomes 123L and is added to the request.
                                // A taskid that cannot be parsed is left out and marked as error
                                // locally through updateOldData.
                                currenTasks.forEach(t -> {
                                    String taskIdStr = "";
                                    try {
                                        taskIdStr = t.getString("taskid");
                                        taskIds.add(Long.parseLong(taskIdStr));
                                    } catch (Exception e) {
                                        LOGGER.warn(String.format("任务ID值：%s,转换Long异常，旧版本任务直接失败处理", taskIdStr), e);

                                        //旧数据直接更新为失败
                                        updateOldData(taskIdStr);
                                    }
                                });

                                LOGGER.info(String.format("视觉识别服务-文档差异分析-执行定时任务,获取锁: %s，任务数:%s, 任务:%s",
                                        LOCK_KEY, taskIds.size(), Arrays.toString(taskIds.toArray())));

                                // The request carries the tenant code, the tenant name and the
                                // parsed ids.
                                TdaBatchQueryParam tdaBatchQueryParam = new TdaBatchQueryParam(rc.getTenantCode(), rc.getTenantInfo().getName(), taskIds);

                                StringEntity paramstr = new StringEntity(JsonUtil.encodeToString(tdaBatchQueryParam), ContentType.APPLICATION_JSON);
                                paramstr.setContentEncoding("UTF-8");

                                //批量请求文档差异服务
                                String resultQuery = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/doc/queryBatchTaskInfos", paramstr);
                                LOGGER.info(String.format("视觉识别服务-文档差异分析,定时任务批量查询分析结果：%s", (resultQuery.length() > 200 ? resultQuery.substring(0, 199) : resultQuery)));

                                TdaBatchTaskInfoResult btInfo = JsonUtil.decodeFromString(resultQuery, TdaBatchTaskInfoResult.class);

                                // With a non-zero error code nothing is updated here, so the local
                                // rows stay running and come back on the next query.
                                if (0 == btInfo.getErrorCode()) {

                                    List<TdaBatchTaskInfoResult.BatchTaskInfoVO> tdaData = btInfo.getData();

                                    //文档差异-非处理中
                                    List<TdaBatchTaskInfoResult.BatchTaskInfoVO> operations = tdaData.stream().filter(t -> !"running".equalsIgnoreCase(t.getStatus())).collect(Collectors.toList());

                                    //文档差异-处理中
                                    List<TdaBatchTaskInfoResult.BatchTaskInfoVO> noOperations = tdaData.stream().filter(t -> "running".equalsIgnoreCase(t.getStatus())).collect(Collectors.toList());


                                    if (operations != null && operations.size() > 0) {

                                        List<String> operationTaskIds = operations.stream().map(TdaBatchTaskInfoResult.BatchTaskInfoVO::getTaskId).collect(Collectors.toList());

                                        LOGGER.info(String.format("视觉识别服务-文档差异分析-定时更新任务，本次预更新任务数：%s, taskIds:%s", operationTaskIds.size(), Arrays.toString(operationTaskIds.toArray())));

                                        for (TdaBatchTaskInfoResult.BatchTaskInfoVO task : operations) {
                                            // Each task has its own try block, so one failing task
                                            // is logged and the loop moves on to the rest.
                                            try {

                                                LOGGER.info(String.format("视觉识别服务-文档差异分析-定时更新任务 开始 TaskId:%s", task.getTaskId()));
                                                TdaUtils.execNotRunningTask(task);
                                                LOGGER.info(String.format("视觉识别服务-文档差异分析-定时更新任务 结束 TaskId:%s", task.getTaskId()));
                                            } catch (Exception e) {
                                                LOGGER.error(String.format("视觉识别服务-文档差异分析,定时处理单个任务taskId：%s,本次处理失败，待下次处理，异常信息: %s", task.getTaskId(), e.getMessage()), e);
                                            }
                                        }
                                    }

                                    if (noOperations != null && noOperations.size() > 0) {
                                        // Captured once so the log for each task can show the
                                        // number still in progress.
                                        int total = noOperations.size();
                                        noOperations.forEach(task -> {
                                            // Still-running tasks only get their cache refreshed.
                                            // Their local status is left as it is.
                                            TdaUtils.refreshCache(task.getTaskId());
                                            LOGGER.info(String.format("视觉识别服务-文档差异分析,定时任务批处理,未完成任务总数：%s ,任务: %s,执行进度：%s", total, task.getTaskId(), task.getProgress()));
                                        });
                                    }
                                }
                            }
                        } else {
                            LOGGER.info(String.format("视觉识别服务-文档差异分析-定时更新任务比对结果，任务执行中，获取锁:%s 失败，等待时间：%s", LOCK_KEY, LOCK_WAIT_TIME));
                        }
                    } catch (Exception e) {
                        LOGGER.error(String.format("视觉识别服务-文档差异分析,定时批处理任务 异常，待下次更新: %s", e.getMessage()), e);
                    } finally {
                        LOGGER.info(String.format("视觉识别服务-文档差异分析-定时更新任务比对结果完成 释放锁：%s", LOCK_KEY));
                        lock.unlock();
                    }
                } else {
                    LOGGER.info(String.format("视觉识别服务-文档差异分析-定时批量更新，本次无执行任务"));
                }
            } catch (Exception e) {
                LOGGER.error(String.format("视觉识别服务-文档差异分析-定时任务获取批处理任务异常，待下次更新: %s", e.getMessage()), e);
            } finally {
                try {
                    // The sleep sits in a finally block, so it follows every pass, successful or
                    // failed. It paces the service calls to roughly one per 10 seconds.
                    Thread.sleep(LOCK_WAIT_TIME);
                } catch (InterruptedException e) {
                    // After an interruption the loop carries on to the time check as usual.
                    LOGGER.error(String.format("视觉识别服务-文档差异分析-定时任务获取批处理任务异常，待下次更新: %s", e.getMessage()), e);
                }
            }

            //执行时间达到50秒，结束本次调度
            long endTime = System.currentTimeMillis();
            // Checked after the sleep. With fast passes, the fifth pass brings the elapsed time to
            // about 50 seconds and ends the run.
            if ((endTime - startTime) >= 50 * 1000) {
                break;
            }
        }
    }

    /**
     * 更新老的文档差异数据为处理失败
     */
    private void updateOldData(String taskIdStr) {
        //本地任务表更新
        String sql = "update t_cvp_tda_comparison_task set fbillenddate=?,fbillstatus=? where ftaskid=? ";

        // Marks the row with the current time and status "error". It matches on the raw taskid
        // string that could not be parsed.
        Object[] parmas = new Object[]{new Date(), "error",
                taskIdStr};
        // Writes straight to the comparison task table through the aidb route, not through the
        // history entity used by queryRunningTask.
        DB.update(new DBRoute("aidb"), sql, parmas);
    }

    /**
     * 获取分布式锁
     */
    private static DLock getLock(String lockKey) {
        // The second argument is a readable description holding the key, used alongside the lock.
        DLock lock = DLock.create(lockKey, String.format("锁:%s,差异分析任务更新锁", lockKey));
        lock.fastMode();
        return lock;
    }

    /**
     * 查询进行中的任务
     */
    private static DynamicObjectCollection queryRunningTask() {
        // Selects only the taskid field from cvp_tda_task_history, for rows whose billstatus
        // equals running.
        QFilter filter1 = new QFilter("billstatus", "=", "running");

        return QueryServiceHelper.query("cvp_tda_task_history", "taskid", new QFilter[]{filter1});
    }
}
