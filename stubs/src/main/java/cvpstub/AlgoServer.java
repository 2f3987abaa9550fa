/*
 * Stand-in for the remote algorithm service (vision services) that OcrHttpClientUtils calls: an HTTP server
 * on 127.0.0.1 doing the work for real on what it receives. Point the module at it with the system property
 * cvp.ocr.service.host=http://127.0.0.1:PORT. Request signatures are not checked.
 *
 * Information extraction and recognition: see RecognitionRoutes.
 *
 * Document comparison: the text of both documents (see Documents) is compared line by line
 * (java-diff-utils); each change is a detail (replace, insert, delete) with its page numbers and texts; the
 * pages are rendered to images, served by id from /vrsp/file/download. Tasks run in the background:
 * "running", then "success" or "error". Call counts are kept by source type (1 self-designed template,
 * 2 preset template, 3 file difference, 4 information extraction).
 */
package cvpstub;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AlgoServer {

    /** A request: query parameters, body and form parts. */
    static final class Request {
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        final Map<String, Multipart.Part> parts;
        final AlgoServer server;
        final String requestId;

        Request(AlgoServer server, HttpExchange exchange) throws IOException {
            this.server = server;
            this.requestId = exchange.getRequestHeaders().getFirst("X-Request-Id");
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            parts = Multipart.parse(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        }

        JSONObject json() {
            return JSON.parseObject(new String(body, StandardCharsets.UTF_8));
        }

        String text(String name) {
            Multipart.Part part = parts.get(name);
            return part == null ? null : part.text();
        }
    }

    /** A background task: comparison or extraction. */
    static final class Task {
        final String taskId;
        volatile String status = "running";
        volatile String progress = "0";
        volatile Long endDate;
        volatile Map<String, Object> result = new LinkedHashMap<>();

        Task(String taskId) {
            this.taskId = taskId;
        }
    }

    private final HttpServer server;
    private final ExecutorService worker = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "algo-stub-task");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Function<Request, Object>> routes = new HashMap<>();
    final Map<String, Task> tasks = new ConcurrentHashMap<>();
    final Map<Long, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> calls = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());

    private AlgoServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        routes.put("/vrsp/doc/createTask", this::createCompareTask);
        routes.put("/vrsp/doc/queryCompareDataByTaskId", this::queryCompareData);
        routes.put("/vrsp/doc/queryBatchTaskInfos", this::queryBatchTaskInfos);
        routes.put("/vrsp/file/download", r -> files.get(Long.valueOf(r.query.get("fileId"))));
        routes.put("/vrsp/license/queryPageCountByWord", this::pageCount);
        routes.put("/vrsp/tie/queryPageCountByWord", this::pageCount);
        routes.put("/vrsp/license/callApi", r -> {
            JSONObject call = r.json();
            count(call.getString("sourceType"), call.getIntValue("callNum"));
            return ok(true);
        });
        routes.put("/vrsp/license/queryCallNumByType", r -> {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("totalCount", calls.values().stream().mapToLong(AtomicLong::get).sum());
            data.put("selfDesignTemplateCallCount", counted("1"));
            data.put("presetTemplateCallCount", counted("2"));
            data.put("fileDifferenceCallCount", counted("3"));
            data.put("fileExtractCallCount", counted("4"));
            return ok(data);
        });
        RecognitionRoutes.register(this);
    }

    public static AlgoServer start(int port) throws IOException {
        AlgoServer algo = new AlgoServer(port);
        algo.server.start();
        return algo;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void route(String path, Function<Request, Object> handler) {
        routes.put(path, handler);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Function<Request, Object> route = routes.get(exchange.getRequestURI().getPath());
        int status = 200;
        byte[] body;
        try {
            Object answer = route == null ? null : route.apply(new Request(this, exchange));
            if (answer == null) {
                status = 404;
                body = "{\"errorCode\":404,\"description\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
            } else {
                body = answer instanceof byte[] ? (byte[]) answer : JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            body = JSON.toJSONString(fail(500, String.valueOf(e.getMessage()))).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, Object> ok(Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("errorCode", 0);
        answer.put("description", "success");
        answer.put("data", data);
        return answer;
    }

    static Map<String, Object> fail(int code, String description) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("errorCode", code);
        answer.put("description", description);
        return answer;
    }

    void count(String sourceType, long n) {
        calls.computeIfAbsent(sourceType, k -> new AtomicLong()).addAndGet(n);
    }

    private long counted(String sourceType) {
        AtomicLong n = calls.get(sourceType);
        return n == null ? 0L : n.get();
    }

    String newId() {
        return String.valueOf(ids.incrementAndGet());
    }

    /** Starts work in the background; the task ends as "success", or "error" with the failure as progress. */
    Task submit(Work work) {
        Task task = new Task(newId());
        tasks.put(task.taskId, task);
        worker.execute(() -> {
            try {
                task.result = work.run();
                task.progress = "100";
                task.status = "success";
            } catch (Exception e) {
                task.progress = "任务执行失败：" + e.getMessage();
                task.status = "error";
            }
            task.endDate = System.currentTimeMillis();
        });
        return task;
    }

    interface Work {
        Map<String, Object> run() throws Exception;
    }

    /** taskId, status, progress and endDate of a task. */
    static Map<String, Object> state(Task task) {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("taskId", task.taskId);
        state.put("status", task.status);
        state.put("progress", task.progress);
        state.put("endDate", task.endDate);
        return state;
    }

    static Map<String, Object> created(Task task) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("taskId", task.taskId);
        data.put("createTime", System.currentTimeMillis());
        return ok(data);
    }

    /** Stores the page images; returns their ConversionAlgoInfo ({imageId, imagePath, imageWidth, imageHeight, pageNum}). */
    List<Map<String, Object>> storeImages(List<BufferedImage> pages) throws IOException {
        List<Map<String, Object>> images = new ArrayList<>();
        for (int i = 0; i < pages.size(); i++) {
            long imageId = ids.incrementAndGet();
            files.put(imageId, Documents.png(pages.get(i)));
            Map<String, Object> image = new LinkedHashMap<>();
            image.put("imageId", imageId);
            image.put("imagePath", "/vrsp/file/download?fileId=" + imageId);
            image.put("imageWidth", pages.get(i).getWidth());
            image.put("imageHeight", pages.get(i).getHeight());
            image.put("pageNum", i + 1);
            images.add(image);
        }
        return images;
    }

    private Object createCompareTask(Request r) {
        Multipart.Part base = r.parts.get("originalFile");
        Multipart.Part compare = r.parts.get("compareFile");
        if (base == null || compare == null) {
            return fail(1001, "缺少比对文件");
        }
        count("3", 1);
        return created(submit(() -> compare(base.data, compare.data)));
    }

    private Map<String, Object> compare(byte[] baseData, byte[] compareData) throws IOException {
        List<String> basePages = Documents.pageTexts(baseData);
        List<String> comparePages = Documents.pageTexts(compareData);
        List<int[]> baseAt = new ArrayList<>();
        List<int[]> compareAt = new ArrayList<>();
        List<String> baseLines = lines(basePages, baseAt);
        List<String> compareLines = lines(comparePages, compareAt);
        List<Map<String, Object>> details = new ArrayList<>();
        Map<String, Integer> kinds = new HashMap<>();
        TreeSet<Integer> basePagesChanged = new TreeSet<>();
        TreeSet<Integer> comparePagesChanged = new TreeSet<>();
        for (AbstractDelta<String> delta : DiffUtils.diff(baseLines, compareLines).getDeltas()) {
            String type = delta.getType().name().equals("CHANGE") ? "replace" : delta.getType().name().toLowerCase();
            int[] b = at(baseAt, delta.getSource().getPosition());
            int[] c = at(compareAt, delta.getTarget().getPosition());
            Map<String, Object> detail = new LinkedHashMap<>();
            detail.put("diffIndex", details.size() + 1);
            detail.put("diffType", type);
            detail.put("pageNumBase", b[0]);
            detail.put("pageNumCompare", c[0]);
            detail.put("locationBase", b[1]);
            detail.put("locationCompare", c[1]);
            detail.put("contentBase", String.join("\n", delta.getSource().getLines()));
            detail.put("contentCompare", String.join("\n", delta.getTarget().getLines()));
            details.add(detail);
            kinds.merge(type, 1, Integer::sum);
            basePagesChanged.add(b[0]);
            comparePagesChanged.add(c[0]);
        }
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("totalPagebase", basePages.size());
        summary.put("totalpageCompare", comparePages.size());
        summary.put("diffSum", details.size());
        summary.put("diffReplace", kinds.getOrDefault("replace", 0));
        summary.put("diffDelete", kinds.getOrDefault("delete", 0));
        summary.put("diffInsert", kinds.getOrDefault("insert", 0));
        summary.put("diffPageNumBase", basePagesChanged);
        summary.put("diffPageNumCompare", comparePagesChanged);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("diffSummary", summary);
        result.put("diffDetailsList", details);
        result.put("baseImageList", storeImages(Documents.pageImages(baseData)));
        result.put("compareImageList", storeImages(Documents.pageImages(compareData)));
        return result;
    }

    /** The non-blank lines of the pages; at gets {page, line on the page} of each. */
    private static List<String> lines(List<String> pages, List<int[]> at) {
        List<String> lines = new ArrayList<>();
        for (int p = 0; p < pages.size(); p++) {
            int n = 0;
            for (String line : pages.get(p).split("\\r?\\n")) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                    at.add(new int[]{p + 1, ++n});
                }
            }
        }
        return lines;
    }

    private static int[] at(List<int[]> at, int position) {
        if (at.isEmpty()) {
            return new int[]{1, 0};
        }
        return position < at.size() ? at.get(position) : new int[]{at.get(at.size() - 1)[0], at.get(at.size() - 1)[1] + 1};
    }

    private Object queryCompareData(Request r) {
        Task task = tasks.get(r.query.get("taskId"));
        if (task == null) {
            return fail(1002, "任务不存在");
        }
        Map<String, Object> data = state(task);
        data.put("compareData", "success".equals(task.status) ? task.result : null);
        return ok(data);
    }

    private Object queryBatchTaskInfos(Request r) {
        List<Map<String, Object>> infos = new ArrayList<>();
        for (Object id : r.json().getJSONArray("taskIds")) {
            Task task = tasks.get(String.valueOf(id));
            if (task != null) {
                Map<String, Object> info = state(task);
                if ("success".equals(task.status)) {
                    info.put("summary", JSON.toJSONString(task.result.get("diffSummary")));
                    info.put("details", JSON.toJSONString(task.result.get("diffDetailsList")));
                    info.put("baseImageList", task.result.get("baseImageList"));
                    info.put("compareImageList", task.result.get("compareImageList"));
                }
                infos.add(info);
            }
        }
        return ok(infos);
    }

    private Object pageCount(Request r) {
        int total = 0;
        try {
            for (Multipart.Part part : r.parts.values()) {
                if (part.fileName != null) {
                    total += Documents.pageCount(part.data);
                }
            }
        } catch (IOException e) {
            return fail(1003, "文件无法解析：" + e.getMessage());
        }
        return total == 0 ? fail(1001, "缺少文件") : ok(total);
    }
}
