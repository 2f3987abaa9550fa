/*
 * Drives document comparison end to end against a local AlgoServer HTTP server. It covers
 * test-mode comparisons polled to completion, business-mode rejections, the scheduled task that
 * finishes saved history rows, the PDF page counter, HTTP timeouts, the scheduler's licence check
 * and the usage display. The shared server is started once on a free port, and its address goes
 * into the system property cvp.ocr.service.host; any test that points the property elsewhere
 * restores it in finally. Comparisons run in the background on the server, so start returns a task
 * id and poll repeats the polling operation until the status leaves running.
 */
package kd.ai.cvp.utils;

import static kd.ai.cvp.CvpTestSupport.docx;
import static kd.ai.cvp.CvpTestSupport.pdf;
import static kd.ai.cvp.CvpTestSupport.save;
import static kd.ai.cvp.CvpTestSupport.sent;
import static kd.ai.cvp.CvpTestSupport.upload;
import static kd.ai.cvp.CvpTestSupport.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cvpstub.AlgoServer;
import kd.ai.cvp.entity.tda.CompareData;
import kd.ai.cvp.entity.tda.InitCustomVO;
import kd.ai.cvp.entity.tda.StartComparisonFile;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.ai.cvp.task.TaskStatus;
import kd.ai.cvp.task.TdaCheckScheduledTaskUtils;
import kd.ai.cvp.task.TdaScheduledTask;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormView;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 差异分析与用量：调试比对、业务比对的校验与许可、调度任务、任务检测、用量展示
 */
class TdaServiceTest {

    /**
     * A single server serves the whole class, and the tasks it runs and the calls it counts
     * persist across tests. This is why usageDisplay starts its own server.
     */
    private static AlgoServer algo;

    @BeforeAll
    static void startService() throws Exception {
        // Port 0 lets the system pick a free port; getPort reads the port actually bound.
        algo = AlgoServer.start(0);
        System.setProperty("cvp.ocr.service.host", "http://127.0.0.1:" + algo.getPort());
    }

    @AfterAll
    static void stopService() {
        algo.stop();
    }

    /**
     * Traced line by line against COMPARE: alpha and gamma match, beta line becomes beta line
     * changed (replace), inserted line appears before delta line (insert), and epsilon line is
     * gone at the end (delete). That gives 3 changes, one of each type.
     */
    private static final String[] BASE = {"alpha line", "beta line", "gamma line", "delta line", "epsilon line"};
    private static final String[] COMPARE = {"alpha line", "beta line changed", "gamma line", "inserted line", "delta line"};

    /**
     * Builds the JSON argument of startComparison: baseFile and compareFile, each with a url and a
     * fileName. The values are inserted without escaping, so they must not contain quotes.
     */
    private static String files(String baseName, String baseUrl, String compareName, String compareUrl) {
        return String.format("{\"baseFile\":{\"url\":\"%s\",\"fileName\":\"%s\"},\"compareFile\":{\"url\":\"%s\",\"fileName\":\"%s\"}}",
                baseUrl, baseName, compareUrl, compareName);
    }

    /**
     * A cvp_tda_info view in test mode (tda_operate_type tda_test_task), in which the tests below
     * get comparisons running without saving any plan or licence.
     */
    private static FormView testView() {
        Map<String, Object> params = new HashMap<>();
        params.put("tda_operate_type", "tda_test_task");
        return view("cvp_tda_info", params);
    }

    /** Starts a comparison in test mode; returns its task id. */
    private static String start(FormView view, String args) {
        // The task id is read from the last entry sent to the customtda control, a map keyed
        // startComparison. It must therefore be read right after the call, before anything else is
        // sent.
        TdaUtils.tdaCustomOpreat(view, "startComparison", args);
        return (String) ((Map<?, ?>) ((kd.bos.ext.form.control.CustomControl) view.getControl("customtda")).getSent()
                .get(((kd.bos.ext.form.control.CustomControl) view.getControl("customtda")).getSent().size() - 1)).get("startComparison");
    }

    /**
     * Polls up to 100 times, 200 ms apart (about 20 s plus call time), and returns the first
     * result whose status is not running, whether that is success or error.
     */
    private static CompareData poll(FormView view, String taskId) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            TdaUtils.tdaCustomOpreat(view, "polling", "{\"taskId\":\"" + taskId + "\"}");
            CompareData data = (CompareData) sent(view, "customtda", "polling");
            if (!"running".equals(data.getStatus())) {
                return data;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("task still running: " + taskId);
    }

