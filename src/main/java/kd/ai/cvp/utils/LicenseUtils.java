/*
 * Decides whether the current tenant may use the visual recognition service and, for the metered
 * edition, keeps a running reservation of calls so that concurrent requests do not spend more than
 * the purchased volume. Entitlement comes from three license perform groups, the product version
 * string and the public-cloud flag, which validLicense combines. Subscription tenants (public
 * cloud with cvpd, private cloud with cvpr) skip all usage checks. For metered tenants, the used
 * count for the current subscription period is fetched over HTTP from the counting service. Then,
 * under a per-tenant lock, preuseHandle adds the pending calls to an app-cache counter and stores
 * a per-trace snapshot. After the recognition call, ensureCallNumToAlgo must run with the same
 * trace or task id: it reports real usage on success and subtracts the snapshot from the counter
 * in every case.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.Files;
import com.lowagie.text.pdf.PdfReader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.license.LicenseApiInfoVO;
import kd.ai.cvp.entity.license.LicenseCallDosageModel;
import kd.ai.cvp.entity.tda.StartComparisonFile;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * 视觉服务-识别服务，校验服务授权和授权用量类
 */
public class LicenseUtils {

    private static Log LOGGER = LogFactory.getLog(LicenseUtils.class);

    /**
     * Error code written only into the log line when a tenant has no license; callers never
     * receive it.
     */
    private static final int NO_AUTHORITY = 40001;


    /**
     * 判断是否获得视觉识别服务权限，权限校验
     */
    public static boolean checkLicenseAndDosage(IFormView view) {
        // 流量版 1.0以上为true,1.0为false,产品版
        boolean cvprn_License = LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
        // 公有云-AI标准版订阅-视觉服务（CVPR）,为true,否则为false
        boolean cvpr_License = LicenseServiceHelper.checkPerformGroup("PROCVPR").getHasLicense();
        // 公有云-基础版订阅-视觉服务（CVPR)
        boolean cvpd_License = LicenseServiceHelper.checkPerformGroup("PROCVPD").getHasLicense();

        // Version "1.0" disables usage metering in every check below; any other value, including
        // null, counts as non-1.0 because equalsIgnoreCase is called on the literal.
        String productVersion = LicenseServiceHelper.getProductVersion();

        // 非标准版(包含标准版)或标准版且公有云有权限，可用
        boolean hasLicense = validLicense(productVersion, cvprn_License, cvpd_License, cvpr_License);
        // Without a license the user only gets a tip and false is returned; unlike valid, nothing
        // is thrown here.
        if (!hasLicense) {
            String message = ResManager.loadKDString("未获得视觉识别服务许可，请先购买。", "LicenseUtils_0", "ai-cvp-common");
            String format = String.format("traceid:%s,errorCode:%s,errorMsg:%s", RequestContext.get().getTraceId(), NO_AUTHORITY, message);
            LOGGER.error("视觉识别服务许可，操作请求信息: " + format);
            view.showTipNotification(message);
            return false;
        } else {
            // 获取公有云标识
            String pubTenantType = LicenseServiceHelper.getPubTenantType();
            // parseBoolean is true only for a case-insensitive "true", so a null flag reads as
            // private cloud here. The condition below holds only for a non-1.0 version outside the
            // subscription case, meaning neither public cloud with cvpd nor private cloud with
            // cvpr.
            boolean envStatus = Boolean.parseBoolean(pubTenantType);
            // 流量版排除标准版、基础版、基础版
            if (!"1.0".equalsIgnoreCase(productVersion) && (!envStatus || !cvpd_License) &&
                    (envStatus || !cvpr_License)) {
                // 其余情况，授权用量校验
                boolean hasDosageLicense = true;
                // 仅流量版进行用量校验
                if (cvprn_License) {
                    // checkLicenseDosage only warns or blocks through view tips; it reserves
                    // nothing in the cache, unlike checkDosageLicense.
                    LOGGER.info("许可流量版校验用量。。");
                    hasDosageLicense = checkLicenseDosage(view);
                }
                return hasDosageLicense;
            }
            // Reached for version "1.0" or for the subscription case, neither of which is metered.
            return true;
        }
    }

