/*
 * Runs OCR recognition on a file held by the attachment service and reshapes the recognition
 * response into maps keyed by business field names. Both entry points follow the same steps. They
 * read the file by path, render a PDF's first page to an image and compress it (or compress an
 * image directly), send it to a recognition endpoint, then pass the parsed response to
 * setAlgoResultData. That method loads the plan's field mapping for the template and renames
 * recognized text through getDataMap. When the response carries tables, it maps their rows through
 * ListToObj. Exceptions inside the entry points are caught, logged and returned as an error
 * result.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.cvp.common.Enum.DistingushComFileTypeEnum;
import kd.ai.cvp.common.Enum.code.AlgoInfoConvertRecognizeEnum;
import kd.ai.cvp.common.Enum.perset.IDCBEnum;
import kd.ai.cvp.common.Enum.perset.IDCFEnum;
import kd.ai.cvp.common.Enum.perset.PersetEnum;
import kd.ai.cvp.entity.AlgoResultDataVO;
import kd.ai.cvp.entity.OcrPlanTemplateField;
import kd.ai.cvp.entity.distinguish.AlgoData;
import kd.ai.cvp.entity.distinguish.OcrAlgoDistingshInfo;
import kd.ai.cvp.entity.distinguish.OcrResult;
import kd.ai.cvp.entity.template.Table;
import kd.ai.cvp.entity.template.TemplateDistInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * <h1>苍穹OCR识别统一入口</h1>
 */
@SuppressWarnings("uncheked")
public class OcrDistinguisUtils {

    private static Log logger = LogFactory.getLog(OcrDistinguisUtils.class);
    /**
     * 自定义模板识别
     *
     * @param imagePath           pdf或者image路径
     * @param templateNumber      模板编号
     */
    public static AlgoResultDataVO distinguishOcrImage(String businessobject, String templateNumber, String imagePath) {

        // Declared outside the try so the catch block can log the raw response text; it is still
        // null if the failure happened before the HTTP call.
        String result = null;
        // All four streams live outside the try so the finally block can close whichever ones were
        // assigned; a branch that was not taken leaves its stream null.
        InputStream originInputStream = null;
        InputStream pdfFirstInputStream = null;
        InputStream imageInputStream = null;
        InputStream zipImageInputStream = null;
        AlgoResultDataVO resultData;

        try {
            List<NameValuePair> list = new ArrayList<>(3);
            // Thrown inside the try, so the caller gets an error result carrying this message
            // rather than an exception.
            if (StringUtils.isEmpty(imagePath)) {
                throw new KDBizException("待识别文件不存在，请稍后重试");
            }
            // Takes the text after the last dot, e.g. "att/scan.PDF" gives "PDF", which matches
            // the PDF type ignoring case; a path with no dot yields the whole path as the suffix.
            String suffixStr = imagePath.substring(imagePath.lastIndexOf('.') + 1);
            String base64 = null;
            originInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(imagePath);
            // 文件转换 PDF转 base64 或者 image转base64
            if(suffixStr.equalsIgnoreCase( DistingushComFileTypeEnum.PDF.getVlaue())) {
                // 1. PDF 获取第一页的 pdf流
                pdfFirstInputStream = OcrControlUtils.getPDFFirstInputStream(originInputStream);
                // 2. pdf流  获取 image流
                imageInputStream = OcrControlUtils.getImageInputStreamByPDFInputStream(pdfFirstInputStream);
                // 3. 是否需要压缩
                zipImageInputStream = OcrControlUtils.getZipImageInputStream(imageInputStream,false);
                // 4. 获取 base64 进行 Http 传值
                base64 = OcrControlUtils.getFileBase64ByIO(zipImageInputStream);
            } else if(Arrays.asList(DistingushComFileTypeEnum.IMAGE.getVlaue().split(",")).contains(suffixStr.toLowerCase())) {
                // 3. 是否需要压缩
                zipImageInputStream = OcrControlUtils.getZipImageInputStream(originInputStream,true);
                // 4. 获取 base64 进行 Http 传值
                base64 = OcrControlUtils.getFileBase64ByIO(zipImageInputStream);
            }
            // 获取本地缓存模板数据
            DynamicObject template = OcrControlUtils.getBindingObjCacheByNumber("cvp_template", templateNumber);
            list.add(new BasicNameValuePair("imageBase64", base64));
            // The recognition model is chosen by the template's algoid value, not by the template
            // number itself.
            list.add(new BasicNameValuePair("ocrId", String.valueOf(template.get("algoid"))));
            // 获取配置参数
            HttpEntity httpEntity =new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
            // 请求算法端,获取识别信息
            result = OcrHttpClientUtils.kdCloudHttpClientPost("/template/recognize", httpEntity);
            // A non-zero error code is reported using the message mapped from the code when one
            // exists, otherwise using the service's own description.
            OcrAlgoDistingshInfo info = JSON.parseObject(result, OcrAlgoDistingshInfo.class);
            if (info.getErrorCode() != 0) {
                String message = AlgoInfoConvertRecognizeEnum.getMessage(info.getErrorCode());
                if (StringUtils.isNotEmpty(message)) {
                    throw new KDBizException(message);
                }
                throw new KDBizException(info.getDescription());
            }
            // 组装结构一致的数据
            resultData = setAlgoResultData(businessobject,template, info);
        } catch (Exception e) {
            // 识别失败，返回错误信息
            resultData = AlgoResultDataVO.resultError(e.getMessage() != null ? e.getMessage() : "OCR Algo Exception");
            logger.error(String.format("模版编号：%s - 自定义模板算法端识别异常,识别结果为: %s", templateNumber, result));
            // Returning here still runs the finally block before the method exits.
            return resultData;
        } finally {
            // 不管如何都要关闭流
            StreamHandleUtils.closeResource(originInputStream);
            StreamHandleUtils.closeResource(pdfFirstInputStream);
            StreamHandleUtils.closeResource(imageInputStream);
            StreamHandleUtils.closeResource(zipImageInputStream);
        }
        return resultData;
    }

