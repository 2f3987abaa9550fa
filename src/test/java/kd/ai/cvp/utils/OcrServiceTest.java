/*
 * Checks recognition against a local algorithm server, using one plan that ties six templates of
 * one bill to field mappings. Custom-template recognition turns text into bill fields and table
 * rows from PNG and PDF input, and reports failures in repMessage. Preset recognition runs each
 * preset model with its own template mapping. The form tests push preset results to the
 * customtexttable control. Setup saves the bill entity, the templates and the plan once, before
 * any test.
 */
package kd.ai.cvp.utils;

import static kd.ai.cvp.CvpTestSupport.pdf;
import static kd.ai.cvp.CvpTestSupport.png;
import static kd.ai.cvp.CvpTestSupport.save;
import static kd.ai.cvp.CvpTestSupport.sent;
import static kd.ai.cvp.CvpTestSupport.upload;
import static kd.ai.cvp.CvpTestSupport.view;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cvpstub.AlgoServer;
import kd.ai.cvp.common.Enum.AlgoApiEnum;
import kd.ai.cvp.common.Enum.perset.BRNlpEnum;
import kd.ai.cvp.common.Enum.perset.BankCardEnum;
import kd.ai.cvp.common.Enum.perset.InvoiceFivEnum;
import kd.ai.cvp.common.Enum.plugin.AlgoMapClassEnum;
import kd.ai.cvp.entity.AlgoResultDataVO;
import kd.ai.cvp.entity.distinguish.AlgoData;
import kd.bos.form.FormView;

/**
 * 识别：自定义模板识别（图片与PDF、表格、错误码）、预置模板识别与测试
 */
class OcrServiceTest {

    private static final String BILL = "bill_ocr";
    private static AlgoServer algo;

    @BeforeAll
    static void startService() {
        try {
            algo = AlgoServer.start(0);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("cvp.ocr.service.host", "http://127.0.0.1:" + algo.getPort());
        save("bos_entityobject", "id", BILL, "name", "识别单据");
        JSONObject config = new JSONObject();
        // Plan config keys are the saved template ids. The invoice template also declares an items
        // table whose name and qty columns map to material and qty.
        config.put(template("TPL-INV", "{\"distinguishPos\":{\"table\":[{\"tableName\":\"items\",\"tableListName\":[\"name\",\"qty\"]}]}}"),
                mapping("invoiceNo", "billno", "buyer", "name", "items.name", "material", "items.qty", "qty"));
        config.put(template("TPL-IDF", null), mapping("姓名", "name", "性别", "sex", "身份证号", "idno"));
        config.put(template("TPL-IDB", null), mapping("发证机关", "authority", "证件有效期", "validdate"));
        config.put(template("TPL-BC", null), mapping("卡号", "cardno"));
        config.put(template("TPL-VAT", null), mapping("开票号码", "invoiceno", "不含税金额", "amount"));
        config.put(template("TPL-BR", null), mapping("收款人户名", "payee", "交易金额", "amount"));
        // One plan for the bill holds every template's mapping; the recognition calls below pass
        // only the bill and a template number.
        save("cvp_plan", "number", "OCR-PLAN", "businessobject", BILL, "templateconfig", config.toJSONString());
    }

    @AfterAll
    static void stopService() {
        algo.stop();
    }

    /**
     * Saves a template whose algorithm id is "ocr-" plus its number, and returns the new row id as
     * a string for use as a plan config key.
     */
    private static String template(String number, String tagInfo) {
        return String.valueOf(save("cvp_template", "number", number, "name", number, "bindingdata", "1", "algoid", "ocr-" + number,
                "temptageinfo", tagInfo));
    }

    /**
     * Turns alternating source and target names into {"value":[{source:target},...]}; e.g.
     * ("卡号","cardno") gives one entry.
     */
    private static JSONObject mapping(String... pairs) {
        JSONObject value = new JSONObject();
        java.util.List<Map<String, String>> list = new java.util.ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) {
            list.add(Collections.singletonMap(pairs[i], pairs[i + 1]));
        }
        value.put("value", list);
        return value;
    }

    /**
     * Fails with the service message when repCode is not 0; otherwise returns the data as a JSON
     * object.
     */
    private static JSONObject data(AlgoResultDataVO result) {
        assertEquals(0, result.getRepCode(), result.getRepMessage());
        return (JSONObject) JSON.toJSON(result.getData());
    }