    /**
     * 是否获得视觉识别服务许可权限
     */
    public static boolean checkHasRDLicense() {
        // 流量版 1.0以上为true,1.0为false,产品版
        LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
        // 公有云-AI标准版订阅-视觉服务（CVPR）,为true,否则为false
        boolean cvpr_License = LicenseServiceHelper.checkPerformGroup("PROCVPR").getHasLicense();
        // 公有云-基础版订阅-视觉服务（CVPR)
        boolean cvpd_License = LicenseServiceHelper.checkPerformGroup("PROCVPD").getHasLicense();

        // Reports entitlement without looking at the metered group, so a tenant holding only the
        // metered group on a non-1.0 version gets false.
        String productVersion = LicenseServiceHelper.getProductVersion();
        // 获取公有云标识
        String pubTenantType = LicenseServiceHelper.getPubTenantType();
        boolean envStatus = Boolean.parseBoolean(pubTenantType);

        // 非标准版(包含标准版)或标准版且公有云有权限，可用
        if ("1.0".equalsIgnoreCase(productVersion) || (envStatus && cvpd_License) ||
                (!envStatus && cvpr_License)) {
            return true;
        }
        return false;
    }

    /**
     * 检查流量版 是否 超过 操作权限
     */
    private static boolean checkLicenseDosage(IFormView view) {
        // 总量
        int totalNumber = LicenseServiceHelper.getTotalNumber(506L);
        // Purchased volume for group 506, the same group used for the period lookup.
        LOGGER.info(String.format("许可总量：%s", totalNumber));
        // 起止日期
        Map<String, Date> currentMap = getCurrentPeriodDate();
        // If the period map is empty, both dates stay null and the method throws below instead of
        // allowing the call.
        Date beginDate = null, expireDate = null;
        if (currentMap != null && currentMap.size() > 0) {
            beginDate = currentMap.get("beginDate");
            expireDate = currentMap.get("expireDate");
            LOGGER.info(String.format("当前许可时间：起：%s，止：%s", beginDate, expireDate));
        }
        if (beginDate != null && expireDate != null) {
            // 查询使用量
            Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
            String productID = "";
            if (productInfo != null && productInfo.size() > 0) {
                productID = productInfo.get("productID");
            }
            // 判断流量用量
            long usedNum = -1;
            // Any failure of the usage request, including a business error carrying the service's
            // own description, is replaced by a generic message pointing at the host setting; the
            // original is only logged.
            try {
                usedNum = queryCurrentLicenseUsage(productID, beginDate.getTime(), expireDate.getTime());
            } catch (Exception e) {
                LOGGER.error(String.format("请求算法调度异常,mc配置的算法调度服务地址为：%s", getMcConfigIp()), e);
                throw new KDBizException("算法服务响应失败，请检查MC配置项cvp.ocr.service.host是否正确");
            }
            // Example with a total of 1000: used 1000 blocks with a tip and returns false, used
            // 950 exceeds 900 and only warns, and used 900 passes silently.
            if (usedNum >= totalNumber) {
                // 用量用完，直接返回。无法识别。
                view.showTipNotification("视觉识别服务用量已用完，请立即加购流量。");
                return false;
            } else if (usedNum > totalNumber * 0.9) {
                // 仅提醒
                view.showTipNotification(ResManager.loadKDString("视觉识别服务当年订阅期内剩余用量不足（<10%），请及时加购流量。", "LicenseUtils_11", "ai-cvp-common"));
            }
        } else {
            throw new KDBizException("许可查询异常，请联系管理员处理。");
        }
        return true;
    }

    /**
     * 获取许可有效起始和终止时间，获取当前订阅时段的起始和结束日期
     */
    private static Map<String, Date> getCurrentPeriodDate() {
        // A null range means the license lookup failed and is fatal; an incomplete range instead
        // yields an empty map.
        Map<String, Date> groupTimeRange = LicenseServiceHelper.getGroupTimeRange(506L);
        if (groupTimeRange != null) {
            Date beginDate = groupTimeRange.get("beginDate");
            Date expireDate = groupTimeRange.get("expireDate");
            LOGGER.info(String.format("许可起止日期：起：%s,止：%s", beginDate, expireDate));
            // DateUtils narrows the whole license span to the current subscription period, and
            // callers read its beginDate and expireDate keys.
            if (beginDate != null && expireDate != null) {
                return DateUtils.getCurrentSubScriptionDate(beginDate, expireDate);
            }
            return new HashMap<>();
        } else {
            throw new KDBizException("许可查询异常，请联系管理员处理。");
        }
    }

