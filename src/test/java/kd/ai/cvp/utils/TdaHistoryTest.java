/*
 * Exercises the saved-comparison side of TdaUtils, plus one IeUtils call, against records created
 * with CvpTestSupport.save: plan form validation, listing, opening and deleting task history rows,
 * building show parameters for task views, and gathering bill attachments. Each test seeds records
 * and drives a view with tdaCustomOpreat. It then reads back, with sent, what was pushed to the
 * custom control customtda under the operation's name. Each test works on its own bill id (7001,
 * 7002, 7003), and count assertions such as three history rows for 7001 depend on that.
 */
package kd.ai.cvp.utils;

import static kd.ai.cvp.CvpTestSupport.save;
import static kd.ai.cvp.CvpTestSupport.sent;
import static kd.ai.cvp.CvpTestSupport.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.ai.cvp.entity.tda.InitCustomVO;
import kd.ai.cvp.entity.tda.TdaOneHistory;
import kd.ai.cvp.entity.tda.TdaOneTaskInfo;
import kd.ai.cvp.entity.tda.TdaTaskDelVO;
import kd.ai.cvp.entity.tda.att.AttachmentVO;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 差异分析：方案校验、已保存的比对记录、任务视图参数、单据附件
 */
class TdaHistoryTest {


    /**
     * Builds a fresh cvp_tda_plan object from arguments that alternate field name and value, runs
     * TdaUtils.volidModleData on it, and returns the first view message, or null when there is
     * none. The assertion ties the two outcomes together: a message must come with a cancelled
     * operation, and no message with one that is not cancelled. An odd number of arguments makes
     * fields[i + 1] run past the end of the array.
     */
    private static String validate(Object... fields) {
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("cvp_tda_plan");
        for (int i = 0; i < fields.length; i += 2) {
            plan.set((String) fields[i], fields[i + 1]);
        }
        FormView view = view("cvp_tda_plan", Collections.emptyMap());
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs();
        TdaUtils.volidModleData(view, new DataModel(plan), args);
        assertEquals(!view.getMessages().isEmpty(), args.isCancel());
        return view.getMessages().isEmpty() ? null : view.getMessages().get(0);
    }

    /**
     * The plan TDA-P1, bound to bill_planned, is saved first so the duplicate-number and
     * already-planned cases have something to collide with; bill_free has no plan. Each call fills
     * one more field than the one before, so the message it expects also fixes the order of the
     * checks: number missing, number taken, name missing, business object missing, object already
     * planned, then the issys flag.
     */
    @Test
    void planValidation() {
        save("bos_entityobject", "id", "bill_planned", "name", "已配方案单据");
        save("cvp_tda_plan", "number", "TDA-P1", "name", "合同比对", "businessobject", "bill_planned");
        save("bos_entityobject", "id", "bill_free", "name", "未配方案单据");
        assertEquals("tip: 方案编码不能为空,请先填写方案编码", validate("name", "x"));
        assertEquals("tip: 方案编码已经存在,请重新输入", validate("number", "TDA-P1", "name", "x"));
        assertEquals("tip: 方案名称不能为空,请先填写方案名称", validate("number", "TDA-P2"));
        assertEquals("tip: 使用的业务对象不能为空,请先选择使用的业务对象", validate("number", "TDA-P2", "name", "x"));
        assertEquals("tip: 该业务对象已配置方案,请重新选择", validate("number", "TDA-P2", "name", "x", "businessobject", "bill_planned"));
        // All other fields are valid here, yet a message still comes back because issys is true;
        // only its mention of 预置 is checked, not the full text.
        assertTrue(validate("number", "TDA-P2", "name", "x", "businessobject", "bill_free", "issys", true).contains("预置"));
        // All required fields are valid and bill_free has no plan, so no message comes back and,
        // by validate's assertion, nothing is cancelled.
        assertNull(validate("number", "TDA-P2", "name", "x", "businessobject", "bill_free"));
    }

