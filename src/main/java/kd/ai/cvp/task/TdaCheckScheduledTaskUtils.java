/*
 * Makes sure a preset scheduled job and its schedule are switched on, but only when the license
 * check passes. check() runs its steps in a fixed order: license, then the task definition's
 * existence, then the job record, then the schedule record. It returns at the first step that does
 * not pass. Every outcome is reported as a TaskStatus and a log line, not as a thrown exception.
 */
package kd.ai.cvp.task;

import kd.ai.cvp.utils.LicenseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TdaCheckScheduledTaskUtils {

    private static Log LOGGER = LogFactory.getLog(TdaCheckScheduledTaskUtils.class);

    private static final String SCH_TASK_DEFINE = "sch_taskdefine";

    private static final String SCH_TASK_DEFINE_ID = "2LEAXWCCA/7Z";

    private static final String SCH_JOB = "sch_job";

    private static final String SCH_JOB_ID = "2LI/0HP0E032";

    private static final String SCH_SCHEDULE = "sch_schedule";

    private static final String SCH_SCHEDULE_ID = "2LI3EN3FTJGW";

    /**
     * Stored status value that marks a job or schedule as enabled; it is compared
     * case-insensitively against the loaded status.
     */
    private static final String ENABLE = "1";

    private static final String STATUS = "status";

    /**
     * Private so the class is used only through its static check method.
     */
    private TdaCheckScheduledTaskUtils(){

    }

    public static TaskStatus check(){
        LOGGER.info("视觉识别-预置-差异分析后台自动更新任务,检测 开始");
        boolean cvprn_License = LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
        boolean cvpr_License = LicenseServiceHelper.checkPerformGroup("PROCVPR").getHasLicense();
        boolean cvpd_License = LicenseServiceHelper.checkPerformGroup("PROCVPD").getHasLicense();

        String productVersion = LicenseServiceHelper.getProductVersion();
        boolean hasLicense = LicenseUtils.validLicense(productVersion,cvprn_License,cvpd_License,cvpr_License);
        // A missing license returns true with a message, not a failing status, and leaves the job
        // and schedule untouched.
        if(!hasLicense){
            String msg = "视觉识别-预置-差异分析后台自动更新任务,检测 无许可 任务不开启";
            LOGGER.info(msg);
            return new TaskStatus(true,msg);
        }

        try {
            DynamicObject schTaskDefine = BusinessDataServiceHelper.loadSingle(SCH_TASK_DEFINE_ID,SCH_TASK_DEFINE);
            // This throw lands in the catch below, so a missing definition and a load error both
            // return false with the same message.
            if (schTaskDefine == null) {
                throw new KDBizException("视觉识别-预置-差异分析后台自动更新任务结果类，不存在，请联系管理员");
            }
        }catch (Exception e){
            String msg = "视觉识别-预置-差异分析后台自动更新任务结果类，不存在，请联系管理员";
            LOGGER.error(msg,e);
            return new TaskStatus(false,msg);
        }
        try {
           DynamicObject schJob = BusinessDataServiceHelper.loadSingle(SCH_JOB_ID,SCH_JOB);
           // A null schJob fails at getString and is handled by the catch below in the same way as
           // a load error.
           String jobStatus = schJob.getString(STATUS);
           if(!ENABLE.equalsIgnoreCase(jobStatus)){
               // The status is saved before ScheduleManager.enableJob is called; if enableJob
               // throws, the saved status stays "1" and check returns false.
               schJob.set(STATUS,ENABLE);
               SaveServiceHelper.update(schJob);
               ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
               scheduleManager.enableJob(SCH_JOB_ID);
           }
        }catch (Exception e){
            String msg = "视觉识别-预置-差异分析后台自动更新任务结果作业，不存在，请联系管理员";
            LOGGER.error(msg,e);
            return new TaskStatus(false,msg);
        }

        try{
            DynamicObject schSchedule = BusinessDataServiceHelper.loadSingle(SCH_SCHEDULE_ID,SCH_SCHEDULE);
            String schStatus = schSchedule.getString(STATUS);
            // Same pattern as the job: a schedule that is already enabled is neither saved again
            // nor re-enabled.
            if(!ENABLE.equalsIgnoreCase(schStatus)){
                schSchedule.set(STATUS,ENABLE);
                SaveServiceHelper.update(schSchedule);
                ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
                scheduleManager.enableSchedule(SCH_SCHEDULE_ID);
            }
        }catch (Exception e){
            String msg = "视觉识别-预置-差异分析后台自动更新任务结果计划，不存在，请联系管理员";
            LOGGER.error(msg,e);
            return new TaskStatus(false,msg);
        }

        LOGGER.info("视觉识别-预置-差异分析后台自动更新任务,检测 完成");
        return new TaskStatus(true,"视觉识别-预置-差异分析后台自动更新任务,正常");
    }

}