    /**
     * 获取mc中算法服务配置的地址
     */
    private static String getMcConfigIp() {
        // Used only in error logs; the newer property wins, and the older one is the fallback when
        // the newer is null or empty.
        String host = System.getProperty("cvp.ocr.service.host");
        String hostOld = System.getProperty("algo.ocr.service.ip");
        return StringUtils.isEmpty(host) ? hostOld : host;
    }

    /**
     * 校验商业许可服务
     *
     * @param callNum        预调用量次数
     * @param sourceTypeEnum 调用类型
     */
    private static boolean valid(int callNum, SourceTypeEnum sourceTypeEnum) throws KDBizException {
        // 流量版 1.0以上为true,1.0为false,产品版
        Boolean cvprn_License = LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
        // 公有云-AI标准版订阅-视觉服务（CVPR）,为true,否则为false
        Boolean cvpr_License = LicenseServiceHelper.checkPerformGroup("PROCVPR").getHasLicense();
        // 公有云-基础版订阅-视觉服务（CVPR)
        Boolean cvpd_License = LicenseServiceHelper.checkPerformGroup("PROCVPD").getHasLicense();

        // Unlike checkLicenseAndDosage, a missing license throws, and callNum reaches the
        // reservation only on the metered path.
        String productVersion = LicenseServiceHelper.getProductVersion();

        boolean hasLicense = validLicense(productVersion, cvprn_License, cvpd_License, cvpr_License);
        if (!hasLicense) {
            String message = ResManager.loadKDString("未获得视觉识别服务许可，请先购买。", "LicenseUtils_0", "ai-cvp-common");
            String format = String.format("traceid:%s,errorCode:%s,errorMsg:%s", RequestContext.get().getTraceId(), NO_AUTHORITY, message);
            LOGGER.error("视觉识别服务许可，操作请求信息: " + format);
            throw new KDBizException(message);
        } else {
            // 获取公有云标识
            String pubTenantType = LicenseServiceHelper.getPubTenantType();
            boolean envStatus = Boolean.parseBoolean(pubTenantType);
            // Subscription tenants return before any reservation, so ensureCallNumToAlgo applies
            // the same test to skip reporting and release.
            if ((envStatus && cvpd_License) || (!envStatus && cvpr_License)) {
                return true;
            }
            return checkLicenseUseable(productVersion, cvprn_License, callNum, sourceTypeEnum);
        }
    }

    /**
     * 校验许可是否可用
     *
     * @param productVersion 产品版本
     * @param cvprn_License  流量版
     * @param callNum        预调用量次数
     * @param sourceTypeEnum 调用类型
     * @return 标识
     */
    private static boolean checkLicenseUseable(String productVersion, boolean cvprn_License, int callNum, SourceTypeEnum sourceTypeEnum) throws KDBizException {
        // 仅非1.0版本的流量版需要校验用量
        return "1.0".equalsIgnoreCase(productVersion) || !cvprn_License || checkDosageLicense(callNum, sourceTypeEnum);
    }

    /**
     * 校验许可是否可用
     *
     * @param productVersion 产品版本
     * @param cvprn_License  流量版(包含标准版)
     * @param cvpd_License   基础版
     * @param cvpr_License   标准版
     * @return 标识
     */
    public static boolean validLicense(String productVersion, boolean cvprn_License, boolean cvpd_License, boolean cvpr_License) {
        // 非1.0版本且有流量版许可，可用
        if (!"1.0".equalsIgnoreCase(productVersion) && cvprn_License) {
            // A non-1.0 version with the metered group is enough, and the cloud flag is not
            // consulted.
            return true;
        }
        // 公有云 或私有云
        String pubTenantType = LicenseServiceHelper.getPubTenantType();
        if (!StringUtils.isEmpty(pubTenantType)) {
            boolean publicFlag = Boolean.parseBoolean(pubTenantType);
            LOGGER.info("公有云还是私有云：：(true公有云false私有云)" + publicFlag);
            // Reduces to publicFlag ? cvpd_License : cvpr_License. For example, public cloud with
            // only cvpr gives true && false && true = false, while private cloud with only cvpr
            // gives true.
            return (cvpr_License || cvpd_License) && ((!publicFlag || cvpd_License) && (publicFlag || cvpr_License));
        } else {
            LOGGER.error("苍穹许可服务公有云标志获取为空");
            // An empty flag is fatal because public and private tenants depend on different
            // groups.
            throw new KDBizException(ResManager.loadKDString("苍穹许可服务公有云标志获取失败，请联系管理员处理。", "LicenseUtils_1", "ai-cvp-common"));
        }
    }

