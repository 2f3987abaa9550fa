/*
 * Fetches call counts for the current license period from a remote counting service and shows them
 * on a form. queryLicenseRemainCount first reads the product id and gets the period's millisecond
 * range from getCurrentSubscriptionDate. It then posts that range through queryCurrentLicenseUsage
 * and writes the four per-type counts to labels unless issumCard is true. Finally it returns those
 * counts and the total in a map whose entries default to 0. The private constructor throws, so the
 * class is used only through its static methods.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.license.LicenseCallDosageModel;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * 描述：许可调用量查询工具类
 */
public class LicenseDosageReqUtils {

    private LicenseDosageReqUtils(){
        throw new KDBizException("初始化异常。工具类不应初始化类的对象。");
    }

    private static Log logger = LogFactory.getLog(LicenseDosageReqUtils.class);
    private static  String KEY_PRESETCALL ="presetNum";
    private static  String KEY_SELFDESIGN ="selfDesign";
    private static  String KEY_FILEDIFFERENCE ="fileDifference";
    private static  String KEY_FILEEXTRACT ="fileExtract";
    private static String KEY_TOTAL ="total";
    /**
     * Keys shared between getCurrentSubscriptionDate, which fills them, and
     * queryLicenseRemainCount, which reads them.
     */
    private final static String KEY_CURRENTBEGINTIME= "currentBeginTime";
    private final static String KEY_CURRENTEXPIRETIME= "currentExpireTime";
    /**
     * Control keys of the labels on the form that show each per-type count.
     */
    private static String LABEL_PRESETTEMPLATE_NUM="labelap";
    private static String LABEL_SELFDESIGN_NUM="labelap2";
    private static String LABEL_FILEDIFFERENCE_NUM="labelap21";
    private static String LABEL_FILEEXTRACT_NUM="labelap23";

    /**
     * 根据产品id请求算法端查询调用量
     */
    public static  LicenseCallDosageModel queryCurrentLicenseUsage(String productId,Long beginTime,Long endTime) throws Exception{
        // The request body carries the product id and the period bounds in epoch milliseconds, or
        // 0 when no range was found.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("productId", productId);
        jsonObject.put("beginTime", beginTime);
        jsonObject.put("endTime", endTime);
        logger.info(String.format("请求计数服务入参：%s", jsonObject.toJSONString()));
        StringEntity jsonEntity = new StringEntity(jsonObject.toString(), ContentType.APPLICATION_JSON);
        jsonEntity.setContentEncoding("UTF-8");
        // Elapsed time around the post is measured only for the log line below.
        long startReqTime = System.currentTimeMillis();
        String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/license/queryCallNumByType", jsonEntity);
        long endReqTime = System.currentTimeMillis();
        logger.info(String.format("请求算法调度用时%s,结果：%s", (endReqTime - startReqTime), resultStr));
        // A KDBizException is thrown when parsing yields no result or the response carries no
        // data.
        AlgoResultData resultData = JSON.parseObject(resultStr, AlgoResultData.class);
        if (null == resultData || resultData.getData() == null) {
            throw new KDBizException("请求调用量异常，请联系管理员处理。");
        }
        // The data payload is turned back into a JSON string and parsed a second time into the
        // usage model.
        return JSON.parseObject(resultData.getData().toString(),LicenseCallDosageModel.class);
    }

