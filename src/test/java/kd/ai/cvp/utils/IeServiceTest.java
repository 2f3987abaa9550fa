/*
 * Runs information extraction against a local algorithm server in four stages. A test-mode form
 * view starts extractions, the new task id is read back from the messages sent to the customtda
 * control, and the task is polled until it stops running. Page selection decides which pages come
 * back, and a bad selection is refused with a tip and a break-off message. Business mode checks
 * the relate configuration before the licence. The last test saves history rows for two started
 * tasks and lets the pull service finish them. All tests share one twelve-page PDF, uploaded once
 * before any test runs.
 */
package kd.ai.cvp.utils;

import static kd.ai.cvp.CvpTestSupport.docx;
import static kd.ai.cvp.CvpTestSupport.pdf;
import static kd.ai.cvp.CvpTestSupport.png;
import static kd.ai.cvp.CvpTestSupport.save;
import static kd.ai.cvp.CvpTestSupport.sent;
import static kd.ai.cvp.CvpTestSupport.upload;
import static kd.ai.cvp.CvpTestSupport.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import cvpstub.AlgoServer;
import kd.ai.cvp.common.IeRecognizeVO;
import kd.ai.cvp.entity.ie.TieExtractData;
import kd.ai.cvp.entity.ie.TieViewResult;
import kd.ai.cvp.task.TiePullResultService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 信息提取：调试提取与页码选择、业务提取的关联设置与许可、提取结果拉取
 */
class IeServiceTest {

    /**
     * Shared by all tests and stopped after the last one.
     */
    private static AlgoServer algo;
    /**
     * Location string returned by upload for the twelve-page PDF, passed as the file url in every
     * extraction of it.
     */
    private static String twelvePages;

    @BeforeAll
    static void startService() throws Exception {
        // Started on port 0 and its real port read back, so the property below points the code
        // under test at this server.
        algo = AlgoServer.start(0);
        System.setProperty("cvp.ocr.service.host", "http://127.0.0.1:" + algo.getPort());
        // Page n carries the one line "pagen: content n", which later checks expect back as
        // tieInfo key pagen, e.g. page12 with "content 12".
        String[][] pages = new String[12][];
        for (int i = 0; i < 12; i++) {
            pages[i] = new String[]{"page" + (i + 1) + ": content " + (i + 1)};
        }
        twelvePages = upload("report.pdf", pdf(pages));
    }

    @AfterAll
    static void stopService() {
        algo.stop();
    }

    /**
     * The ie_test_task operate type selects test mode, which the init check below expects to see
     * reported back as viewType.
     */
    private static FormView testView() {
        Map<String, Object> params = new HashMap<>();
        params.put("ie_operate_type", "ie_test_task");
        params.put("businessconfig", "A");
        return view("cvp_ie_info", params);
    }

    /**
     * Builds the startExtract payload. Type picks the page mode (1, 2 or 3 below), and
     * freeSelection holds the custom range, such as "1,3-4", used with type 3.
     */
    private static String extract(int type, String free, String name, String url) {
        return String.format("{\"file\":{\"url\":\"%s\",\"fileName\":\"%s\"},\"pageSelection\":{\"type\":%d,\"freeSelection\":\"%s\"}}",
                url, name, type, free);
    }

    /**
     * Scans everything sent to customtda and keeps the last message with a startExtract key, whose
     * value is the new task id. Returns null when no extraction was started.
     */
    private static String lastStarted(FormView view) {
        Object last = ((CustomControl) view.getControl("customtda")).getSent().stream()
                .filter(m -> ((Map<?, ?>) m).containsKey("startExtract")).reduce((a, b) -> b).orElse(null);
        return last == null ? null : (String) ((Map<?, ?>) last).get("startExtract");
    }