    /**
     * 许可授权判断 是否 流量版是否使用完毕
     *
     * @param callNum        本次预调用量
     * @param sourceTypeEnum 调用类型
     */
    private static boolean checkDosageLicense(int callNum, SourceTypeEnum sourceTypeEnum) throws KDBizException {
        Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
        String productID = null;
        if (productInfo != null) {
            productID = productInfo.get("productID");
        }
        // A missing product id is fatal because it forms part of the lock key, the usage query and
        // the cache key.
        if (StringUtils.isEmpty(productID)) {
            throw new KDBizException("许可异常，请联系管理员处理");
        }
        // 获取请求上下文
        RequestContext rc = RequestContext.get();
        String tenantCode = rc.getTenantCode();
        // The lock is per tenant and product, so reservations for one product are serialized while
        // other tenants and products proceed.
        String lockObjStr = "cvp_".concat(tenantCode).concat("_").concat(productID);
        DLock lock = DLock.create(lockObjStr,
                String.format("租户id:%s,产品许可id:%s许可用量锁", tenantCode, productID));
        lock.fastMode();
        boolean lockFlag = false;
        // 计费情况，先提取总量、已使用量
        int totalNumber = -1;
        int usedNum = -1;
        try {
            // 调用算法端，查询已使用量。并返回
            Map<String, Object> paramMap = prepareParam(productID, sourceTypeEnum);
            if (paramMap.size() > 0 && paramMap.get("totalNumber") != null && paramMap.get("usedNum") != null) {
                totalNumber = Integer.parseInt(paramMap.get("totalNumber").toString());
                usedNum = Integer.parseInt(paramMap.get("usedNum").toString());
            }
            // Negative values, whether the -1 defaults or a negative count from the service, stop
            // the call before any reservation.
            if (totalNumber < 0 || usedNum < 0) {
                LOGGER.error(String.format("总量或使用量错误，totalNumber:%d,usedNum:%d", totalNumber, usedNum));
                throw new KDBizException("请求失败，请联系管理员处理。");
            }
            try {
                // Waits up to 2000 ms; a timeout is not an error by itself but leads to the
                // generic failure thrown after the finally block.
                lockFlag = lock.tryLock(2000L);
                if (!lockFlag) {
                    LOGGER.info("锁获取超时，释放锁,锁key:" + lockObjStr);
                }
            } catch (Exception e) {
                LOGGER.error(String.format("获取锁超时,锁key:%s", lockObjStr), e);
                throw new KDBizException("请求失败，环境异常，请稍后再试。若多次出现本提示，请联系管理员处理。");
            }
            LOGGER.info("获取锁状态：：" + lockFlag);
            // Only the lock holder updates the cache counter, so two requests for the same tenant
            // and product cannot interleave the read and write in preuseHandle.
            if (lockFlag) {
                // 获取锁，则进行预使用。存入缓存
                return preuseHandle(productID, usedNum, totalNumber, callNum);
            } else {
                LOGGER.error("未获取到锁，锁key::" + lockObjStr);
            }
        } finally {
            // Unlock and close run on every exit, including when the lock was never acquired or
            // prepareParam threw.
            LOGGER.info("释放锁。。。锁key：：" + lockObjStr);
            lock.unlock();
            lock.close();
        }
        // Reached only when the lock was not obtained.
        throw new KDBizException("许可校验失败，请联系管理员处理。");
    }