    /**
     * 获取当前周期的使用量
     */
    public static Map<String, Long> queryLicenseRemainCount(IFormView view, Boolean issumCard) {
        // Defaults keep all five keys present with 0 when the query fails or returns nothing.
        Map<String, Long> map = new HashMap<>();
        map.put(KEY_PRESETCALL,0l);
        map.put(KEY_SELFDESIGN,0l);
        map.put(KEY_FILEDIFFERENCE,0l);
        map.put(KEY_FILEEXTRACT,0l);
        map.put(KEY_TOTAL,0l);
        // Holding the PROCVPRN license selects yearly-cycle bounds in getCurrentSubscriptionDate
        // instead of the whole license span.
        Boolean cvprn_License = LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
        // 获取产品ID
        Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
        String productID = "";
        if (null != productInfo) {
            productID = productInfo.get("productID");
        }
        // 获取 当前周期的开始时间和结束时间
        Long beginTime = 0L;
        // Both bounds stay 0 when no date range could be determined, and 0 is then sent to the
        // service as it is.
        Long endTime = 0L;
        Map<String, Long> dateRangeMap = getCurrentSubscriptionDate(cvprn_License);
        if(dateRangeMap.size() > 0 ){
            beginTime = dateRangeMap.get(KEY_CURRENTBEGINTIME);
            endTime = dateRangeMap.get(KEY_CURRENTEXPIRETIME);
        }
        LicenseCallDosageModel callDosageModel = null;
        try {
            // Any failure, including the KDBizException from queryCurrentLicenseUsage, is logged
            // and shown as an error notification rather than thrown, so the method still returns
            // the default map.
            callDosageModel = queryCurrentLicenseUsage(productID, beginTime, endTime);
        }catch(Exception e){
            logger.error("查询调用量异常", e);
            view.showErrorNotification(ResManager.loadKDString("查询调用量异常，请联系管理员处理",
                    "OcrCallDosagePlugin_01", "ai-cvp-plugin", new Object[0]));
        }
        if(null != callDosageModel ){
            Long fileDifferenceCallCount = callDosageModel.getFileDifferenceCallCount();
            Long presetTemplateCallCount = callDosageModel.getPresetTemplateCallCount();
            Long selfDesignTemplateCallCount = callDosageModel.getSelfDesignTemplateCallCount();
            Long fileExtractCallCount = callDosageModel.getFileExtractCallCount();
            // With issumCard true only the map is filled, and no label on the view is touched.
            if(!issumCard){
                Label presetNumLabel = (Label) view.getControl(LABEL_PRESETTEMPLATE_NUM);
                Label selfDesignLabel = (Label) view.getControl(LABEL_SELFDESIGN_NUM);
                Label fileDifferenceLabel = (Label) view.getControl(LABEL_FILEDIFFERENCE_NUM);
                Label fileExtractLabel = (Label)view.getControl(LABEL_FILEEXTRACT_NUM);
                // Labels missing from the view are skipped.
                if(null != presetNumLabel){
                    presetNumLabel.setText(String.valueOf(presetTemplateCallCount));
                }
                if(null != selfDesignLabel){
                    selfDesignLabel.setText(String.valueOf(selfDesignTemplateCallCount));
                }
                if(null != fileDifferenceLabel){
                    fileDifferenceLabel.setText(String.valueOf(fileDifferenceCallCount));
                }
                if(null != fileExtractLabel){
                    fileExtractLabel.setText(String.valueOf(fileExtractCallCount));
                }
            }
            // Overwrites the zero defaults with the service's per-type counts and total.
            map.put(KEY_PRESETCALL,presetTemplateCallCount);
            map.put(KEY_SELFDESIGN,selfDesignTemplateCallCount);
            map.put(KEY_FILEDIFFERENCE,fileDifferenceCallCount);
            map.put(KEY_FILEEXTRACT,fileExtractCallCount);
            map.put(KEY_TOTAL,callDosageModel.getTotalCount());
        }
        return map;
    }

    /**
     * 获取当前订阅周期的开始和结束时间戳
     */
    private static Map<String, Long> getCurrentSubscriptionDate(Boolean isCVPRN) {
        Map<String, Long> resultMap = new HashMap<>();
        // 获取规格的开始时间和结束时间
        Map<String, Date> groupTimeRange = LicenseServiceHelper.getGroupTimeRange(506l);
        Date beginDate = null;
        Date expireDate = null;
        if(null !=groupTimeRange){
            beginDate = groupTimeRange.get("beginDate");
            expireDate = groupTimeRange.get("expireDate");
        }
        if(beginDate !=null && expireDate !=null){
            // With the license, bounds are the current yearly cycle from DateUtils as midnights in
            // the default zone; without it, the whole begin-to-expire span is used.
            if(isCVPRN){
                // 获取当前周期的开始和截止时间
                Map<String, Date> currentSubScriptionDate = DateUtils.getCurrentSubScriptionDate(beginDate, expireDate);
                if(null !=currentSubScriptionDate && currentSubScriptionDate.size() > 0){
                    Date currentBeginDate = currentSubScriptionDate.get("beginDate");
                    Date currentExpireDate = currentSubScriptionDate.get("expireDate");
                    if(currentBeginDate !=null && currentExpireDate !=null){
                        // Stored as epoch milliseconds, the form the counting request expects.
                        resultMap.put(KEY_CURRENTBEGINTIME,currentBeginDate.getTime());
                        resultMap.put(KEY_CURRENTEXPIRETIME,currentExpireDate.getTime());
                    }
                }
            }else{
                // 无 PROCVPRN 许可时，直接从开始到结束
                resultMap.put(KEY_CURRENTBEGINTIME,beginDate.getTime());
                resultMap.put(KEY_CURRENTEXPIRETIME,expireDate.getTime());
            }
        }
        return resultMap;
    }
}