    /**
     * Saves one cvp_tda_task_history row for a fixed contract bill and returns the long that save
     * gives back, which later id filters use as the row id. The end date stays null only for
     * status running; any other status gets the current time. The result is stored as
     * billtdaresult and may be null, as it is for the running row.
     */
    private static long history(long billId, String taskId, String status, String result, int difNumber) {
        return save("cvp_tda_task_history", "billid", billId, "billno", "HT-001", "billname", "合同", "billcreaterid", 1L,
                "billcreatedate", new Date(), "billenddate", "running".equals(status) ? null : new Date(),
                "billoriginaldoc", "a.pdf", "billcomparedoc", "b.pdf", "billoriginaldocpath", "/t/a.pdf",
                "billcomparedocpath", "/t/b.pdf", "billstatus", status, "taskid", taskId, "billtdaresult", result,
                "billdifnumber", difNumber, "businessobj", "demo_contract");
    }

    /**
     * Uploads a two-byte file to the image file service and saves a cvp_tda_task_image row that
     * ties the path to taskId and to sourceType (originalFile or compareFile). For example,
     * imageId 5551 gives /cvp/cvp_tda_task_image/5551.png. The path is returned so callers can
     * later check whether the file still exists.
     */
    private static String image(String taskId, String sourceType, long imageId) {
        String path = "/cvp/cvp_tda_task_image/" + imageId + ".png";
        FileServiceFactory.getImageFileService().upload(new FileItem(imageId + ".png", path, new ByteArrayInputStream(new byte[]{1, 2})));
        save("cvp_tda_task_image", "taskid", taskId, "imageid", imageId, "imagepath", path, "imagewidth", 800,
                "imageheight", 1000, "pagenum", 1, "sourcefiletype", sourceType);
        return path;
    }

    /**
     * Follows saved comparisons of one bill through their life: list them, open a finished task,
     * open a failed one, refuse to delete a running one, delete a finished one together with its
     * images, reopen it, and finally open a history view from a show parameter.
     */
    @Test
    @SuppressWarnings("unchecked")
    void savedComparisons() {
        long billId = 7001L;
        // The diffSum of 3 here matches the difNumber of 3 passed to history;
        // getHistoricalDetailById later reports this diffSum from the stored JSON.
        String result = "{\"diffSummary\":{\"diffSum\":3,\"diffInsert\":1,\"diffDelete\":1,\"diffReplace\":1},"
                + "\"diffDetailsList\":[{\"diffType\":\"replace\",\"contentBase\":\"甲\",\"contentCompare\":\"乙\"}]}";
        long success = history(billId, "900001", "success", result, 3);
        // Image rows are saved for both sides of task 900001, but only the originalFile path is
        // kept, because the detail check reads the base image list and the delete check looks for
        // this file.
        String imagePath = image("900001", "originalFile", 5551L);
        image("900001", "compareFile", 5552L);
        // The error row stores a failure payload; its progress text is what the detail view is
        // expected to surface.
        long error = history(billId, "900002", "error", "{\"taskId\":\"900002\",\"status\":\"error\",\"progress\":\"文件无法解析\"}", 0);
        long running = history(billId, "900003", "running", null, 0);

        FormView view = view("cvp_tda_info", Collections.emptyMap());
        // getHistoricalDataList takes the bill id as a string and is expected to return every
        // history row of that bill, whatever its status, hence 3.
        TdaUtils.tdaCustomOpreat(view, "getHistoricalDataList", String.valueOf(billId));
        List<TdaOneHistory> list = (List<TdaOneHistory>) sent(view, "customtda", "getHistoricalDataList");
        assertEquals(3, list.size());
        // List order is not asserted, so the success row is found by its id, which the list
        // carries as a string.
        TdaOneHistory first = list.stream().filter(h -> h.getId().equals(String.valueOf(success))).findFirst().get();
        assertEquals("3", first.getDifNumber());
        // The creator id 1L saved by history is expected to resolve to the name 管理员.
        assertEquals("管理员", first.getCreatorName());

        TdaUtils.tdaCustomOpreat(view, "getHistoricalDetailById", String.valueOf(success));
        TdaOneTaskInfo info = (TdaOneTaskInfo) sent(view, "customtda", "getHistoricalDetailById");
        assertEquals("success", info.getTdaData().getStatus());
        assertEquals(3, info.getTdaData().getCompareData().getDiffSummary().getDiffSum());
        // The check uses endsWith, so the test only requires the stored file path at the end of
        // the returned image path.
        assertTrue(info.getTdaData().getCompareData().getBaseImageList().get(0).getImagePath().endsWith(imagePath));
        // The compare file name comes from the row's billcomparedoc value, b.pdf.
        assertEquals("b.pdf", info.getFileData().getCompareFile().getFileName());

        TdaUtils.tdaCustomOpreat(view, "getHistoricalDetailById", String.valueOf(error));
        info = (TdaOneTaskInfo) sent(view, "customtda", "getHistoricalDetailById");
        // For a failed task, the check reads the progress field of the stored JSON, not a
        // compareData block.
        assertEquals("文件无法解析", info.getTdaData().getProgress());

        // The running row must not be deletable. The refusal comes back as a TdaTaskDelVO with
        // success false and a message, not as a view tip.
        TdaUtils.tdaCustomOpreat(view, "deleteHistoricalDetailById", String.valueOf(running));
        TdaTaskDelVO refused = (TdaTaskDelVO) sent(view, "customtda", "deleteHistoricalDetailById");
        assertFalse(refused.isSuccess());
        assertEquals("文档比对任务进行中，不可删除。", refused.getMessage());

        // Deleting the finished task is expected to remove the history row and the image files
        // named by its cvp_tda_task_image rows; the originalFile image kept above is the one
        // checked.
        TdaUtils.tdaCustomOpreat(view, "deleteHistoricalDetailById", String.valueOf(success));
        assertTrue(((TdaTaskDelVO) sent(view, "customtda", "deleteHistoricalDetailById")).isSuccess());
        assertFalse(FileServiceFactory.getImageFileService().exists(imagePath));
        assertFalse(QueryServiceHelper.exists("cvp_tda_task_history", new QFilter[]{new QFilter("id", "=", success)}));

        // Opening a deleted task gives a tip on the view and a tdaBreakOff of TRUE to the control.
        TdaUtils.tdaCustomOpreat(view, "getHistoricalDetailById", String.valueOf(success));
        assertTrue(view.getMessages().contains("tip: 该任务不存在，请确定该比对任务是否已被清理"));
        assertEquals(Boolean.TRUE, sent(view, "customtda", "tdaBreakOff"));

        // The custom params are copied into a HashMap before the view is built. This overload of
        // getHistoryShowParameter takes a history row id, while the one in taskViewParameters
        // takes a view and an id.
        Map<String, Object> params = new HashMap<>(TdaUtils.getHistoryShowParameter(error).getCustomParams());
        FormView show = view("cvp_tda_info", params);
        // Running init on a view opened with these params is expected to switch to tda_show_task
        // and embed the row's task data. showData is read by key after a JSON round trip, and
        // billid comes back as the string form of 7001.
        TdaUtils.tdaCustomOpreat(show, "init", "");
        InitCustomVO init = (InitCustomVO) sent(show, "customtda", "init");
        assertEquals("tda_show_task", init.getViewType());
        assertEquals("error", JSON.parseObject(JSON.toJSONString(init)).getJSONObject("showData").getJSONObject("tdaData").getString("status"));
        assertEquals(String.valueOf(billId), init.getBillid());
    }

