/*
 * Static helpers for a recognition module that have no shared mutable state. They compute
 * HMAC-SHA256 signatures, either as uppercase hex or as Base64 of lowercase hex over a canonical
 * request string. They count a file's pages: PDFs are read with PdfReader, images count as one
 * page, and anything else goes to a remote page-count service. They build attachment lists for a
 * custom control from a parent page's cached contract template plus each attachment panel of the
 * business form. They also expand comma-separated page input with ranges into a set of page-number
 * strings, and cache a task-to-trace id mapping when the product version and license allow it.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.io.Files;
import com.lowagie.text.pdf.PdfReader;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.tda.StartComparisonFile;
import kd.ai.cvp.entity.tda.att.AttData;
import kd.ai.cvp.entity.tda.att.AttachmentVO;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class CommonUtil {
    private static final Log logger = LogFactory.getLog(CommonUtil.class);
    /**
     * Shown when a range segment is malformed, for example "-5", "1-2-3" or "5-3".
     */
    private static final String TIPS = "自定义提取范围无效，请按提示输入。";
    /**
     * Shown when the input ends with a comma or has a blank segment between commas, such as
     * "1,,3".
     */
    private static final String TIPS_BLANK_INPUT = "输入内容包含空页，请重新输入。";
    /**
     * Equals 10 × 1024 × 1024 and is the inclusive upper bound on contract template attachment
     * sizes in addContractAttachments.
     */
    private final static long MAXFILESIZE=10485760;

    /**
     * 使用HMAC-SHA256算法加密，把加密后字节转成16进制
     *
     * @param data
     *       验证字符
     * @param key
     *       秘钥
     * @return 大写的16进制签名
     */
    public static String HMACSHA256(byte[] data, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException {
        SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(signingKey);
        // The 32-byte MAC becomes 64 uppercase hex characters, two per byte.
        return byte2hex(mac.doFinal(data));
    }

    public static String HMACSHA256(String data, String key) throws Exception {
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        // Key and data are encoded as UTF-8 here, while hmac uses ISO-8859-1, so the two give
        // different signatures for the same non-Latin-1 text.
        SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        sha256_HMAC.init(secret_key);
        byte[] array = sha256_HMAC.doFinal(data.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte item : array) {
            // OR-ing with 0x100 always yields three hex digits, so the leading zero survives: byte
            // 0x0A becomes 0x10A, "10a", then substring(1,3) gives "0a".
            sb.append(Integer.toHexString((item & 0xFF) | 0x100).substring(1,3));
        }
        // Uppercased so the output has the same format as byte2hex.
        return sb.toString().toUpperCase();
    }

    /**
     * Builds the text to sign as the uppercased method, the URL-encoded url, the params joined as
     * k=v&k=v, and then one "key:value" line per header, each part ending in a newline. TreeMap
     * iteration keeps params and headers sorted by key. For example, GET "/a" with params {b=2,
     * a=1} and header {Host=" x "} gives "GET\n%2Fa\na=1&b=2\nhost:x\n". A null param or header
     * value throws NullPointerException.
     */
    public static String sign(String method, String url, TreeMap<String, String> params, TreeMap<String, String> headers, String key) throws Exception {
        String source = method.toUpperCase() + "\n";
        source +=URLEncoder.encode(url, "utf-8") + "\n";
        StringBuilder sb = new StringBuilder();
        String paramsString;
        // 处理请求参数
        for (Map.Entry<String, String> obj : params.entrySet()) {
            sb.append(URLEncoder.encode(obj.getKey(), "utf-8"))
                    .append('=')
                    .append(URLEncoder.encode(obj.getValue(), "utf-8"))
                    .append('&');
        }
        paramsString = sb.toString();
        // Drops the trailing '&'. With no params the source still gets an empty line, so the
        // header lines stay in the same position.
        if (paramsString.length() > 0) {
            paramsString = paramsString.substring(0, paramsString.length() - 1);
            source += paramsString + "\n";
        } else {
            source += paramsString + "\n";
        }
        sb = new StringBuilder();
        for (Map.Entry<String, String> obj : headers.entrySet()) {
            // Keys are lowercased after TreeMap ordering, so header order follows the original key
            // case, not the lowercased form.
            sb.append(obj.getKey().toLowerCase()).append(':').append(obj.getValue().trim()).append('\n');
        }
        StringBuilder sourceBuild = new StringBuilder(source);
        sourceBuild.append(sb);
        // The result is Base64 of the hex text, not of the raw MAC bytes.
        return hmac(sourceBuild.toString(), key);
    }

    /**
     * 字节数组转16进制
     * @param hashInBytes 字节数组
     * @return  16进制表示
     */
    private static byte[] bytesToHex(byte[] hashInBytes) {
        // Produces lowercase hex, two characters per byte, returned as ISO-8859-1 bytes so hmac
        // can pass them straight to the Base64 encoder.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hashInBytes.length; i++) {
            String hex = Integer.toHexString(hashInBytes[i] & 0xFF);
            if (hex.length() < 2){
                // Int-plus-String concatenation, so 7 becomes "07".
                hex = 0 + hex;
            }
            sb.append(hex);
        }
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /*
     * 将字节数组转换为16进制字符串
     */
    private static String byte2hex(byte[] b) {
        StringBuilder hs = new StringBuilder();
        // A null array ends the loop at once and yields an empty string.
        for (int n = 0; b != null && n < b.length; n++) {
            String stmp = java.lang.Integer.toHexString(b[n] & 0XFF);
            if (stmp.length() == 1) {
                hs.append('0');
            }
            hs.append(stmp);
        }
        return hs.toString().toUpperCase();
    }

    private static String hmac(String source, String key) throws Exception {
        // Characters outside ISO-8859-1 in the key or source are replaced by '?' during encoding,
        // which changes the signature.
        byte[] keyBytes = key.getBytes(StandardCharsets.ISO_8859_1);
        SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(signingKey);
        byte[] rawHmac = mac.doFinal(source.getBytes(StandardCharsets.ISO_8859_1));
        // The 32-byte MAC becomes 64 hex characters, which Base64 turns into 88 characters.
        byte [] bytes1 = bytesToHex(rawHmac);
        Base64.Encoder encoder = Base64.getEncoder();
        byte[] bytes = encoder.encode(bytes1);
        String encode = new String(bytes,StandardCharsets.UTF_8);
        return encode;
    }

    public static int getFilePages(StartComparisonFile file) throws Exception {
        String fileName = file.getFileName();
        // A file name without a dot gives an empty extension and so takes the remote-service
        // branch.
        String fileType = Files.getFileExtension(String.valueOf(fileName));
        String supportType = "jpg,jpeg,png,bmp";
        List<String> supportList = Arrays.asList(supportType.split(","));
        PdfReader reader = null;
        // 获取cache缓存对象
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // 根据文件url获取inputStream
        try(InputStream inputStream = tempFileCache.getInputStream(file.getUrl());){
            int total;
            if("pdf".equalsIgnoreCase(fileType )) {
                reader = new PdfReader(inputStream);
                total = reader.getNumberOfPages();
            }else if(supportList.contains(fileType.toLowerCase())){
                // 图片按一页计算
                total = 1;
            }else{
                // 调用接口
                MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
                multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
                multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                // The whole stream is sent as the multipart part "tieFile", under the original
                // file name.
                multipartEntityBuilder.addBinaryBody(
                        "tieFile",
                        inputStream,
                        ContentType.MULTIPART_FORM_DATA,
                        fileName
                );
                HttpEntity httpEntity = multipartEntityBuilder.build();
                String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/tie/queryPageCountByWord", httpEntity);
                AlgoResultData resultData = JSON.parseObject(resultStr, AlgoResultData.class);
                // Any non-zero error code is logged with the raw response and turned into a
                // localized business exception, so no page count is returned.
                if(0 != resultData.getErrorCode()){
                    logger.info(String.format("视觉识别信息提取，文件解析获取页数异常，操作请求信息: %s", resultStr));
                    throw new KDBizException(ResManager.loadKDString("解析文件获取页数异常",CommonUtil.class.getSimpleName() + "_4",
                            "ai-cvp-common",new Object[0]));
                }
                // The data field goes through String.valueOf before parsing, so a non-numeric
                // value throws NumberFormatException.
                total = Integer.parseInt(String.valueOf(resultData.getData()));
            }
            return total;
        }finally {
            // 关闭pdfReader
            if (reader != null) {
                // Runs only on the PDF branch, and also when counting the pages throws.
                reader.close();
            }
        }
    }

    /**
     * 创建附件列表
     * @param view
     *       表单视图
     * @param args
     *       当前单据ID
     * @param selfControlName
     *       自定义控件标识
     * @param commandStr
     *       passData的命令字，用来区分是跟客户端的哪个tab交互的
     * @param allowTypesArr
     *       支持的文件格式
     */
    public static void createAttachmentList(IFormView view, String args, String selfControlName,
                                            String commandStr, String[] allowTypesArr) {
        // 1、查询附件
        List<AttachmentVO> attachments = new ArrayList<>(3);

        // 添加自定义合同模板
        addContractAttachments(attachments, view, allowTypesArr);

        // 添加业务表单中的附件
        FormShowParameter showParameter = view.getFormShowParameter();
        // 获取当前的单据ID
        String billId = args;
        // 获取当前的单据标识
        String billKey = (String) showParameter.getCustomParam("businessobject");
        // 根据billKey查询附件面板标识
        String idByNumber = MetadataDao.getIdByNumber(billKey, MetaCategory.Form);
        // Runtime form metadata for the business object whose number is in the "businessobject"
        // custom parameter; its attachment panels decide which groups appear.
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(idByNumber, MetaCategory.Form);

        List<ControlAp<?>> items = formMetadata.getItems();
        // Adds one AttachmentVO per attachment panel, in metadata item order, after any contract
        // template group added above.
        items.forEach(obj -> {
            if (obj instanceof AttachmentPanelAp) {
                String key = obj.getKey();
                // 构造过滤条件
                QFilter[] filters = new QFilter[]{
                        new QFilter("FBillType", "=", billKey),
                        new QFilter("FInterID", "=", billId),
                        new QFilter("fattachmentpanel", "=", key),
                        new QFilter("fextname", "in", allowTypesArr)
                };
                String attachmentEntity = "bos_attachment";
                // 查询附件的字段
                String selectField = "fnumber,fcreatemen,fcreatetime,ffileid,fattachmentname,fextname,fattachmentsize";

                DynamicObject[] atts = BusinessDataServiceHelper.load(attachmentEntity, selectField, filters);
                logger.info(String.format("TDA/TIE 自定义控件操作 - 获取附件列表 附件面板标识：%s,文件数量:%s ", key, atts != null ? atts.length : 0));
                // Maps each row to AttData: number, the creator's localized name read through the
                // basedata entity's name property, creation time in epoch milliseconds, file id,
                // name, extension and size.
                List<AttData> attDatas = Arrays.stream(atts).map(o -> new AttData(o.get("fnumber"),
                        ((OrmLocaleValue) o.getDynamicObject("fcreatemen").get(((BasedataEntityType) o.getDynamicObject("fcreatemen").getDataEntityType()).getNameProperty())).getLocaleValue(),
                        o.getDate("fcreatetime").getTime(),
                        o.getString("ffileid"), o.getString("fattachmentname"), o.getString("fextname"),
                        o.getLong("fattachmentsize"))).collect(Collectors.toList());
                attachments.add(new AttachmentVO(key, obj.getName().getLocaleValue(), attDatas));
            }
        });

        // Sends the finished list to the custom control under the given command, so the client tab
        // can tell which list it received.
        OcrControlUtils.setCustomcontrolData(view, selfControlName, commandStr, attachments);
    }

    public static void addContractAttachments(List<AttachmentVO> attachments, IFormView view,
                                              String[] allowTypesArr){
        // Custom parameter naming the parent page, whose page cache holds the template JSON.
        String PAGE_ID = "pageId";
        FormShowParameter formShowParameter = view.getFormShowParameter();
        if (formShowParameter == null) {
            return;
        }
        Object parentPageId = formShowParameter.getCustomParam(PAGE_ID);
        if(parentPageId == null){
            logger.info("parent pageid is null,no attachments added.");
            return;
        }
        IFormView parentView = view.getViewNoPlugin(String.valueOf(parentPageId));
        if(parentView == null){
            logger.info("parent view is null");
            return;
        }
        // JSON for a single AttachmentVO stored under "contractAtt" in the parent page cache.
        String contractAttStr = parentView.getPageCache().getBigObject("contractAtt");
        try {
            if (!StringUtils.isEmpty(contractAttStr)) {
                // Logs at most the first 199 characters once the JSON is longer than 200.
                logger.info("自定义合同模板：{}", contractAttStr.length() > 200 ? contractAttStr.substring(0, 199) : contractAttStr);
                AttachmentVO contractAttVo = JSON.parseObject(contractAttStr, AttachmentVO.class);
                String contractKeyName = contractAttVo.getKey();
                String contractName = contractAttVo.getName();
                List<AttData> data = contractAttVo.getData();
                // Null or empty data is left as it is. Otherwise an entry is kept only when its
                // type is in the allowed list and its size parses as an int no larger than
                // MAXFILESIZE.
                if (data != null && !data.isEmpty()) {
                    // 按允许的文件类型及大小上限过滤
                    contractAttVo.setData(data.stream().filter(att -> att.getFileType()!=null &&
                            Arrays.asList(allowTypesArr).contains(att.getFileType().toString())).
                            filter(att -> att.getFileSize()!=null && Integer.parseInt(att.getFileSize().toString()) <= MAXFILESIZE).collect(Collectors.toList()));
                }
                // A missing key or name falls back to default values, so the group always has
                // both.
                contractAttVo.setKey(StringUtils.isEmpty(contractKeyName) ? "contractAtt" : contractKeyName);
                contractAttVo.setName(StringUtils.isEmpty(contractName) ? "合同模板附件" : contractName);
                attachments.add(contractAttVo);
            } else {
                logger.info("当前不存在自定义合同模板...");
            }
        } catch (Exception e) {
            logger.error("添加自定义合同模板失败，请检查合同模板的格式是否正确。", e);
            view.showErrorNotification("添加自定义合同模板错误，合同模板格式错误。");
        }
    }

    /**
     * 校验字符串是否匹配正则表达式
     * @param str
     *       字符串
     * @param regexStr
     *       正则表达式
     * @return 有效：true   无效：false
     */
    public static boolean validStrByPattern(String str, String regexStr){
        // A null or empty pattern counts as no match.
        if(kd.bos.util.StringUtils.isEmpty(regexStr)){
            return false;
        }
        Pattern pattern = Pattern.compile(regexStr);
        Matcher matcher = pattern.matcher(str);
        String result = "";
        // Only the last match is kept, so the result is true only when the last match found is
        // non-empty; with no match at all it is false.
        while (matcher.find()){
            result = matcher.group();
        }
        return !kd.bos.util.StringUtils.isEmpty(result);
    }

    /**
     * 校验逗号分隔开的页数是否合法，如果合法，将页数提取放置resultSet集合中。
     * @param resultSet
     *       结果集合
     * @param str
     *       要校验的字符串
     * @throws KDBizException
     *       BIZ异常
     */
    public static void validAndGetInputPages(Set<String> resultSet, String str) throws KDBizException {
        // The entries are added to the caller's resultSet, which may already hold values. For
        // example, "1, 3-5，7" adds {"1","3","4","5","7"}.
        if (StringUtils.isEmpty(str)) {
            logger.error("用户输入为空。。。");
            throw new KDBizException("输入内容为空,请输入后再试。");
        }
        if (str.contains("，")) {
            // Full-width commas are treated like ASCII commas.
            str = str.replace("，", ",");
        }
        // 以逗号结尾视为包含空页
        if (str.endsWith(",")) {
            throw new KDBizException(TIPS_BLANK_INPUT);
        }
        String[] split = str.split(",");
        List<String> emptyList = Arrays.stream(split).filter(s -> StringUtils.isEmpty(s.trim())).collect(Collectors.toList());
        if (!emptyList.isEmpty()) {
            throw new KDBizException(TIPS_BLANK_INPUT);
        }
        // Trimming and collecting into a set removes duplicate segments before the ranges are
        // expanded.
        Set<String> strings = Arrays.stream(split).map(s -> s.trim()).collect(Collectors.toSet());

        for (String st : strings) {
            if (st.contains("-")) {
                String[] split1 = st.split("-");
                // "1-2-3" splits into three parts and is rejected.
                if (split1.length > 2) {
                    throw new KDBizException(TIPS);
                }
                List<String> collect1 = Arrays.stream(split1).filter(s -> !StringUtils.isEmpty(s.trim())).map(s -> s.trim()).collect(Collectors.toList());
                // "5-" splits into just ["5"] and " -5" keeps only one non-blank part, so both
                // fail here.
                if (collect1.size() < 2) {
                    throw new KDBizException(TIPS);
                }
                String smallerStr = collect1.get(0);
                String biggerStr = collect1.get(1);
                if (StringUtils.isEmpty(smallerStr) || StringUtils.isEmpty(biggerStr)) {
                    throw new KDBizException(TIPS);
                }
                // Non-numeric bounds throw NumberFormatException rather than a business exception.
                int bigInt = Integer.parseInt(biggerStr);
                int smallint = Integer.parseInt(smallerStr);
                // A range must start at 1 or later and end above its start, so "5-5" is rejected.
                if( !(smallint >= 1 && bigInt > smallint) ){
                    throw new KDBizException(TIPS);
                }
                Set<String> set = transferToSet(smallint, bigInt);
                if (!set.isEmpty()) {
                    resultSet.addAll(set);
                }
            } else {
                // Single values are stored trimmed, without numeric or range checks.
                resultSet.add(st);
            }
        }
    }

    // 储存taskId对应的 traceId 及详情
    public static void setTaskIdAndTraceIdRelation(String taskId, String traceId){
        // 判断版本号和许可
        Boolean cvprn_License = LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
        String productVersion = LicenseServiceHelper.getProductVersion();
        // Skipped for product version "1.0" or when the PROCVPRN group has no license, so no
        // mapping is stored.
        if( "1.0".equalsIgnoreCase(productVersion) || !cvprn_License){
            return;
        }
        IAppCache appCache = AppCache.get("ai-cvp");
        // 通过taskId放入cache
        appCache.put(taskId, traceId);
    }

    private static Set<String> transferToSet(int smallint, int bigint) throws KDBizException {
        if( !(smallint >= 1 && bigint >= 1 &&  bigint > smallint) ){
            throw new KDBizException("自定义提取范围无效，请重新输入。");
        }
        Set<String> set = new HashSet<>(30);
        // Starting at smallint-1 and adding i+1 covers smallint through bigint inclusive: (3,5)
        // gives i = 2, 3, 4 and so "3", "4", "5".
        for (int i = smallint-1; i < bigint; i++) {
            set.add(String.valueOf(i + 1));
        }
        return set;
    }

    private static void valid(String str) throws KDBizException {
        if (StringUtils.isEmpty(str)) {
            throw new KDBizException(TIPS);
        }
    }
}