    /**
     * Asks for progress up to 150 times with 200 ms pauses, about 30 seconds, and returns the
     * content as soon as the status is anything but "running".
     */
    private static TieExtractData poll(FormView view, String taskId) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            IeUtils.customOperate(view, "polling", "{\"taskId\":\"" + taskId + "\"}");
            TieViewResult result = (TieViewResult) sent(view, "customtda", "polling");
            if (!"running".equals(result.getStatus())) {
                return result.getFileContent();
            }
            Thread.sleep(200);
        }
        throw new AssertionError("extraction still running");
    }

    /**
     * A TreeSet sorts the page numbers and collapses duplicates, giving strings such as "[1, 3,
     * 4]".
     */
    private static String pagesOf(TieExtractData data) {
        return data.getTieDocContents().stream().map(c -> c.getPageNum()).collect(Collectors.toCollection(TreeSet::new)).toString();
    }

    @Test
    void testModeExtraction() throws Exception {
        FormView view = testView();
        IeUtils.customOperate(view, "init", "");
        assertEquals("ie_test_task", JSON.parseObject(JSON.toJSONString(sent(view, "customtda", "init"))).getString("viewType"));

        // Type 1 on twelve pages is expected to give pages 1 to 5 and 8 to 12, so pages 6 and 7
        // are left out.
        IeUtils.customOperate(view, "startExtract", extract(1, "", "report.pdf", twelvePages));
        TieExtractData first = poll(view, lastStarted(view));
        assertEquals("success", first.getStatus());
        assertEquals("[1, 2, 3, 4, 5, 8, 9, 10, 11, 12]", pagesOf(first));
        assertEquals("content 12", ((Map<?, ?>) first.getTieInfo()).get("page12"));
        assertTrue(first.getTieImages().get(0).getImagePath().contains("kd_cs_ticket="));

        // Type 2 returns all twelve pages, and type 3 returns exactly the pages of the custom
        // range.
        IeUtils.customOperate(view, "startExtract", extract(2, "", "report.pdf", twelvePages));
        assertEquals(12, poll(view, lastStarted(view)).getTieDocContents().size());
        IeUtils.customOperate(view, "startExtract", extract(3, "1,3-4", "report.pdf", twelvePages));
        assertEquals("[1, 3, 4]", pagesOf(poll(view, lastStarted(view))));

        // Each case pairs a payload with the tip it must give: a docx is not a supported format,
        // "2-13" runs past page 12, "0-2" starts at page zero, and "a-b" is not numeric. The
        // repeated list is 26 + 1 + 26 = 53 characters, over the 50-character limit.
        String[][] refused = {
                {extract(2, "", "a.docx", upload("a.docx", docx("x"))), "待提取的文件格式不是系统支持的格式，请确认后再试。"},
                {extract(3, "2-13", "report.pdf", twelvePages), "自定义提取范围大于文件页数，请重新输入后再试。"},
                {extract(3, "0-2", "report.pdf", twelvePages), "自定义提取范围无效，请按提示输入。"},
                {extract(3, "a-b", "report.pdf", twelvePages), "自定义提取范围输入错误，请按要求输入提取范围。"},
                {extract(3, "1,2,3,4,5,6,7,8,9,10,11,12,1,2,3,4,5,6,7,8,9,10,11,12", "report.pdf", twelvePages),
                        "自定义提取范围输入内容不能超过50个字符,请按要求重新尝试。"}};
        for (String[] c : refused) {
            // A new view per case, so getMessages holds only that case's tip.
            FormView refusedView = testView();
            IeUtils.customOperate(refusedView, "startExtract", c[0]);
            assertEquals("[tip: " + c[1] + "]", refusedView.getMessages().toString());
            // Each refusal also sends ieBreakOff set to true to the control.
            assertEquals(Boolean.TRUE, sent(refusedView, "customtda", "ieBreakOff"));
        }

        // The region is a PNG of the text "Total 42" sent as a data URL. Recognize echoes the
        // shape id and returns the text read from the image.
        String region = Base64.getEncoder().encodeToString(png("Total 42"));
        IeUtils.customOperate(view, "recognize", "{\"shapeId\":\"s1\",\"pageNum\":2,\"requestData\":\"data:image/png;base64," + region + "\"}");
        IeRecognizeVO recognized = (IeRecognizeVO) sent(view, "customtda", "recognize");
        assertEquals("s1", recognized.getShapeId());
        assertEquals("Total 42", recognized.getResponseData());
    }

    @Test
    void businessModeExtraction() {
        Map<String, Object> params = new HashMap<>();
        params.put("ie_operate_type", "ie_bill_task");
        params.put("businessobject", "bill_ie_unrelated");
        FormView unrelated = view("cvp_ie_info", params);
        IeUtils.customOperate(unrelated, "startExtract", extract(2, "", "report.pdf", twelvePages));
        assertEquals("[tip: 该业务对象未做提取关联设置，请先设置。]", unrelated.getMessages().toString());

        // An entity object row plus an empty relate configuration get past the relate check to the
        // licence check.
        save("bos_entityobject", "id", "bill_ie_related", "name", "已关联单据");
        save("cvp_ie_relateconfig", "businessobj", "bill_ie_related", "relateconfig", "{}");
        params.put("businessobject", "bill_ie_related");
        FormView related = view("cvp_ie_info", params);
        IeUtils.customOperate(related, "startExtract", extract(2, "", "report.pdf", twelvePages));
        assertEquals("[tip: 未获得视觉识别服务许可，请先购买。]", related.getMessages().toString());
        assertEquals(Boolean.TRUE, sent(related, "customtda", "ieBreakOff"));
    }

    /**
     * Saves a running history row tied to the task id and returns the row id.
     */
    private static long history(String taskId) {
        return save("cvp_ie_history", "billno", "IE-P-" + taskId, "billid", 8800L, "creator", 1L, "billcreatedate", new Date(),
                "billdoc", "report.pdf", "billdocpath", twelvePages, "extractstatus", "running", "taskid", taskId,
                "businessobj", "demo_contract");
    }

    @Test
    void pullingResults() throws Exception {
        FormView view = testView();
        // The custom range "2" makes the good task yield page 2 only, which the checks after
        // pulling rely on.
        IeUtils.customOperate(view, "startExtract", extract(3, "2", "report.pdf", twelvePages));
        String good = lastStarted(view);
        // Uploaded as broken.png; the test expects this task's history row to end with status
        // error.
        byte[] broken = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 0};
        IeUtils.customOperate(view, "startExtract", extract(2, "", "broken.png", upload("broken.png", broken)));
        String bad = lastStarted(view);
        // 许可通过的业务提取会保存这样的历史记录
        long goodRow = history(good);
        long badRow = history(bad);

        // The pull service writes results into the running history rows. The loop then waits up to
        // 60 × 500 ms, about 30 seconds, for both rows to leave running.
        TiePullResultService.syncPullTieResult(RequestContext.get());
        QFilter running = new QFilter("extractstatus", "=", "running").and("id", "in", new Long[]{goodRow, badRow});
        for (int i = 0; i < 60 && ORM.create().exists("cvp_ie_history", new QFilter[]{running}); i++) {
            Thread.sleep(500);
        }
        DynamicObject done = QueryServiceHelper.queryOne("cvp_ie_history", "extractstatus,billieresult,billenddate",
                new QFilter[]{new QFilter("id", "=", goodRow)});
        assertEquals("success", done.getString("extractstatus"));
        assertEquals("content 2", JSON.parseObject(done.getString("billieresult")).getJSONObject("tieInfo").getString("page2"));
        // The pulled page image gets its own row keyed by task id with its page number, and the
        // file must exist in the image file service.
        DynamicObject image = QueryServiceHelper.queryOne("cvp_tda_task_image", "imagepath,pagenum", new QFilter[]{new QFilter("taskid", "=", good)});
        assertEquals(2, image.getInt("pagenum"));
        assertTrue(FileServiceFactory.getImageFileService().exists(image.getString("imagepath")));
        assertEquals("error", QueryServiceHelper.queryOne("cvp_ie_history", "extractstatus", new QFilter[]{new QFilter("id", "=", badRow)})
                .getString("extractstatus"));
    }
}