    /**
     * Checks three ways of building a cvp_tda_info show parameter: test mode from an id, history
     * mode from an open bill view, and show mode from the comparison task entry of a plan model.
     */
    @Test
    void taskViewParameters() {
        FormShowParameter test = TdaUtils.getTestShowParameter(42L);
        assertEquals("tda_test_task", test.getCustomParam("tda_operate_type"));
        assertEquals("cvp_tda_info", test.getFormId());

        Map<String, Object> billParams = new HashMap<>();
        billParams.put("billid", "7002");
        billParams.put("businessobject", "demo_contract");
        // The bill view's billid and businessobject params are the input; only tda_operate_type
        // and the copied businessobject are asserted.
        FormShowParameter fromBill = TdaUtils.getHistoryShowParameter(view("demo_contract", billParams), 5L);
        assertEquals("taskhistoryview", fromBill.getCustomParam("tda_operate_type"));
        assertEquals("demo_contract", fromBill.getCustomParam("businessobject"));

        // An error row for bill 7002 gives the plan's task entry a history row to point at; no
        // images are saved for it.
        long id = history(7002L, "900010", "error", "{\"taskId\":\"900010\",\"status\":\"error\"}", 0);
        DataModel model = new DataModel(BusinessDataServiceHelper.newDynamicObject("cvp_tda_plan"));
        // The entry cvp_tda_comparison_task is filled with the id, billid, billno and billname of
        // that one queried row.
        model.setEntry("cvp_tda_comparison_task", QueryServiceHelper.query("cvp_tda_task_history", "id,billid,billno,billname",
                new QFilter[]{new QFilter("id", "=", id)}), 0);
        FormShowParameter fromPlan = TdaUtils.getTdaPlanHistoryShowParameter(model);
        assertEquals("tda_show_task", fromPlan.getCustomParam("tda_operate_type"));
        // Opening the view from these params and running init should load the saved error status,
        // so the plan path carries enough to find the history row.
        FormView show = view("cvp_tda_info", fromPlan.getCustomParams());
        TdaUtils.tdaCustomOpreat(show, "init", "");
        assertEquals("error", JSON.parseObject(JSON.toJSONString(sent(show, "customtda", "init"))).getJSONObject("showData")
                .getJSONObject("tdaData").getString("status"));
    }