    /**
     * 预置模板识别
     *
     * @param imagePath           pdf或者image路径
     * @param templateNumber      模板编号
     * @param api                 算法端Api
     * @param clazz               枚举类型
     */
    public static AlgoResultDataVO distinguishPersetImage(String businessobject, String templateNumber,
        String imagePath, String api, Class<? extends PersetEnum> clazz) {
        String fileBase64 = null;
        InputStream originInputStream = null;
        InputStream pdfFirstInputStream = null;
        InputStream imageInputStream = null;
        InputStream zipImageInputStream = null;
        // 组装识别结果数据，进行输出
        AlgoResultDataVO resultData;
        try {
            if (StringUtils.isEmpty(imagePath)) {
                throw new KDBizException("待识别文件不存在，请稍后重试");
            }
            String suffixStr = imagePath.substring(imagePath.lastIndexOf('.') + 1);
            // Only the bank ticket endpoint reads this flag, to decide whether to send the whole
            // original PDF.
            boolean isPdf = false;
            originInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(imagePath);
            // 文件转换 PDF转 base64 或者 image转base64
            if(suffixStr.equalsIgnoreCase( DistingushComFileTypeEnum.PDF.getVlaue())) {
                isPdf = true;
                // 1. PDF 获取第一页的 pdf流
                pdfFirstInputStream = OcrControlUtils.getPDFFirstInputStream(originInputStream);
                // 2. pdf流  获取 image流
                imageInputStream = OcrControlUtils.getImageInputStreamByPDFInputStream(pdfFirstInputStream);
                // 3. 是否需要压缩
                zipImageInputStream = OcrControlUtils.getZipImageInputStream(imageInputStream,false);
            } else if(Arrays.asList(DistingushComFileTypeEnum.IMAGE.getVlaue().split(",")).contains(suffixStr.toLowerCase())) {
                // 3. 是否需要压缩
                zipImageInputStream = OcrControlUtils.getZipImageInputStream(originInputStream,true);
            }
            // The five-element invoice endpoint receives the compressed image as a stream under
            // the name file; every other endpoint gets a URL-encoded form carrying base64 text.
            HttpEntity httpEntity;
            if ("/vatinvoice/recognition/five".equals(api)) {
                httpEntity = OcrHttpClientUtils.getHttpFileEntity(zipImageInputStream,"file");
            } else {
                List<NameValuePair> list = new ArrayList<>(2) ;
                // 4. 获取 base64 进行 Http 传值
                if (zipImageInputStream != null) {
                    fileBase64 = OcrControlUtils.getFileBase64ByIO(zipImageInputStream);
                }
                // 4. 获取配置参数
                if ("/presetocr/idcard/recognize".equals(api)) {
                    list.add(new BasicNameValuePair("imageData", fileBase64));
                    // The side is picked by the enum class: IDCBEnum sends FRONT, IDCFEnum sends
                    // BACK, and any other class leaves it null.
                    String cardSide = null;
                    if (IDCBEnum.class.equals(clazz)) {
                        cardSide = "FRONT";
                    } else if (IDCFEnum.class.equals(clazz)) {
                        cardSide = "BACK";
                    }
                    list.add(new BasicNameValuePair("cardSide", cardSide));
                } else if("/template/bankTicket".equals(api) || "/presetocr/general/spotting".equals(api)) {
                    // For a bank ticket PDF, the rendered first page is ignored and the full
                    // original file is encoded instead. The first stream was already handed to the
                    // PDF conversion, so it is closed and reopened from the path to read from the
                    // start.
                    if("/template/bankTicket".equals(api) && isPdf) {
                        StreamHandleUtils.closeResource(originInputStream);
                        originInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(imagePath);
                        fileBase64 = OcrControlUtils.getFileBase64ByIO(originInputStream);
                    }
                    // These two endpoints expect the field name imageBase64, while the others use
                    // imageData.
                    list.add(new BasicNameValuePair("imageBase64", fileBase64));
                } else {
                    list.add(new BasicNameValuePair("imageData", fileBase64));
                }
                httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
            }
            // 请求接口获取识别数据
            OcrAlgoDistingshInfo responseVO = PresetTemplateUtils.persetDataChangeByBase64(httpEntity,api,clazz);
            // 获取本地缓存模板数据
            DynamicObject template = OcrControlUtils.getBindingObjCacheByNumber("cvp_template", templateNumber);
            // 组装结构一致的数据
            resultData = setAlgoResultData(businessobject,template, responseVO);
        } catch (Exception e) {
            // Unlike the custom template path, the caller only sees a generic message; the real
            // cause is in the log.
            resultData = AlgoResultDataVO.resultError("OCR Exception");
            logger.error("预置模板识别异常: " + e.getMessage(), e);
            return resultData;
        } finally {
            // 不管如何都要关闭流
            StreamHandleUtils.closeResource(originInputStream);
            StreamHandleUtils.closeResource(pdfFirstInputStream);
            StreamHandleUtils.closeResource(imageInputStream);
            StreamHandleUtils.closeResource(zipImageInputStream);
        }
        return resultData;
    }

