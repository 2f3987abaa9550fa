/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the scheduler. The platform's scheduler is not
 * rebuilt; enabling a job or schedule is logged, and the launcher's "task" action runs the task.
 */
package kd.bos.schedule.api;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public interface ScheduleManager {

    void enableJob(String jobId);

    void enableSchedule(String scheduleId);

    class LogScheduleManager implements ScheduleManager {
        private static final Log LOG = LogFactory.getLog(ScheduleManager.class);

        @Override
        public void enableJob(String jobId) {
            LOG.info("调度作业已启用：{}", jobId);
        }

        @Override
        public void enableSchedule(String scheduleId) {
            LOG.info("调度计划已启用：{}", scheduleId);
        }
    }
}
