/*
 * Checks rules that need no service or stored data: the current yearly subscription period and
 * date parsing, custom page ranges, file type from content, character width and look-alike
 * conversion with similarity, preset answer mapping, and the licence check. Dates pass through the
 * system default time zone at start of day, so they compare as calendar days.
 */
package kd.ai.cvp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.Enum.perset.IDCBEnum;
import kd.ai.cvp.entity.distinguish.OcrAlgoDistingshInfo;
import kd.bos.exception.KDBizException;

/**
 * 不依赖服务与数据的规则：订阅周期、自定义页码、文件类型、字符转换与相似度、预置识别结果转换、许可
 */
class RulesTest {

    private static Date date(LocalDate d) {
        return Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static LocalDate local(Date d) {
        return d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    @Test
    void subscriptionPeriod() {
        LocalDate today = LocalDate.now();
        // 年度周期内部：当前周期从最近一个周年日开始
        LocalDate begin = today.minusYears(1).minusDays(30);
        // Begin is one year and 30 days ago and end is three years after that, so the last
        // anniversary was 30 days ago and the period runs one year from it.
        Map<String, Date> inside = DateUtils.getCurrentSubScriptionDate(date(begin), date(begin.plusYears(3)));
        assertEquals(today.minusDays(30), local(inside.get("beginDate")));
        assertEquals(today.minusDays(30).plusYears(1), local(inside.get("expireDate")));
        // 周期第一天
        LocalDate anniversary = today.minusYears(1);
        // When today is the anniversary, the period starts today; this variant returns dates as
        // strings in LocalDate.toString form.
        Map<String, String> first = DateUtils.getCurrentSubscriptionDateStr(date(anniversary), date(anniversary.plusYears(3)));
        assertEquals(today.toString(), first.get("beginTimeStr"));
        assertEquals(today.plusYears(1).toString(), first.get("expireStr"));
        // 首个不足一年的周期从订阅开始日算起
        LocalDate partialBegin = today.minusDays(30);
        // End is 18 months away, so the expected first period starts on the begin date and ends 6
        // months from today, one whole year before the end.
        Map<String, Date> partial = DateUtils.getCurrentSubScriptionDate(date(partialBegin), date(today.plusMonths(18)));
        assertEquals(partialBegin, local(partial.get("beginDate")));
        assertEquals(today.plusMonths(6), local(partial.get("expireDate")));
    }

    @Test
    void formattedDates() {
        // 带时间的字符串不能只按日期前缀解析
        assertEquals(date(LocalDate.of(2023, 5, 6)).getTime() + (14 * 3600 + 30 * 60 + 15) * 1000L,
                DateUtils.parseFormatedDate("2023/05/06 14:30:15").getTime());
        // The year-month-day form with Chinese markers parses to midnight of that day.
        assertEquals(date(LocalDate.of(2023, 5, 6)), DateUtils.parseFormatedDate("2023年05月06日"));
    }

    @Test
    void customPageRanges() {
        Set<String> pages = new HashSet<>();
        // Pages are added to the passed set as strings and ranges expand, so "3-5" adds 3, 4 and
        // 5.
        CommonUtil.validAndGetInputPages(pages, "1,3-5");
        assertEquals(new TreeSet<>(Arrays.asList("1", "3", "4", "5")), new TreeSet<>(pages));
        Set<String> fullWidth = new HashSet<>();
        // A full-width comma separates pages as well.
        CommonUtil.validAndGetInputPages(fullWidth, "2，7");
        assertEquals(new TreeSet<>(Arrays.asList("2", "7")), new TreeSet<>(fullWidth));

        // Empty input, a trailing empty entry, a descending range and a range with two dashes each
        // throw.
        assertEquals("输入内容为空,请输入后再试。", refused(""));
        assertEquals("输入内容包含空页，请重新输入。", refused("1,2,"));
        assertEquals("自定义提取范围无效，请按提示输入。", refused("5-3"));
        assertEquals("自定义提取范围无效，请按提示输入。", refused("1-2-3"));
    }

    /**
     * Returns the message of the KDBizException the input must cause.
     */
    private static String refused(String input) {
        return assertThrows(KDBizException.class, () -> CommonUtil.validAndGetInputPages(new HashSet<>(), input)).getMessage();
    }

    @Test
    void fileTypeFromContent() throws Exception {
        byte[] pdf = "%PDF-1.4\n".getBytes();
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
        byte[] bmp = {'B', 'M', 0x36, 0x10, 0, 0};
        // validFileType returns an empty string when content matches the extension and the
        // mismatch message otherwise. validFileTypeInTypes is true when content matches any listed
        // type.
        assertEquals("", StreamHandleUtils.validFileType(new ByteArrayInputStream(pdf), "pdf"));
        assertEquals("文件流格式与文件后缀格式不一致，文件校验失败", StreamHandleUtils.validFileType(new ByteArrayInputStream(png), "pdf"));
        assertTrue(StreamHandleUtils.validFileTypeInTypes(new ByteArrayInputStream(bmp), Arrays.asList("jpg", "bmp")));
        assertFalse(StreamHandleUtils.validFileTypeInTypes(new ByteArrayInputStream(png), Arrays.asList("pdf", "doc")));
    }

    @Test
    void widthShapeConversionAndSimilarity() throws Exception {
        // toDBC turns full-width letters, digits and the full-width space into half-width; toSBC
        // does the reverse.
        assertEquals("ABC 12", OcrStringUtils.toDBC("ＡＢＣ　１２"));
        assertEquals("ＡＢＣ　１２", OcrStringUtils.toSBC("ABC 12"));
        // 形近字按字典转换为同一形码
        assertEquals(OcrStringUtils.strConversion("张己"), OcrStringUtils.strConversion("张已"));
        OcrStringSimilarityUitls similarity = OcrStringSimilarityUitls.getInstance();
        // One of four characters differs, and the expected 0.75 equals 1 - 1/4.
        assertEquals(0.75, similarity.similarity("金蝶软件", "金蝶软体"), 1e-9);
        // After conversion, the look-alike pair compares as identical, with similarity 1.0.
        assertEquals(1.0, similarity.similarity(OcrStringUtils.strConversion("土木工程"), OcrStringUtils.strConversion("士木工程")), 1e-9);
        // A null argument throws KDBizException.
        assertThrows(KDBizException.class, () -> similarity.distance(null, "a"));
    }

    @Test
    void presetAnswerMapping() throws Exception {
        String fields = "{\"errorCode\":0,\"description\":\"ok\",\"requestId\":\"r1\",\"data\":{\"resource\":"
                + "{\"name\":\"张三\",\"sex\":\"男\",\"invoiceType\":\"x\"}}}";
        // Fields under data.resource are renamed to the enum's Chinese labels in the recognition
        // area.
        OcrAlgoDistingshInfo info = PresetTemplateUtils.algoInfoConvert(IDCBEnum.class, fields);
        assertEquals(0, info.getErrorCode());
        assertEquals("张三", info.getData().getOcrResult().getRecognitionArea().get("姓名"));
        assertEquals("男", info.getData().getOcrResult().getRecognitionArea().get("性别"));

        // Fields may also arrive under data.recongnizeDetail.
        String detail = "{\"errorCode\":0,\"requestId\":\"r2\",\"data\":{\"recongnizeDetail\":{\"idNum\":\"110101199001011234\"}}}";
        Map<String, Object> area = PresetTemplateUtils.algoInfoConvert(IDCBEnum.class, detail).getData().getOcrResult().getRecognitionArea();
        assertEquals("110101199001011234", area.get("身份证号"));

        // 多条识别结果合在一起，前面各条的字段不丢失
        String items = "{\"errorCode\":0,\"requestId\":\"r4\",\"data\":[{\"name\":\"李四\"},{\"idNum\":\"110101199001011234\"}]}";
        Map<String, Object> merged = PresetTemplateUtils.algoInfoConvert(IDCBEnum.class, items).getData().getOcrResult().getRecognitionArea();
        assertEquals("李四", merged.get("姓名"));
        assertEquals("110101199001011234", merged.get("身份证号"));

        // A nonzero errorCode keeps the code and description and leaves data null.
        OcrAlgoDistingshInfo error = PresetTemplateUtils.algoInfoConvert(IDCBEnum.class,
                "{\"errorCode\":30003,\"description\":\"图片无法识别\",\"requestId\":\"r3\"}");
        assertEquals(30003, error.getErrorCode());
        assertEquals("图片无法识别", error.getDescription());
        assertNull(error.getData());
    }

    @Test
    void licenceRefused() {
        // No licence is present, so the preset-template call check throws with the purchase
        // message.
        KDBizException e = assertThrows(KDBizException.class, () -> LicenseUtils.checkOcrCall(SourceTypeEnum.PRESETTEMPLATE));
        assertEquals("未获得视觉识别服务许可，请先购买。", e.getMessage());
    }
}