    /**
     * 初始化参数
     */
    private static Map<String, Object> prepareParam(String productID, SourceTypeEnum sourceTypeEnum) {
        Map<String, Object> paramMap = new HashMap<>();
        int totalNumber = LicenseServiceHelper.getTotalNumber(506L);
        paramMap.put("totalNumber", totalNumber);
        // 起止日期
        Map<String, Date> currentMap = getCurrentPeriodDate();
        Date beginDate = null, expireDate = null;
        if (currentMap != null && currentMap.size() > 0) {
            beginDate = currentMap.get("beginDate");
            expireDate = currentMap.get("expireDate");
        }
        if (beginDate != null && expireDate != null) {
            // 流量用量
            long usedNum = -1;
            try {
                usedNum = queryCurrentLicenseUsage(productID, beginDate.getTime(), expireDate.getTime());
            } catch (KDBizException be) {
                LOGGER.error("业务异常", be);
                throw be;
            } catch (Exception e) {
                LOGGER.error(String.format("请求算法调度异常,mc配置的算法调度服务地址为：%s", getMcConfigIp()), e);
                throw new KDBizException("算法服务响应失败，请检查MC配置项是否正确");
            }
            // The failure text is prefixed by call type: comparison for file difference,
            // extraction for information extraction, and recognition for every other type.
            if (usedNum >= totalNumber) {
                throw new KDBizException((sourceTypeEnum == SourceTypeEnum.FILEDIFFERENCE ? "比对失败"
                        : sourceTypeEnum == SourceTypeEnum.INFOEXTRACT ? "提取失败"
                        : "识别失败").concat("，视觉识别服务当年订阅期内用量已用完，请立即加购流量。"));
            }
            // usedNum is stored as a long, and checkDosageLicense reads it back through toString
            // and parseInt.
            paramMap.put("usedNum", usedNum);
            return paramMap;
        } else {
            throw new KDBizException("获取当前许可期异常，请联系管理员查看");
        }
    }

    /**
     * 预处理，存入占用用量
     *
     * @param productID   产品id
     * @param usedNum     已使用量
     * @param totalNumber 总量
     * @param callNum     预占用量
     */
    private static boolean preuseHandle(String productID, long usedNum, int totalNumber, int callNum) {

        // A callNum below 1 is rejected, so every successful reservation raises the counter.
        if (usedNum < 0 || totalNumber < 0 || callNum < 1) {
            throw new KDBizException("请求失败，请联系管理员处理");
        }
        IAppCache appCache = AppCache.get("ai-cvp");
        // 获取请求上下文
        RequestContext rc = RequestContext.get();
        String tenantCode = rc.getTenantCode();
        String name = rc.getTenantInfo().getName();
        // The key joins tenant code, product id and tenant name with underscores, for example
        // t1_p9_demo; clearPresetNumInCache and refreshPresetNumInCache rebuild it the same way,
        // so all three parts must match.
        String cacheKey = tenantCode.concat("_").concat(productID).concat("_").concat(name);
        LOGGER.info("缓存key：：" + cacheKey);
        // An absent counter counts as zero reserved calls.
        String preuseCountStr = appCache.get(cacheKey, String.class);
        long preuseCount = 0;
        if (!StringUtils.isEmpty(preuseCountStr)) {
            preuseCount = Long.parseLong(preuseCountStr);
        }
        // Example: total 100, used 90 and reserved 5 gives 95 < 100, so the counter becomes 5 +
        // callNum and the call proceeds; with 10 reserved the sum is 100 and the call is refused.
        if (preuseCount + usedNum >= totalNumber) {
            throw new KDBizException("视觉识别服务当年订阅期内剩余用量不足,无法完成本次识别，请及时加购流量。");
        } else {
            // 放入缓存 存入有租户id、产品id、名称
            appCache.put(cacheKey, String.valueOf(preuseCount + callNum));
            // 存入快照，待释放。
            appCache.put(rc.getTraceId(), String.valueOf(callNum));
            // The entry under the trace id holds this request's share, which clearPresetNumInCache
            // later subtracts from the counter; a second reservation under the same trace id
            // overwrites it.
            return true;
        }
    }

    /**
     * 查询当前计费周期内的流量使用量|已占用量
     *
     * @param productId 产品key
     * @param beginTime 开始时间
     * @param endTime   结束时间
     * @return 用量
     */
    private static long queryCurrentLicenseUsage(String productId, Long beginTime, Long endTime) throws Exception {
        // The times are epoch milliseconds taken from the period dates, and the reply is parsed as
        // an AlgoResultData envelope.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("productId", productId);
        jsonObject.put("beginTime", beginTime);
        jsonObject.put("endTime", endTime);
        LOGGER.info(String.format("请求计数服务入参：%s", jsonObject.toJSONString()));
        StringEntity entity = new StringEntity(jsonObject.toString(), ContentType.APPLICATION_JSON);
        entity.setContentEncoding("UTF-8");
        long startReqTime = System.currentTimeMillis();
        String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/license/queryCallNumByType", entity);
        long endReqTime = System.currentTimeMillis();
        LOGGER.info(String.format("请求算法调度用时:%s,结果为：%s", endReqTime - startReqTime, resultStr));
        AlgoResultData resultData = JSON.parseObject(resultStr, AlgoResultData.class);
        LicenseCallDosageModel callDosageModel = null;
        if (resultData != null) {
            // Success requires errorCode 0 and non-null data. The data is turned into a string and
            // parsed again, and its totalCount is the used volume returned.
            if (resultData.getErrorCode() == 0 && resultData.getData() != null) {
                callDosageModel = JSON.parseObject(resultData.getData().toString(), LicenseCallDosageModel.class);
                return callDosageModel.getTotalCount();
            } else {
                // A non-zero code surfaces the service's description, or a generic message when
                // that description is empty.
                throw new KDBizException(StringUtils.isEmpty(resultData.getDescription()) ?
                        "请求失败，请联系管理员查看" : resultData.getDescription());
            }
        } else {
            throw new KDBizException("请求失败，请联系管理员查看");
        }
    }

