/*
 * Reply to a batch query of difference-analysis tasks: the AlgoResult envelope whose payload is a
 * list of BatchTaskInfoVO, one entry per task. Each entry carries the task's status and progress,
 * its end date, summary and detail text, and the page images of the base document and of the
 * compared document as ConversionAlgoInfo lists. Every member is a plain mutable field with a
 * getter and a setter, and nothing is checked or derived.
 */
package kd.ai.cvp.entity.tda;

import java.util.Date;
import java.util.List;

import kd.ai.cvp.entity.AlgoResult;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;

/**
 * 差异分析批量任务查询返回
 */
public class TdaBatchTaskInfoResult extends AlgoResult<List<TdaBatchTaskInfoResult.BatchTaskInfoVO>> {

    /**
     * Static nested, so an entry can be built without an outer reply object.
     */
    public static class BatchTaskInfoVO {

        /**
         * Status and progress are kept as strings, exactly as received, with no range check.
         */
        private String taskId;
        private String status;
        private String progress;
        private Date endDate;
        private String summary;
        private String details;
        /**
         * The base document's images and the compared document's images are kept in separate
         * lists. Either list is null until it is set.
         */
        private List<ConversionAlgoInfo> baseImageList;
        private List<ConversionAlgoInfo> compareImageList;

        public String getTaskId() {
            return taskId;
        }

        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getProgress() {
            return progress;
        }

        public void setProgress(String progress) {
            this.progress = progress;
        }

        public Date getEndDate() {
            return endDate;
        }

        public void setEndDate(Date endDate) {
            this.endDate = endDate;
        }

        public String getSummary() {
            return summary;
        }

        public void setSummary(String summary) {
            this.summary = summary;
        }

        public String getDetails() {
            return details;
        }

        public void setDetails(String details) {
            this.details = details;
        }

        public List<ConversionAlgoInfo> getBaseImageList() {
            return baseImageList;
        }

        public void setBaseImageList(List<ConversionAlgoInfo> baseImageList) {
            this.baseImageList = baseImageList;
        }

        public List<ConversionAlgoInfo> getCompareImageList() {
            return compareImageList;
        }

        public void setCompareImageList(List<ConversionAlgoInfo> compareImageList) {
            this.compareImageList = compareImageList;
        }
    }
}
