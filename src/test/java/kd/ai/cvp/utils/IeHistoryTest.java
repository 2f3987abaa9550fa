/*
 * Tests information extraction history through IeUtils.customOperate, which takes an operation
 * name and an argument string and sends its results to the customtda control. The history helper
 * uploads a document and saves one history row per task. The tests then list, show and delete
 * rows, save edited results, import results into bill fields through the relate config, and list a
 * bill's business fields. Each test saves its own rows under distinct task ids.
 */
package kd.ai.cvp.utils;

import static kd.ai.cvp.CvpTestSupport.save;
import static kd.ai.cvp.CvpTestSupport.sent;
import static kd.ai.cvp.CvpTestSupport.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.entity.ie.TieCustomOpResult;
import kd.ai.cvp.entity.ie.TieHistory;
import kd.ai.cvp.entity.ie.TieViewResult;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 信息提取：已保存的提取记录、保存与导入提取信息、业务字段、展示参数
 */
class IeHistoryTest {

    /**
     * Template for a stored extraction result. The placeholders take the task id, then the status.
     * Progress is fixed at 100, and there is one extracted field, express_date.
     */
    private static final String RESULT = "{\"taskId\":\"%s\",\"status\":\"%s\",\"progress\":\"100\",\"tieInfo\":{\"express_date\":\"2022-10-28\"}}";

    private static long history(long billId, long mould, String businessObj, String taskId, String status) {
        // The document path is derived from the task id, so the file of a deleted row can be
        // checked by name, as with /att/ie-800001.pdf.
        String doc = "/att/ie-" + taskId + ".pdf";
        FileServiceFactory.getAttachmentFileService().upload(new FileItem("a.pdf", doc, new ByteArrayInputStream(new byte[]{1})));
        // Rows with status running get a null result, so only finished tasks carry billieresult.
        // Returns the new row's key.
        return save("cvp_ie_history", "billno", "IE-" + taskId, "billid", billId, "busbillno", "HT-9", "busbillname", "合同",
                "creator", 1L, "billcreatedate", new Date(), "billdoc", "快递单.pdf", "billdocpath", doc, "extractstatus", status,
                "taskid", taskId, "iemould", mould, "businessobj", businessObj,
                "billieresult", "running".equals(status) ? null : String.format(RESULT, taskId, status));
    }

    @Test
    @SuppressWarnings("unchecked")
    void savedExtractions() {
        long mould = save("cvp_ie_mouldplan", "number", "M-1", "name", "快递单模型");
        long billId = 8001L;
        // Two rows for bill 8001 share the same mould: one finished with success and one still
        // running.
        long success = history(billId, mould, "demo_contract", "800001", "success");
        long running = history(billId, mould, "demo_contract", "800002", "running");
        // A page image tied to task 800001, which the show operation returns as the first image.
        save("cvp_tda_task_image", "taskid", "800001", "imageid", 6001L, "imagepath", "/img/6001.png", "imagewidth", 600,
                "imageheight", 800, "pagenum", 1);

        FormView view = view("cvp_ie_info", Collections.emptyMap());
        // Lists the history for the bill id. Both rows come back showing the mould's name rather
        // than its id, and the creator's display name.
        IeUtils.customOperate(view, "ie_history_task", String.valueOf(billId));
        List<TieHistory> list = (List<TieHistory>) sent(view, "customtda", "ie_history_task");
        assertEquals(2, list.size());
        assertEquals("快递单模型", list.get(0).getMouldName());
        assertEquals("管理员", list.get(0).getCreatorName());

        // Shows the finished row by its key. Its status, image 6001 and the stored document name
        // come back.
        IeUtils.customOperate(view, "ie_show_task", String.valueOf(success));
        TieViewResult shown = (TieViewResult) sent(view, "customtda", "ie_show_task");
        assertEquals("success", shown.getStatus());
        assertEquals(Long.valueOf(6001L), shown.getFileContent().getTieImages().get(0).getImageId());
        assertEquals("快递单.pdf", shown.getFileContent().getFileData().getFileName());

        // Deleting the running row is refused with a message. Deleting the finished row removes
        // both the row and its uploaded document.
        IeUtils.customOperate(view, "ie_delhistory_task", String.valueOf(running));
        TieCustomOpResult refused = (TieCustomOpResult) sent(view, "customtda", "ie_delhistory_task");
        assertFalse(refused.isSuccess());
        assertEquals("文档信息提取任务进行中，不可删除。", refused.getMessage());
        IeUtils.customOperate(view, "ie_delhistory_task", String.valueOf(success));
        assertTrue(((TieCustomOpResult) sent(view, "customtda", "ie_delhistory_task")).isSuccess());
        assertFalse(QueryServiceHelper.exists("cvp_ie_history", new QFilter[]{new QFilter("id", "=", success)}));
        assertFalse(FileServiceFactory.getAttachmentFileService().exists("/att/ie-800001.pdf"));

        // Copies the show parameters for the running row into a new view. The init call on that
        // view then reports view type ie_show_task and status running.
        Map<String, Object> params = new HashMap<>(IeUtils.getHistoryShowParameter(running).getCustomParams());
        assertEquals("ie_show_task", params.get("ie_operate_type"));
        assertEquals("HT-9", params.get("ie_bill_number"));
        FormView show = view("cvp_ie_info", params);
        IeUtils.customOperate(show, "init", "");
        JSONObject init = JSON.parseObject(JSON.toJSONString(sent(show, "customtda", "init")));
        assertEquals("ie_show_task", init.getString("viewType"));
        assertEquals("running", init.getJSONObject("showData").getJSONObject("extractData").getString("status"));
    }

