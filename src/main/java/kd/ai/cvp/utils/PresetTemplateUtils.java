/*
 * Runs preset OCR templates against the algorithm service and shows the result in a form's custom
 * text-table control. persetDistinguishTest builds the request body from the page-cached base64
 * image according to the endpoint and posts it through persetDataChangeByBase64. algoInfoConvert
 * then turns the JSON reply into an OcrAlgoDistingshInfo, choosing the path by error code.
 * getOneData maps each recognised field through the preset enum's getValue(String) lookup into an
 * AlgoData, merging results when the service returns several objects. persetDistinguish is a
 * shorter path that posts a given image and maps a single object reply directly.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import kd.ai.cvp.common.Enum.perset.IDCBEnum;
import kd.ai.cvp.common.Enum.perset.IDCFEnum;
import kd.ai.cvp.common.Enum.perset.PersetEnum;
import kd.ai.cvp.entity.KdResultVO;
import kd.ai.cvp.entity.OcrPersetAlgoResponseVO;
import kd.ai.cvp.entity.distinguish.AlgoData;
import kd.ai.cvp.entity.distinguish.OcrAlgoDistingshInfo;
import kd.ai.cvp.entity.distinguish.OcrResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class PresetTemplateUtils {

    private static Log LOG = LogFactory.getLog(PresetTemplateUtils.class);

    private PresetTemplateUtils(){
    }

    /**
     * 预置OCR模板测试
     */
    public static void persetDistinguishTest(IFormView view, String api, Class<? extends PersetEnum> clazz) throws Exception {
        // The image must already be in the page cache under "base64Str"; this method does not
        // check it for null before using it.
        String fileBase64 = view.getPageCache().get("base64Str");
        InputStream in = null;
        try {
            HttpEntity httpEntity;
            // Only the "/vatinvoice/recognition/five" endpoint gets the image as a file part named
            // "file", decoded from base64 into a stream; every other endpoint gets a UTF-8 form
            // body.
            if ("/vatinvoice/recognition/five".equals(api)) {
                in = OcrControlUtils.getByteArrayInputStreamByBase64(fileBase64);
                httpEntity = OcrHttpClientUtils.getHttpFileEntity(in, "file");
            } else {
                List<NameValuePair> list = new ArrayList<>(2);
                if ("/presetocr/idcard/recognize".equals(api)) {
                    list.add(new BasicNameValuePair("imageData", fileBase64));
                    // cardSide stays null when the class is neither IDCBEnum nor IDCFEnum;
                    // IDCBEnum maps to FRONT and IDCFEnum to BACK, matched by exact class
                    // equality.
                    String cardSide = null;
                    if (IDCBEnum.class.equals(clazz)) {
                        cardSide = "FRONT";
                    } else if (IDCFEnum.class.equals(clazz)) {
                        cardSide = "BACK";
                    }
                    list.add(new BasicNameValuePair("cardSide", cardSide));
                } else if ("/template/bankTicket".equals(api) || "/presetocr/general/spotting".equals(api)) {
                    list.add(new BasicNameValuePair("imageBase64", fileBase64));
                } else {
                    list.add(new BasicNameValuePair("imageData", fileBase64));
                }
                httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
            }
            OcrAlgoDistingshInfo reps = persetDataChangeByBase64(httpEntity, api, clazz);
            int errorCode = reps.getErrorCode();
            // On success the converted AlgoData goes to the control under modelTest, wrapped in a
            // map with key "ocrData"; on failure only the description goes under errorMessage, and
            // the whole response is logged with the request trace id.
            if (0 == errorCode) {
                HashMap<String, Object> toWeb = new HashMap<>(2);
                toWeb.put("ocrData", reps.getData());
                OcrControlUtils.setCustomcontrolData(view, "customtexttable", "modelTest", toWeb);
            } else {
                LOG.error(String.format("OCR 预置模版测试功能，算法返回异常,traceId:%s ,信息：%s", RequestContext.get().getTraceId(), SerializationUtils.toJsonString(reps)));
                OcrControlUtils.setCustomcontrolData(view, "customtexttable", "errorMessage", reps.getDescription());
            }
        } finally {
            // in is set only in the file-entity branch, so only that branch has a stream to close;
            // the close runs even when the post or the conversion throws.
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * OCR预置模板调用算法引擎，处理返回信息
     */
    public static OcrAlgoDistingshInfo persetDataChangeByBase64(HttpEntity httpEntity, String api, Class<? extends PersetEnum> clazz) throws Exception {
        // Posts the prepared entity to the api path and hands the raw response text to
        // algoInfoConvert; unlike persetDistinguish, no unicode decoding is done first.
        String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost(api, httpEntity);
        return algoInfoConvert(clazz, resultStr);
    }

    /**
     * 算法服务返回信息处理成 OcrAlgoDistingshInfo
     */
    public static OcrAlgoDistingshInfo algoInfoConvert(Class<? extends PersetEnum> clazz, String resultStr) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Three outcomes by errorCode: 0 turns the data into an AlgoData, -1 re-reads the same
        // text as a KdResultVO, and any other code keeps the response's own request id and
        // description with null data.
        OcrPersetAlgoResponseVO algoVO = JSON.parseObject(resultStr, OcrPersetAlgoResponseVO.class);
        int errorCode = algoVO.getErrorCode();
        if (0 == errorCode) {
            Object data = algoVO.getData();
            LOG.info(String.format("OCR 云平台调用算法识别服务成功: serverName：%s,traceId:%s , errorCode:%s : message:%s", clazz.getName(), algoVO.getRequestId(), algoVO.getErrorCode(), algoVO.getDescription()));

            if (data instanceof JSONObject) {
                JSONObject dataMap = (JSONObject) data;

                // Some responses nest the fields under "resource"; when present, that inner object
                // is mapped instead of the outer one.
                boolean flag = dataMap.containsKey("resource");
                if (flag) {
                    JSONObject resource = (JSONObject) dataMap.get("resource");
                    getOneData(algoVO, clazz, resource);
                } else {
                    getOneData(algoVO, clazz, dataMap);
                }
            } else if (data instanceof JSONArray) {
                JSONArray dataArray = (JSONArray) data;
                // Each element goes through getOneData, which replaces algoVO's data with an
                // AlgoData that merges earlier elements, so fields accumulate and a later element
                // overwrites an earlier one with the same mapped key; e.g. mapped {x:1} then {x:2,
                // y:3} end as {x:2, y:3}.
                for (int i = 0; i < dataArray.size(); i++) {
                    JSONObject obj = (JSONObject) dataArray.get(i);
                    getOneData(algoVO, clazz, obj);
                }
            }
            // Relies on getOneData having stored an AlgoData in algoVO during the branch above.
            AlgoData algoData = (AlgoData) algoVO.getData();
            return new OcrAlgoDistingshInfo(algoVO.getRequestId(), algoVO.getDescription(), algoData, algoVO.getErrorCode());
        } else if (-1 == errorCode) {
            LOG.error(String.format("OCR 云平台调用算法识别服务异常-KDCloud：traceId:%s , %s : %s", RequestContext.get().getTraceId(), clazz.getName(), resultStr));
            KdResultVO kd = JSON.parseObject(resultStr, KdResultVO.class);
            // This path takes its trace id from the current request context rather than the
            // response, and prefixes the description with "KDCloud info:" to mark it as a platform
            // error.
            return new OcrAlgoDistingshInfo(RequestContext.get().getTraceId(), "KDCloud info:" + kd.getDescription(), null, kd.getErrcode());
        } else {
            LOG.error(String.format("OCR 算法识别服务异常：traceId:%s, %s : %s", RequestContext.get().getTraceId(), clazz.getName(), resultStr));
            return new OcrAlgoDistingshInfo(algoVO.getRequestId(), algoVO.getDescription(), null, algoVO.getErrorCode());
        }
    }

    /**
     * Maps one recognised JSON object onto the display keys of the given preset enum, stores the
     * result in responseVO as an AlgoData and returns that same responseVO.
     */
    public static OcrPersetAlgoResponseVO getOneData(OcrPersetAlgoResponseVO responseVO, Class<? extends PersetEnum> clazz, JSONObject oneObj) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // 存在识别明细时取明细内容
        if (oneObj.containsKey("recongnizeDetail")) {
            // When a detail object exists, only its fields are mapped and the outer fields are
            // ignored.
            oneObj = (JSONObject) oneObj.get("recongnizeDetail");
        }
        // These two keys are removed from the object itself, so the caller's JSON changes too, and
        // they never reach the mapping.
        oneObj.remove("invoiceType");
        oneObj.remove("sealFlag");

        Set<String> keys = oneObj.keySet();
        HashMap<String, Object> ocrData = new HashMap<>(keys.size());
        // 多条识别结果时保留前面各条已识别的字段
        if (responseVO.getData() instanceof AlgoData) {
            ocrData.putAll(((AlgoData) responseVO.getData()).getOcrResult().getRecognitionArea());
        }
        // getDeclaredMethod ignores inherited methods, so getValue(String) must be declared on
        // clazz itself; it is invoked on the first constant as a key lookup, so clazz must be an
        // enum with at least one constant.
        Method method = clazz.getDeclaredMethod("getValue", String.class);
        Object enumConstants = clazz.getEnumConstants()[0];
        for (String key : keys
        ) {
            Object value = method.invoke(enumConstants, key);
            // A null lookup result means the algorithm key has no display key in this enum, and
            // that field is dropped.
            if (value!= null){
                ocrData.put(String.valueOf(value), oneObj.get(key));
            }
        }
        // When nothing is mapped, every constant's getValue() is put with a null value so the
        // control still lists each field, just empty.
        if (ocrData.size()<=0){
            for (PersetEnum k: clazz.getEnumConstants()) {
                ocrData.put(k.getValue(),null);
            }
        }
        OcrResult ocrResult = new OcrResult(ocrData);
        AlgoData algoData = new AlgoData(ocrResult);
        responseVO.setData(algoData);
        return responseVO;
    }

    /**
     * Posts the given image as imageData and fills the same control keys as the test path, but
     * without the endpoint-specific body rules or OcrAlgoDistingshInfo wrapping.
     */
    public static void persetDistinguish(IFormView view, String rImageBase64, String api, Class<? extends PersetEnum> clazz) throws Exception {
        List<NameValuePair> list = new ArrayList<>(2);
        list.add(new BasicNameValuePair("imageData", rImageBase64));
        HttpEntity httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);

        String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost(api, httpEntity);
        //unicode转中文
        String unicodeDecode = OcrControlUtils.unicodeDecode(resultStr);

        OcrPersetAlgoResponseVO reps = JSON.parseObject(unicodeDecode, OcrPersetAlgoResponseVO.class);
        int errorCode = reps.getErrorCode();
        if (0 == errorCode) {
            Object data = reps.getData();
            HashMap<String, Object> toWeb = new HashMap<>(2);

            // Only object data is mapped here, with no resource or recongnizeDetail unwrapping, no
            // key removal and no empty fallback; any other data sends an empty map under
            // modelTest.
            if (data instanceof JSONObject) {
                JSONObject dataMap = (JSONObject) data;
                Set<String> keys = dataMap.keySet();
                HashMap<String, Object> ocrData = new HashMap<>(keys.size());
                Method method = clazz.getDeclaredMethod("getValue", String.class);
                Object enumConstants = clazz.getEnumConstants()[0];
                for (String key : keys
                ) {
                    Object value = method.invoke(enumConstants, key);
                    if (value != null) {
                        ocrData.put(String.valueOf(value), dataMap.get(key));
                    }
                }
                OcrResult ocrResult = new OcrResult(ocrData);
                toWeb.put("ocrData", new AlgoData(ocrResult));
            }
            OcrControlUtils.setCustomcontrolData(view, "customtexttable", "modelTest", toWeb);
        } else {
            String description = reps.getDescription();
            OcrControlUtils.setCustomcontrolData(view, "customtexttable", "errorMessage", description);
        }
    }

}