    /**
     * <h2> 组装数据结构 </h2>
     */
    public static AlgoResultDataVO setAlgoResultData(String businessobject,DynamicObject template, OcrAlgoDistingshInfo info) {
        // OCR 识别返回
        Map<String, Object> ocrInfo = new HashMap<>(16);
        AlgoResultDataVO resultData;
        // Only a zero error code builds field data; otherwise the code and description are copied
        // into the error result.
        if (info.getErrorCode() == 0) {
            // 1. 获取 OCR Template 方案配置
            List<Map<String, String>> value = getTempaltePlanConfig(businessobject,template);
            // 2. 获取算法端识别数据
            AlgoData data = info.getData();
            OcrResult ocrResult = data.getOcrResult();
            // 3. 获取识别字段数据
            Map<String, Object> recognitionArea = ocrResult.getRecognitionArea();
            // 4. 根据方案字段获取结构一致的数据 (fieldName,value)
            Map<String, Object> text = getDataMap(value, recognitionArea);
            ocrInfo.put("textOcr", text);
            Map<String, List<List<Object>>> tables = ocrResult.getTable();
            // The tablesOcr entry is added only when the response has a table map; ListToObj then
            // walks the template's tables, not the response's.
            if (tables != null) {
                //5. 循环组装识别表格数据
                Map<String, List<Map<String, Object>>> table = ListToObj(businessobject,data,template,value);
                ocrInfo.put("tablesOcr", table);
            }
            resultData = new AlgoResultDataVO(0,"OCR success",ocrInfo);
        } else {
            resultData = new AlgoResultDataVO(info.getErrorCode(),info.getDescription());
        }

        return resultData;
    }