    @Test
    void testModeComparison() throws Exception {
        FormView view = testView();
        TdaUtils.tdaCustomOpreat(view, "init", "");
        assertEquals("tda_test_task", ((InitCustomVO) sent(view, "customtda", "init")).getViewType());

        // Both files are uploaded first; upload returns the url that files puts into the argument.
        String taskId = start(view, files("a.pdf", upload("a.pdf", pdf(BASE)), "b.pdf", upload("b.pdf", pdf(COMPARE))));
        CompareData result = poll(view, taskId);
        assertEquals("success", result.getStatus());
        // The summary is converted to a JSONObject so its counts can be read by key.
        JSONObject summary = (JSONObject) JSON.toJSON(result.getCompareData().getDiffSummary());
        assertEquals(3, summary.getIntValue("diffSum"));
        assertEquals(1, summary.getIntValue("diffReplace"));
        assertEquals(1, summary.getIntValue("diffInsert"));
        assertEquals(1, summary.getIntValue("diffDelete"));
        String details = JSON.toJSONString(result.getCompareData().getDiffDetailsList());
        // Each detail carries the joined lines of its changed block. The replace pairs the old and
        // new beta lines, the insert is checked on its compare side only, and the delete on its
        // base side only.
        assertTrue(details.contains("\"contentBase\":\"beta line\",\"contentCompare\":\"beta line changed\""), details);
        assertTrue(details.contains("\"contentCompare\":\"inserted line\""), details);
        assertTrue(details.contains("\"contentBase\":\"epsilon line\""), details);
        // Page 1 of the base document. Its image path is expected to carry kd_cs_ticket and to
        // name an entry of the temp file cache. The cached bytes must begin with 0x89, the first
        // byte of the PNG signature.
        ConversionAlgoInfo page = result.getCompareData().getBaseImageList().get(0);
        assertEquals(Integer.valueOf(1), page.getPageNum());
        assertTrue(page.getImagePath().contains("kd_cs_ticket="), page.getImagePath());
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(page.getImagePath())) {
            assertEquals((byte) 0x89, in.readAllBytes()[0]);
        }