    /**
     * 调用ocr校验权限
     */
    public static boolean checkOcrCall(SourceTypeEnum sourceTypeEnum) throws KDBizException {
        // ocr校验
        return valid(1, sourceTypeEnum);
    }

    /**
     * 按识别条数校验许可
     *
     * @param num 识别条数
     * @return 标识
     */
    public static boolean checkTieCall(int num, SourceTypeEnum sourceTypeEnum) throws KDBizException {
        // num is reserved as given; for example, recognizing 5 items reserves 5 calls.
        return valid(num, sourceTypeEnum);
    }

    /**
     * 调用tda校验权限
     */
    public static boolean checkTdaCall(StartComparisonFile originalFile, StartComparisonFile compareFile) throws Exception {

        // Starts at 1, but both branches below either overwrite it or throw.
        int total = 1;
        String orFileType = Files.getFileExtension(String.valueOf(originalFile.getFileName()));
        String cmFileType = Files.getFileExtension(String.valueOf(compareFile.getFileName()));
        // tda 为pdf类型 校验，其他类型请求参数校验
        try (InputStream orin = FileServiceFactory.getAttachmentFileService().getInputStream(String.valueOf(originalFile.getUrl()));
             InputStream cmin = FileServiceFactory.getAttachmentFileService().getInputStream(String.valueOf(compareFile.getUrl()))) {

            // Page counts are read locally only when both files have a pdf extension; otherwise
            // both streams are posted to the counting service, and its data becomes the total.
            if ("pdf".equalsIgnoreCase(orFileType) && "pdf".equalsIgnoreCase(cmFileType)) {
                PdfReader reader = new PdfReader(orin);
                int orTotal = reader.getNumberOfPages();
                PdfReader cmreader = new PdfReader(cmin);
                int cmTotal = cmreader.getNumberOfPages();
                // Example: a 3-page original and a 5-page comparison file reserve 8 calls.
                total = orTotal + cmTotal;

            } else {
                MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
                multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
                multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                String baseFileName = originalFile.getFileName();
                String comparFileName = compareFile.getFileName();
                multipartEntityBuilder.addBinaryBody("originalFile", orin, ContentType.MULTIPART_FORM_DATA, baseFileName);
                multipartEntityBuilder.addBinaryBody("compareFile", cmin, ContentType.MULTIPART_FORM_DATA, comparFileName);
                HttpEntity httpEntity = multipartEntityBuilder.build();
                String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/license/queryPageCountByWord", httpEntity);
                AlgoResultData resultData = JSON.parseObject(resultStr, AlgoResultData.class);
                // This error is thrown here but replaced by the catch below with its own message.
                if (0 != resultData.getErrorCode()) {
                    LOGGER.info(String.format("视觉识别服务许可，文件解析获取页数异常，操作请求信息: %s", resultStr));
                    throw new KDBizException(ResManager.loadKDString("视觉识别服务-许可服务，解析文件获取页数异常", "TdaEntityOperate_4", "ai-cvp-common"));
                }
                total = Integer.parseInt(String.valueOf(resultData.getData()));
            }

        } catch (Exception e) {
            // Every failure, including opening the streams and parsing the pdf, becomes the same
            // business error, and only the exception message is logged.
            LOGGER.error(String.format("视觉识别服务许可，文件解析获取页数异常，操作请求信息: %s", e.getMessage()));
            throw new KDBizException(ResManager.loadKDString("视觉识别服务-许可服务，解析文件获取页数异常", "TdaEntityOperate_5", "ai-cvp-common"));
        }
        // The license check and reservation run after both streams are closed.
        return valid(total, SourceTypeEnum.FILEDIFFERENCE);
    }