    @Test
    void saveAndImportExtractInfo() {
        // For this mould on demo_contract, the relate config maps express_date to signdate and
        // express_no to billno. Its key is the mould id as a string.
        long mould = save("cvp_ie_mouldplan", "number", "M-2", "name", "合同模型");
        save("cvp_ie_relateconfig", "businessobj", "demo_contract", "relateconfig",
                "{\"" + mould + "\":{\"value\":[{\"express_date\":\"signdate\"},{\"express_no\":\"billno\"}]}}");
        history(8002L, mould, "demo_contract", "800011", "success");
        // A second business object with no relate config, used below to check that import is
        // refused.
        save("bos_entityobject", "id", "bill_ie_norelate", "name", "无关联单据");
        history(8002L, mould, "bill_ie_norelate", "800012", "success");

        FormView view = view("cvp_ie_info", Collections.emptyMap());
        // An empty argument sends ieBreakOff true instead of saving.
        IeUtils.customOperate(view, "saveExtractInfo", "");
        assertEquals(Boolean.TRUE, sent(view, "customtda", "ieBreakOff"));
        // An unknown task id shows the failure tip. A known task id shows success and marks its
        // row isupdate.
        IeUtils.customOperate(view, "saveExtractInfo", "{\"taskId\":\"no-such-task\",\"updateData\":{}}");
        assertTrue(view.getMessages().contains("tip: 保存失败"));
        IeUtils.customOperate(view, "saveExtractInfo", "{\"taskId\":\"800011\",\"updateData\":{\"express_date\":\"2023-01-01\"}}");
        assertTrue(view.getMessages().contains("success: 保存成功"));
        assertTrue(QueryServiceHelper.queryOne("cvp_ie_history", "isupdate", new QFilter[]{new QFilter("taskid", "=", "800011")}).getBoolean("isupdate"));

        // The import data lists three fields. express_no SF123 goes to billno and express_date
        // 2022-10-28 goes to signdate, while other has no mapping and is dropped, which gives
        // textOcr with billno and signdate.
        String importArgs = "{\"taskId\":\"%s\",\"updateData\":{\"a\":1},\"importData\":[{\"express_date\":{\"value\":\"2022-10-28\"}},"
                + "{\"express_no\":{\"value\":\"SF123\"}},{\"other\":{\"value\":\"x\"}}]}";
        IeUtils.customOperate(view, "importExtractInfo", String.format(importArgs, "800011"));
        // The import returns its result as JSON through the view's returned data, with repCode 0,
        // then closes the view.
        JSONObject returned = JSON.parseObject((String) view.getReturnedData());
        assertEquals(0, returned.getIntValue("repCode"));
        assertEquals("{\"billno\":\"SF123\",\"signdate\":\"2022-10-28\"}", returned.getJSONObject("data").getJSONObject("textOcr").toJSONString());
        assertTrue(view.isClosed());

        // A separate view, because the first view is closed after the import.
        FormView other = view("cvp_ie_info", Collections.emptyMap());
        IeUtils.customOperate(other, "importExtractInfo", String.format(importArgs, "800012"));
        TieCustomOpResult refused = (TieCustomOpResult) sent(other, "customtda", "importExtractInfo");
        assertFalse(refused.isSuccess());
        assertEquals("导入失败,业务对象未做提取关联设置，请先设置。", refused.getMessage());
    }

    @Test
    void businessFields() {
        // Lists the demo_contract fields as single-entry maps from key to display name. In this
        // case the header fields come first, then the entry field, named with the entry name and a
        // dot.
        List<Map<String, String>> fields = IeUtils.getBusinessFieldsList(MetadataServiceHelper.getDataEntityType("demo_contract"), "cvp_ie_info");
        assertEquals("[{\"billno\":\"合同编号\"},{\"name\":\"合同名称\"},{\"amount\":\"合同金额\"},{\"signdate\":\"签订日期\"},"
                + "{\"demo_contract_entry.qty\":\"数量\"}]", JSON.toJSONString(fields));
    }
}