    /**
     * Collects the attachments of bill 7003 from two sources. One is bos_attachment rows in the
     * panel attachmentpanel. The other is a JSON list of template files in the parent view's page
     * cache under contractAtt, which the comparison view reaches through the pageId param.
     */
    @Test
    @SuppressWarnings("unchecked")
    void billAttachments() {
        String billId = "7003";
        // Two saved attachments, a pdf and a txt. Each file is uploaded to the attachment file
        // service at /att/<name>, and its bos_attachment row points at that path with creator 1L.
        for (String[] att : new String[][]{{"合同正文.pdf", "pdf"}, {"说明.txt", "txt"}}) {
            String path = "/att/" + att[0];
            FileServiceFactory.getAttachmentFileService().upload(new FileItem(att[0], path, new ByteArrayInputStream(new byte[]{1})));
            save("bos_attachment", "fnumber", att[0], "fbilltype", "demo_contract", "finterid", billId, "fattachmentpanel",
                    "attachmentpanel", "fcreatemen", 1L, "fcreatetime", new Date(), "ffileid", path,
                    "fattachmentname", att[0], "fextname", att[1], "fattachmentsize", 1L);
        }
        FormView parent = view("demo_contract", Collections.emptyMap());
        // The template files are a 100-byte docx, a pdf of 20971520 bytes (20 × 1024 × 1024, or 20
        // MiB) and a 10-byte gif. Only the docx is expected in the result, so the large pdf and
        // the gif are dropped.
        parent.getPageCache().put("contractAtt", "{\"data\":[{\"fileName\":\"模板.docx\",\"fileType\":\"docx\",\"fileSize\":100},"
                + "{\"fileName\":\"大.pdf\",\"fileType\":\"pdf\",\"fileSize\":20971520},{\"fileName\":\"图.gif\",\"fileType\":\"gif\",\"fileSize\":10}]}");
        Map<String, Object> params = new HashMap<>();
        params.put("businessobject", "demo_contract");
        params.put("pageId", parent.getPageId());
        FormView tda = view("cvp_tda_info", params);
        TdaUtils.tdaCustomOpreat(tda, "getAttachmentList", billId);
        List<AttachmentVO> lists = (List<AttachmentVO>) sent(tda, "customtda", "getAttachmentList");
        // The template group comes first in the returned list, followed by the panel group keyed
        // attachmentpanel.
        assertEquals("合同模板附件", lists.get(0).getName());
        assertEquals("[\"模板.docx\"]", JSON.toJSONString(lists.get(0).getData().stream().map(a -> a.getFileName()).toArray()));
        assertEquals("attachmentpanel", lists.get(1).getKey());
        assertEquals("合同附件", lists.get(1).getName());
        // Only one of the two saved files is listed. Its name is checked in the IeUtils call
        // below, where the listed file is the pdf.
        assertEquals(1, lists.get(1).getData().size());
        assertEquals("管理员", lists.get(1).getData().get(0).getCreator());

        // The same params are used on a cvp_ie_info view through IeUtils.customOperate. Here the
        // template group comes back empty, while the panel group starts with the saved pdf. The
        // results are still read from the control named customtda.
        FormView ie = view("cvp_ie_info", params);
        IeUtils.customOperate(ie, "getAttachmentList", billId);
        lists = (List<AttachmentVO>) sent(ie, "customtda", "getAttachmentList");
        assertTrue(lists.get(0).getData().isEmpty());
        assertEquals("合同正文.pdf", lists.get(1).getData().get(0).getFileName());
    }
}