    /**
     * pdf获取页数
     */
    public static int getPageTotalByPDF(StartComparisonFile baseFile) throws IOException {
        //获取文件流
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(String.valueOf(baseFile.getUrl()))) {
            // Files that are not pdf count as one page.
            String fileType = Files.getFileExtension(String.valueOf(baseFile.getFileName()));
            int total = 1;
            if ("pdf".equalsIgnoreCase(fileType)) {
                PdfReader reader = new PdfReader(in);
                total = reader.getNumberOfPages();
                reader.close();
            }
            return total;
        }
    }

    /**
     * 通过传输对象 传入计数服务 （登记本次操作的调用次数）
     *
     * @param tenantCode     租户code
     * @param tenantName     租户名称
     * @param productId      产品ID
     * @param sourceTypeEnum 调用类型
     * @param callNum        调用次数
     * @return 返回是否添加成功
     */
    public static boolean genHttpToAlgo(String tenantCode, String tenantName, String productId, SourceTypeEnum sourceTypeEnum, int callNum) throws Exception {

        // Reports actual calls to the counting service. It returns the service's Boolean data on
        // errorCode 0; any other code is logged with its description and yields false.
        LicenseApiInfoVO licenseApiInfoVO = new LicenseApiInfoVO(
                tenantCode,
                tenantName,
                productId,
                sourceTypeEnum.getSourceType(),
                callNum
        );
        StringEntity algoHttpEntity = new StringEntity(JSON.toJSONString(licenseApiInfoVO), ContentType.APPLICATION_JSON);
        String resultLicenseStr = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/license/callApi", algoHttpEntity);
        AlgoResultData resultSaveData = JSON.parseObject(resultLicenseStr, AlgoResultData.class);
        if (0 == resultSaveData.getErrorCode()) {
            // 调用成功
            return (Boolean) resultSaveData.getData();
        } else {
            LOGGER.error(String.format("请求插入预调用数据失败，失败描述为：%s", resultSaveData.getDescription()));
            return false;
        }
    }

    /**
     * 发生异常或请求失败兜底，取消缓存对应次数记录。
     */
    public static void clearPresetNumInCache(String tenantCode, String tenantName, String productID, String traceId, String taskId) {
        IAppCache appCache = AppCache.get("ai-cvp");
        // Rebuilds the reservation key written by preuseHandle.
        String cacheKey = tenantCode.concat("_").concat(productID).concat("_").concat(tenantName);
        LOGGER.info("核销key:" + cacheKey);
        String preUseCountStr = appCache.get(cacheKey, String.class);
        // When only a task id is given, the value cached under it is used as the trace id for
        // finding the snapshot.
        if (StringUtils.isEmpty(traceId) && StringUtils.isNotEmpty(taskId)) {
            traceId = appCache.get(taskId, String.class);
        }
        String currentCallNumStr = appCache.get(traceId, String.class);
        // Nothing changes unless both the counter and the snapshot exist; for example, counter 8
        // and snapshot 3 become 5. The snapshot and task entries are then removed, so a repeated
        // call subtracts nothing.
        if (!StringUtils.isEmpty(preUseCountStr) && !StringUtils.isEmpty(currentCallNumStr)) {
            appCache.put(cacheKey, String.valueOf(Long.parseLong(preUseCountStr) - Long.parseLong(currentCallNumStr)));
            appCache.remove(traceId);
            if (StringUtils.isNotEmpty(taskId)) {
                appCache.remove(taskId);
            }
        }
    }

    /**
     * 重新写入缓存中的预调用次数
     *
     * @param tenantCode 租户code
     * @param tenantName 租户名称
     * @param productID  产品id
     * @param taskId     记录key
     */
    public static void refreshPresetNumInCache(String tenantCode, String tenantName, String productID, String taskId) {
        IAppCache appCache = AppCache.get("ai-cvp");
        String cacheKey = tenantCode.concat("_").concat(productID).concat("_").concat(tenantName);
        // Each value is read and written back unchanged, first the counter, then the snapshot
        // found through the trace id cached under the task id.
        String preUseCountStr = appCache.get(cacheKey, String.class);
        appCache.put(cacheKey, preUseCountStr);
        // 获取本次
        String traceId = appCache.get(taskId, String.class);
        LOGGER.info(String.format("核销key:%s,taskId:%s,traceId:%s", cacheKey, taskId, traceId));
        // If the task id has no trace entry, only the counter is rewritten.
        if (StringUtils.isNotEmpty(traceId)) {
            String currentCallNumStr = appCache.get(traceId, String.class);
            appCache.put(traceId, currentCallNumStr);
            LOGGER.info(String.format("缓存预调用总量：%s,当前预调用量：%s", preUseCountStr, currentCallNumStr));
        }
    }

    /**
     * 请求服务 若成功存入计数服务，否则不存入
     *
     * @param reqSuc         是否请求成功
     * @param traceId        记录次数
     * @param taskId         记录次数
     * @param callNum        需要扣减的计数
     * @param sourceTypeEnum 调用类型
     * @return 是否请求成功插入至计数服务
     */
    public static boolean ensureCallNumToAlgo(boolean reqSuc, String traceId, String taskId, int callNum, SourceTypeEnum sourceTypeEnum) {
        // 流量版 流量 1.0以上为true,1.0为false 产品版
        LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
        // 公有云-AI标准版订阅-视觉服务（CVPR）,为true,否则为false
        boolean cvpr_License = LicenseServiceHelper.checkPerformGroup("PROCVPR").getHasLicense();
        // 公有云-基础版订阅-视觉服务（CVPR)
        boolean cvpd_License = LicenseServiceHelper.checkPerformGroup("PROCVPD").getHasLicense();

        // Version 1.0 and subscription tenants never reserved anything, so there is nothing to
        // report or release.
        String productVersion = LicenseServiceHelper.getProductVersion();
        // 获取公有云标识
        String pubTenantType = LicenseServiceHelper.getPubTenantType();
        boolean envStatus = Boolean.parseBoolean(pubTenantType);
        // 非标准版(包含标准版)或标准版且公有云有权限，可用
        if ("1.0".equalsIgnoreCase(productVersion) || (envStatus && cvpd_License) ||
                (!envStatus && cvpr_License)) {
            return true;
        }
        boolean flag = false;
        // 获取请求上下文
        RequestContext rc = RequestContext.get();
        String tenantCode = rc.getTenantCode();
        String tenantName = rc.getTenantInfo().getName();
        // 获取产品信息
        Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
        // The product id is read again here, so it must equal the one used at reservation for the
        // cache key to match.
        String productID = productInfo.get("productID");
        try {
            // 若识别成功，则写入
            if (reqSuc) {
                // Usage is reported only for successful requests; failed ones are released without
                // being counted.
                flag = genHttpToAlgo(tenantCode, tenantName, productID, sourceTypeEnum, callNum);
                LOGGER.info(String.format("计数服务新增成功...租户code:%s,产品id：%s,调用次数：%d,traceId:%s,taskId:%s", tenantCode, productID, callNum, traceId, taskId));
            }
            // 清除缓存和快照key
            clearPresetNumInCache(tenantCode, tenantName, productID, traceId, taskId);
        } catch (Exception e) {
            LOGGER.error(String.format("核销部分失败，traceId:%s,taskId:%s,调用量：%d，产品ID：%s,租户code:%s,调用类型：%s", traceId, taskId, callNum, productID, tenantCode, sourceTypeEnum.getSourceType()));
            // The reservation is also released on the failure path, so an error while reporting
            // does not leave calls reserved.
            clearPresetNumInCache(tenantCode, tenantName, productID, traceId, taskId);
        }
        // flag stays false when the request failed or reporting threw.
        return flag;
    }

    /**
     * 请求服务 若成功存入计数服务，否则不存入
     *
     * @param reqSuc         是否请求成功
     * @param traceId        traceID
     * @param callNum        需要扣减的计数
     * @param sourceTypeEnum 调用类型
     * @return 是否请求成功插入至计数服务
     */
    public static boolean ensureCallNumToAlgo(boolean reqSuc, String traceId, int callNum, SourceTypeEnum sourceTypeEnum) {
        LOGGER.info(String.format("计数服务- 自定义模版调用次数：%d,traceId:%s", callNum, traceId));
        // Passes a null task id, so the snapshot is found only through the given trace id.
        return ensureCallNumToAlgo(reqSuc, traceId, null, callNum, sourceTypeEnum);
    }

}
