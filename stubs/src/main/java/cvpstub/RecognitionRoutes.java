/*
 * Part of the algorithm service stand-in: information extraction and recognition (template, preset and
 * region). The text of a picture comes from the OCR stand-in (Ocr, Tesseract), of a PDF page from PDFBox.
 * Conventions that turn text into fields and tables:
 *   - a line "row <table>: <cell>; <cell>; ..." is a row of the table <table>;
 *   - any other line "<key>: <value>" (or with a full-width colon) is the field <key> with its value.
 * A preset API answers the fields found, whatever the kind of card or bill (cardSide is not used).
 * Error codes: 1001 a parameter is missing, 30004 the picture cannot be read, 20010 it is over 8 MB,
 * 30006 no text was recognised.
 */
package cvpstub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class RecognitionRoutes {

    /** The preset OCR APIs of the service. */
    private static final String[] PRESET_APIS = {"/demission/recognize", "/education/recognize", "/diploma/recognize",
            "/vatinvoice/recognition/five", "/template/bankTicket", "/template/bankTicketWithNlp", "/presetocr/bankcard/recognize",
            "/train/recognition", "/presetocr/idcard/recognize", "/delivery/recognize", "/presetocr/drivingLicense/recognize/front",
            "/presetocr/passport/recognize", "/presetocr/general/detection", "/presetocr/general/recognition",
            "/presetocr/general/spotting", "/table/generalTableRec/pdf"};

    private RecognitionRoutes() {
    }

    static void register(AlgoServer algo) {
        algo.route("/vrsp/tie/createTask", r -> createExtractTask(algo, r));
        algo.route("/vrsp/tie/queryTieDataByTaskIds", r -> queryExtractions(algo, r));
        algo.route("/vrsp/file/batchDownload", r -> zip(algo, r.query.get("fileIdList")));
        algo.route("/template/textRecognize", r -> recognized(r, "imageBase64", "1", false));
        algo.route("/template/recognize", r -> recognized(r, "imageBase64", "1", true));
        for (String api : PRESET_APIS) {
            algo.route(api, r -> recognized(r, null, "2", true));
        }
    }

    /** Fields ("key: value" lines) and tables ("row table: a; b" lines) of a text. */
    static Map<String, Object> fields(String text, Map<String, List<List<Object>>> tables) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (String line : text.split("\\r?\\n")) {
            int colon = line.replace('：', ':').indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String key = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if (key.startsWith("row ") && tables != null) {
                List<Object> cells = new ArrayList<>();
                for (String cell : value.split(";")) {
                    cells.add(cell.trim());
                }
                tables.computeIfAbsent(key.substring(4).trim(), k -> new ArrayList<>()).add(cells);
            } else if (!key.startsWith("row ")) {
                fields.put(key, value);
            }
        }
        return fields;
    }

    private static Object recognized(AlgoServer.Request r, String param, String sourceType, boolean asFields) {
        byte[] data;
        if (r.parts.containsKey("file") && r.parts.get("file").fileName != null) {
            data = r.parts.get("file").data;
        } else {
            String base64 = r.text(param != null ? param : r.parts.containsKey("imageData") ? "imageData" : "imageBase64");
            if (base64 == null || base64.isEmpty()) {
                return AlgoServer.fail(1001, "缺少图片参数");
            }
            data = Base64.getMimeDecoder().decode(base64.replaceFirst("^data:[^,]*,", ""));
        }
        if (data.length > 8 * 1024 * 1024) {
            return AlgoServer.fail(20010, "图片大小超出范围");
        }
        String text;
        try {
            text = String.join("\n", Documents.pageTexts(data));
        } catch (IOException e) {
            return AlgoServer.fail(30004, "图片无法读取：" + e.getMessage());
        }
        if (text.trim().isEmpty()) {
            return AlgoServer.fail(30006, "未识别到文字");
        }
        r.server.count(sourceType, 1);
        Map<String, Object> answer;
        if (!asFields) {
            answer = AlgoServer.ok(text);
        } else if (param == null) {
            answer = AlgoServer.ok(fields(text, null));
        } else {
            Map<String, List<List<Object>>> tables = new LinkedHashMap<>();
            Map<String, Object> ocrResult = new LinkedHashMap<>();
            ocrResult.put("recognitionArea", fields(text, tables));
            ocrResult.put("table", tables);
            answer = AlgoServer.ok(Collections.singletonMap("ocrResult", ocrResult));
        }
        answer.put("requestId", r.requestId);
        return answer;
    }

    private static Object createExtractTask(AlgoServer algo, AlgoServer.Request r) {
        Multipart.Part file = r.parts.get("tieFile");
        String pages = r.text("targetPageNums");
        if (file == null || pages == null) {
            return AlgoServer.fail(1001, "缺少提取文件或页码");
        }
        List<Integer> targets = new ArrayList<>();
        for (String p : pages.split(",")) {
            targets.add(Integer.valueOf(p.trim()));
        }
        targets.sort(null);
        algo.count("4", targets.size());
        return AlgoServer.created(algo.submit(() -> {
            List<String> texts = Documents.pageTexts(file.data);
            List<BufferedImage> images = Documents.pageImages(file.data);
            List<Map<String, Object>> contents = new ArrayList<>();
            List<BufferedImage> selected = new ArrayList<>();
            StringBuilder all = new StringBuilder();
            for (int page : targets) {
                List<Map<String, Object>> layouts = new ArrayList<>();
                for (String line : texts.get(page - 1).split("\\r?\\n")) {
                    if (!line.trim().isEmpty()) {
                        Map<String, Object> layout = new LinkedHashMap<>();
                        layout.put("layoutIdx", layouts.size());
                        layout.put("layoutType", "text");
                        layout.put("texts", Collections.singletonList(line.trim()));
                        layouts.add(layout);
                    }
                }
                Map<String, Object> content = new LinkedHashMap<>();
                content.put("pageDirection", 0);
                content.put("pageNum", page);
                content.put("pageLayouts", layouts);
                contents.add(content);
                selected.add(images.get(page - 1));
                all.append(texts.get(page - 1)).append('\n');
            }
            List<Map<String, Object>> tieImages = algo.storeImages(selected);
            for (int i = 0; i < tieImages.size(); i++) {
                tieImages.get(i).put("pageNum", targets.get(i));
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("tieDocContents", contents);
            result.put("tieInfo", fields(all.toString(), null));
            result.put("tieImages", tieImages);
            return result;
        }));
    }

    private static Object queryExtractions(AlgoServer algo, AlgoServer.Request r) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Object id : r.json().getJSONArray("taskIds")) {
            AlgoServer.Task task = algo.tasks.get(String.valueOf(id));
            if (task != null) {
                Map<String, Object> one = AlgoServer.state(task);
                if ("success".equals(task.status)) {
                    one.putAll(task.result);
                }
                data.add(one);
            }
        }
        return AlgoServer.ok(data);
    }

    private static Object zip(AlgoServer algo, String fileIdList) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String id : fileIdList.split(";")) {
                byte[] image = algo.files.get(Long.valueOf(id.trim()));
                if (image != null) {
                    zip.putNextEntry(new ZipEntry(id.trim() + ".png"));
                    zip.write(image);
                    zip.closeEntry();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