    /**
     * <h2> 获取模板的OCR配置数据</h2>
     *
     * @param planEntityNumber 实体对象
     */
    public static List<Map<String, String>> getTempaltePlanConfig(String planEntityNumber,DynamicObject template) {
        // The plan is found by business object number. Its templateconfig is a JSON object keyed
        // by template primary key as text, e.g. a template with pk 1001 is looked up under "1001".
        DynamicObject plan = OcrControlUtils.getObjByPlanBusinessObject(planEntityNumber);
        String configStr = (String)plan.get("templateconfig");
        JSONObject configMap = JSON.parseObject(configStr);
        String templateNumber = String.valueOf(template.getPkValue());
        Map<String, Object> planConfig = (Map<String, Object>) configMap.get(templateNumber);
        // The entry is turned back into JSON text and parsed as OcrPlanTemplateField. Its value is
        // a list of maps whose first key is a recognized field name and whose value is the
        // business field name.
        OcrPlanTemplateField ocrPlanConfigField = JSON.parseObject(planConfig.toString(), OcrPlanTemplateField.class);
        return ocrPlanConfigField.getValue();
    }

    /**
     * <h2>获取修改后的数据结构</h2>
     *
     * @param value  模板值
     * @param recognitionArea 识别字段
     */
    public static Map<String, Object> getDataMap(List<Map<String, String>> value, Map<String, Object> recognitionArea) {
        Map<String, Object> text = new HashMap<>(16);
        for (Map<String, String> obj : value) {
            // Only the first entry of each config map is used, with its value as the output field
            // name.
            String key = obj.keySet().toArray(new String[0])[0];
            boolean flag = recognitionArea.containsKey(key);
            if (flag) {
                // Example: config {"invoiceNo":"billno"} with recognitionArea {"invoiceNo":"A12"}
                // puts billno=A12. Fields missing from recognitionArea are skipped, and two
                // configs naming the same target keep the later value.
                text.put(obj.get(key), recognitionArea.get(key));
            }
        }
        // Recognized fields mapped to an empty target name all land under the empty key, which is
        // dropped here.
        text.remove("");
        return text;
    }

    private static Map<String, List<Map<String, Object>>> ListToObj(String businessobjectStr, AlgoData data, DynamicObject template, List<Map<String, String>> configs) {
        // The template's temptageinfo JSON supplies each table's name and ordered column names.
        String templateConfigStr = (String) template.get("temptageinfo");
        TemplateDistInfo templateDistInfo = JSON.parseObject(templateConfigStr, TemplateDistInfo.class);
        List<Table> templateTables = templateDistInfo.getDistinguishPos().getTable();
        Map<String, List<Map<String, Object>>> tables = new HashMap<>(3);
        Map<String, List<List<Object>>> infoTables = data.getOcrResult().getTable();
        for (Table table : templateTables) {
            List<Map<String, Object>> list = new ArrayList<>(templateTables.size());
            // Every template table needs a matching entry in the response's table map, because
            // size() is called on it directly.
            List<List<Object>> hangValues = infoTables.get(table.getTableName());
            List<String> fields = table.getTableListName();
            for (int i = 0; i < hangValues.size(); i++) {
                Map<String, Object> obj = new HashMap<>(templateTables.size());
                for (int j = 0; j < fields.size(); j++) {
                    // Cell j of row i is paired with column j, giving keys such as "items.amount"
                    // for table items and column amount. Config keys must use this qualified form,
                    // and each row needs at least as many cells as there are columns.
                    obj.put(table.getTableName() + "." + fields.get(j), hangValues.get(i).get(j));
                }
                Map<String, Object> configObj = new HashMap<>(fields.size());
                for (Map<String, String> configMap : configs) {
                    String key = configMap.keySet().toArray(new String[0])[0];
                    String fieldkey = configMap.get(key);
                    boolean flag = obj.containsKey(key);
                    // Here, unlike getDataMap, an empty target name is skipped rather than stored
                    // and removed afterwards.
                    if(flag && StringUtils.isNotEmpty(fieldkey)) {
                        configObj.put(fieldkey,obj.get(key));
                    }
                }
                configObj.remove("");
                // Rows in which no column maps to a business field are left out, so a table's list
                // can be shorter than the recognized rows.
                if(!configObj.isEmpty()) {
                    list.add(configObj);
                }
            }
            // Each template table gets an entry even when none of its rows survived.
            tables.put(table.getTableName(),list);
        }
        return tables;
    }
}