    @Test
    void customTemplateRecognition() throws Exception {
        // The expected table shows each "row items:" line becoming one row, with its two values
        // landing in material and qty.
        String[] lines = {"invoiceNo: 778899", "buyer: ACME LTD", "row items: Pen; 2", "row items: Ink; 5"};
        JSONObject expectedText = JSON.parseObject("{\"billno\":\"778899\",\"name\":\"ACME LTD\"}");
        Object expectedTable = JSON.parse("[{\"material\":\"Pen\",\"qty\":\"2\"},{\"material\":\"Ink\",\"qty\":\"5\"}]");
        JSONObject fromPng = data(OcrDistinguisUtils.distinguishOcrImage(BILL, "TPL-INV", upload("inv.png", png(lines))));
        assertEquals(expectedText, fromPng.getJSONObject("textOcr"));
        assertEquals(expectedTable, fromPng.getJSONObject("tablesOcr").getJSONArray("items"));
        // PDF input must give the same text fields as PNG input.
        JSONObject fromPdf = data(OcrDistinguisUtils.distinguishOcrImage(BILL, "TPL-INV", upload("inv.pdf", pdf(lines))));
        assertEquals(expectedText, fromPdf.getJSONObject("textOcr"));

        // A blank image and an empty file path each come back as a result carrying its own
        // message, not as an exception.
        AlgoResultDataVO blank = OcrDistinguisUtils.distinguishOcrImage(BILL, "TPL-INV", upload("blank.png", png()));
        assertEquals("图片内容不完整，请重新上传待识别图片。", blank.getRepMessage());
        assertEquals("待识别文件不存在，请稍后重试", OcrDistinguisUtils.distinguishOcrImage(BILL, "TPL-INV", "").getRepMessage());
    }

    /**
     * Looks up the algorithm path and result class from the model number, recognizes the uploaded
     * file with the given template, and returns only the textOcr part.
     */
    private static JSONObject preset(String template, String model, String name, byte[] file) {
        return data(OcrDistinguisUtils.distinguishPersetImage(BILL, template, upload(name, file), AlgoApiEnum.getValue(model),
                AlgoMapClassEnum.getValue(model))).getJSONObject("textOcr");
    }

    @Test
    void presetRecognition() throws Exception {
        // Each case renders labelled lines and expects the values under the bill fields the
        // template's mapping targets, e.g. the ID number arriving as idno.
        JSONObject front = preset("TPL-IDF", "OPM-IDCardFront", "front.png", png("name: ZHANG SAN", "sex: M", "idNum: 110101199001011234"));
        assertEquals("ZHANG SAN", front.getString("name"));
        assertEquals("M", front.getString("sex"));
        assertEquals("110101199001011234", front.getString("idno"));
        JSONObject back = preset("TPL-IDB", "OPM-IdCardBack", "back.png", png("authority: CITY POLICE", "validDate: 2020.01.01-2040.01.01"));
        assertEquals("CITY POLICE", back.getString("authority"));
        assertEquals("6222020200112233", preset("TPL-BC", "OPM-BankCard", "card.png", png("cardNo: 6222020200112233")).getString("cardno"));
        JSONObject vat = preset("TPL-VAT", "OPM-Invoice", "vat.png", png("fphm: 01234567", "fpje: 100.00"));
        assertEquals("01234567", vat.getString("invoiceno"));
        assertEquals("100.00", vat.getString("amount"));
        // The bank receipt is read from a PDF, so preset recognition is checked on PDF input too.
        JSONObject receipt = preset("TPL-BR", "OPM-BankReceipt", "receipt.pdf", pdf(new String[]{"fpayeeName: ACME LTD", "famount: 250.00"}));
        assertEquals("ACME LTD", receipt.getString("payee"));
        assertEquals("250.00", receipt.getString("amount"));
    }

    @Test
    void presetTestOnForm() throws Exception {
        FormView view = view("cvp_perset_template_test", Collections.emptyMap());
        // persetDistinguishTest reads its image from the base64Str page cache entry, so that entry
        // is set before each call.
        view.getPageCache().put("base64Str", Base64.getEncoder().encodeToString(png("cardNo: 6222020200112233", "validDate: 12/30")));
        PresetTemplateUtils.persetDistinguishTest(view, "/presetocr/bankcard/recognize", BankCardEnum.class);
        // The result is sent to customtexttable under modelTest, with the recognized fields under
        // ocrData keyed by Chinese labels.
        AlgoData shown = (AlgoData) ((Map<?, ?>) sent(view, "customtexttable", "modelTest")).get("ocrData");
        assertEquals("12/30", shown.getOcrResult().getRecognitionArea().get("有效期"));

        view.getPageCache().put("base64Str", Base64.getEncoder().encodeToString(png("fphm: 99887766")));
        PresetTemplateUtils.persetDistinguishTest(view, "/vatinvoice/recognition/five", InvoiceFivEnum.class);
        shown = (AlgoData) ((Map<?, ?>) sent(view, "customtexttable", "modelTest")).get("ocrData");
        assertEquals("99887766", shown.getOcrResult().getRecognitionArea().get("开票号码"));

        // persetDistinguish takes the base64 image directly instead of from the page cache.
        PresetTemplateUtils.persetDistinguish(view, Base64.getEncoder().encodeToString(png("famount: 9.50")), "/template/bankTicket",
                BRNlpEnum.class);
        shown = (AlgoData) ((Map<?, ?>) sent(view, "customtexttable", "modelTest")).get("ocrData");
        assertEquals("9.50", shown.getOcrResult().getRecognitionArea().get("交易金额"));
        // When nothing is recognized, the control gets an errorMessage instead of modelTest data.
        PresetTemplateUtils.persetDistinguish(view, Base64.getEncoder().encodeToString(png()), "/template/bankTicket", BRNlpEnum.class);
        assertEquals("未识别到文字", sent(view, "customtexttable", "errorMessage"));
    }
}