        // A second run with Word files in which only the second paragraph differs, so exactly one
        // replace is expected.
        String wordTask = start(view, files("a.docx", upload("a.docx", docx("第一条", "第二条")), "b.docx",
                upload("b.docx", docx("第一条", "第二条（修订）"))));
        CompareData word = poll(view, wordTask);
        assertEquals(1, ((JSONObject) JSON.toJSON(word.getCompareData().getDiffSummary())).getIntValue("diffReplace"));
    }

    /**
     * Business-mode (taskhistoryview) starts that must each end with one tip and a tdaBreakOff of
     * TRUE.
     */
    @Test
    void businessModeChecks() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("tda_operate_type", "taskhistoryview");
        params.put("businessobject", "bill_tda_without_plan");
        // No plan is saved for bill_tda_without_plan. The only message is the missing-plan one,
        // even though /x and /y point at nothing.
        FormView noPlan = view("cvp_tda_info", params);
        TdaUtils.tdaCustomOpreat(noPlan, "startComparison", files("a.pdf", "/x", "b.pdf", "/y"));
        assertEquals("[tip: 差异分析方案已被删除，请配置好差异分析方案后再试！]", noPlan.getMessages().toString());
        assertEquals(Boolean.TRUE, sent(noPlan, "customtda", "tdaBreakOff"));

        // From here on a plan exists for demo_contract, so the rows below get past the plan check.
        save("cvp_tda_plan", "number", "TDA-DEMO", "name", "合同比对", "businessobject", "demo_contract");
        params.put("businessobject", "demo_contract");
        String pdfA = upload("a.pdf", pdf(BASE));
        // Each row holds a startComparison argument and its expected message: a missing compare
        // file, an empty base url, a text file named .pdf, then two valid pairs. The valid Word
        // and PDF pairs both stop at the licence message. The first three rows get file messages
        // instead, so those file checks are reached before the licence one.
        String[][] cases = {
                {files("a.pdf", pdfA, "b.pdf", "/upload/none/b.pdf"), "比对文档b.pdf文件不存在"},
                {files("a.pdf", "", "b.pdf", pdfA), "源文档或比对文档路径为空，请上传后重试！"},
                {files("t.pdf", upload("t.pdf", "plain text".getBytes()), "a.pdf", pdfA), "源文档t.pdf文件格式不是系统支持的格式，请确认后再试。"},
                {files("a.docx", upload("a.docx", docx("一")), "b.docx", upload("b.docx", docx("二"))), "未获得视觉识别服务许可，请先购买。"},
                {files("a.pdf", pdfA, "b.pdf", pdfA), "未获得视觉识别服务许可，请先购买。"}};
        for (String[] c : cases) {
            // A fresh view for each row, so each message list holds only that row's tip.
            FormView view = view("cvp_tda_info", params);
            TdaUtils.tdaCustomOpreat(view, "startComparison", c[0]);
            assertEquals("[tip: " + c[1] + "]", view.getMessages().toString());
            assertEquals(Boolean.TRUE, sent(view, "customtda", "tdaBreakOff"));
        }
    }

    /**
     * Saves a running history row for a task id, the kind of row a licensed business comparison
     * leaves for the scheduled task. It has no result, diff count or end date yet.
     */
    private static long history(String taskId) {
        return save("cvp_tda_task_history", "billid", 9100L, "billno", "HT-S", "billname", "合同", "billcreaterid", 1L,
                "billcreatedate", new Date(), "billoriginaldoc", "a.pdf", "billcomparedoc", "b.pdf", "billstatus", "running",
                "taskid", taskId, "businessobj", "demo_contract");
    }

    /**
     * Reads back the four columns the scheduled task is expected to fill.
     */
    private static DynamicObject row(long id) {
        return QueryServiceHelper.queryOne("cvp_tda_task_history", "billstatus,billtdaresult,billdifnumber,billenddate",
                new QFilter[]{new QFilter("id", "=", id)});
    }

    /**
     * Runs two test-mode tasks on the server, one good and one on a file that is not a document,
     * and waits until both end. It then saves running history rows for them and for a task id the
     * server never issued. One run of TdaScheduledTask should settle all three rows.
     */
    @Test
    void scheduledTaskFinishesSavedComparisons() throws Exception {
        FormView view = testView();
        String good = start(view, files("a.pdf", upload("a.pdf", pdf(BASE)), "b.pdf", upload("b.pdf", pdf(COMPARE))));
        String bad = start(view, files("x.pdf", upload("x.pdf", "not a document".getBytes()), "b.pdf", upload("b.pdf", pdf(COMPARE))));
        poll(view, good);
        // poll(view, good) is only a wait; its outcome is checked through the history row after
        // the scheduled task runs.
        assertEquals("error", poll(view, bad).getStatus());
        // 许可通过的业务比对会保存这样的历史记录
        long goodRow = history(good);
        long badRow = history(bad);
        // AlgoServer's batch query skips ids it does not know, as old-task-7 is; the row is still
        // expected to end as error.
        long oldRow = history("old-task-7");

        new TdaScheduledTask().execute(RequestContext.get(), new HashMap<>());

        DynamicObject finished = row(goodRow);
        assertEquals("success", finished.getString("billstatus"));
        assertEquals(3, finished.getInt("billdifnumber"));
        assertTrue(finished.getString("billtdaresult").contains("\"diffSum\":3"));
        DynamicObjectCollection images = QueryServiceHelper.query("cvp_tda_task_image", "imagepath,sourcefiletype",
                new QFilter[]{new QFilter("taskid", "=", good)});
        // Two image rows, one page each for the base and compare PDFs, and the first one's file is
        // checked in the image file service.
        assertEquals(2, images.size());
        assertTrue(FileServiceFactory.getImageFileService().exists(images.get(0).getString("imagepath")));
        assertEquals("error", row(badRow).getString("billstatus"));
        // AlgoServer puts a failed task's error text into progress, and that text is expected to
        // reach billtdaresult.
        assertTrue(row(badRow).getString("billtdaresult").contains("不支持的文件格式"));
        assertEquals("error", row(oldRow).getString("billstatus"));

        Map<String, Object> params = new HashMap<>();
        params.put("tda_operate_type", "taskhistoryview");
        // Polling a finished saved task from a business-mode view is expected to answer from the
        // saved history and image rows.
        FormView business = view("cvp_tda_info", params);
        TdaUtils.tdaCustomOpreat(business, "polling", "{\"taskId\":\"" + good + "\"}");
        CompareData shown = (CompareData) sent(business, "customtda", "polling");
        assertEquals("success", shown.getStatus());
        assertEquals(1, shown.getCompareData().getCompareImageList().size());
        // Either image path is accepted because the order of the queried image rows is not fixed.
        assertTrue(shown.getCompareData().getBaseImageList().get(0).getImagePath().contains(images.get(0).getString("imagepath"))
                || shown.getCompareData().getBaseImageList().get(0).getImagePath().contains(images.get(1).getString("imagepath")));
    }

    /**
     * Counts the pages of a PDF built from two line arrays, expected to be two pages. It then
     * checks through the /proc/self/fd links that no open descriptor of this process still points
     * at the uploaded file, so the test needs a system with /proc.
     */
    @Test
    void pdfPageCountReleasesFile() throws Exception {
        String path = upload("p.pdf", pdf(BASE, COMPARE));
        assertEquals(2, LicenseUtils.getPageTotalByPDF(new StartComparisonFile(path, "p.pdf")));
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            assertFalse(fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().endsWith(path);
                } catch (IOException e) {
                    return false;
                }
            }));
        }
    }

    /**
     * The ServerSocket never calls accept. Connections still complete into its backlog of 50, but
     * no reply ever comes. The post must fail with KDBizException, and assertTimeoutPreemptively
     * aborts the call after 30 s if it hangs.
     */
    @Test
    void silentServiceTimesOut() throws Exception {
        // 服务接受连接却不应答时，请求超时失败而不是一直等待
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("cvp.ocr.service.host", "http://127.0.0.1:" + silent.getLocalPort());
            assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertThrows(KDBizException.class,
                    () -> OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/license/callApi", new StringEntity("{}"))));
        } finally {
            // Restores the shared server's address for the tests that follow, whether or not the
            // call failed.
            System.setProperty("cvp.ocr.service.host", "http://127.0.0.1:" + algo.getPort());
        }
    }

    @Test
    void scheduleCheckWithoutLicence() {
        // With no licence available, check is expected to succeed and report that the task is not
        // started.
        TaskStatus status = TdaCheckScheduledTaskUtils.check();
        assertTrue(status.isSuccess());
        assertTrue(status.getMessage().contains("无许可 任务不开启"));
    }

    /**
     * A separate server lets the counts start from zero. The four callApi posts add 4, 3, 2 and 1
     * calls to source types 1 to 4, a total of 10. The server reports type 1 as
     * selfDesignTemplateCallCount and type 2 as presetTemplateCallCount, so the labels read
     * labelap 3 (type 2), labelap2 4 (type 1), labelap21 2 (type 3) and labelap23 1 (type 4).
     */
    @Test
    void usageDisplay() throws Exception {
        AlgoServer counting = AlgoServer.start(0);
        String host = "http://127.0.0.1:" + counting.getPort();
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            for (String[] call : new String[][]{{"1", "4"}, {"2", "3"}, {"3", "2"}, {"4", "1"}}) {
                HttpPost post = new HttpPost(host + "/vrsp/license/callApi");
                post.setEntity(new StringEntity("{\"sourceType\":\"" + call[0] + "\",\"callNum\":" + call[1] + "}", ContentType.APPLICATION_JSON));
                // Each response is closed at once; only the counting on the server matters.
                client.execute(post).close();
            }
        }
        FormView view = view("cvp_usage", new HashMap<>());
        for (String key : new String[]{"labelap", "labelap2", "labelap21", "labelap23"}) {
            // The four labels that queryLicenseRemainCount writes to are added by hand before the
            // call.
            view.addControl(key, new Label());
        }
        System.setProperty("cvp.ocr.service.host", host);
        try {
            Map<String, Long> counts = LicenseDosageReqUtils.queryLicenseRemainCount(view, false);
            assertEquals(Long.valueOf(10L), counts.get("total"));
            assertEquals("3", ((Label) view.getControl("labelap")).getText());
            assertEquals("4", ((Label) view.getControl("labelap2")).getText());
            assertEquals("2", ((Label) view.getControl("labelap21")).getText());
            assertEquals("1", ((Label) view.getControl("labelap23")).getText());
            // With the counting server stopped, the next query can't connect and is expected to
            // leave one error tip on the view.
            counting.stop();
            LicenseDosageReqUtils.queryLicenseRemainCount(view, false);
            assertEquals("[error: 查询调用量异常，请联系管理员处理]", view.getMessages().toString());
        } finally {
            // Points the property back at the shared server even if an assertion above failed.
            System.setProperty("cvp.ocr.service.host", "http://127.0.0.1:" + algo.getPort());
        }
    }
}
