/*
 * Static helpers for an OCR template form. They read wizard tab state, turn stored images and PDFs
 * into Base64 strings (mostly as data URIs), upload decoded images or JSON to the platform file
 * services, and query or save template, plan and plan-config records. The set*Data methods form
 * the main path: they find the current template or read the form model, fetch the reference or
 * template image from the image file service and encode it. They merge it with the stored JSON and
 * pass the map to a named custom control through setCustomcontrolData, which also adds per-user
 * helper flags read from cvp_template_config. The Base64 encoders close the stream they read,
 * while isGreatThenMax leaves its stream open and consumed; apart from the logger no state is kept
 * between calls.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import kd.ai.cvp.common.Enum.DistingushComFileTypeEnum;
import kd.ai.cvp.entity.OcrImage;
import kd.ai.cvp.entity.OcrTempReferenVO;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.bos.util.StringUtils;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Holds only static methods and the logger, so callers use it without an instance and every call
 * works on its own arguments and the current RequestContext.
 */
public class OcrControlUtils {

    private static final Log log = LogFactory.getLog(OcrControlUtils.class);

    /**
     * 获取页签个数
     *
     * @param view
     * @return
     */
    public static int getGuideSize(IFormView view) {

        // Counts every item of the "guidecontent" tab container, whichever tab is selected; the
        // cast fails if that key names a control that is not a Tab.
        Tab tab = (Tab) view.getControl("guidecontent");
        tab.getCurrentTab();
        List<Control> items = tab.getItems();
        return items.size();
    }

    /**
     * 获取页签名称
     *
     * @param view
     * @return
     */
    public static String getGuideCurrenName(IFormView view) {

        Tab tab = (Tab) view.getControl("guidecontent");
        // Returns the key of the selected tab as the Tab control reports it, so callers compare it
        // against tab item keys rather than display names.
        String currentTab = tab.getCurrentTab();
        return currentTab;
    }

    /**
     * 设置自定义控件参数
     *
     * @param view
     * @param customDiy
     * @param key
     * @param data
     */
    public static void setCustomcontrolData(IFormView view, String customDiy, String key, Object data) {
        // The payload map always carries the caller's key, a "flush" token and two helper-status
        // flags, so the capacity given here is only a starting size.
        HashMap<Object, Object> dataMap = new HashMap<>(2);
        dataMap.put(key, data);
        // A new random hex token on every call makes two payloads with identical data still differ
        // as maps.
        dataMap.put("flush", UUID.randomUUID().toString().replace("-", ""));
        //js 根据调用状态 进行js
        String userId = String.valueOf(RequestContext.get().getCurrUserId());
        // Helper flags are read per current user; when that user has no cvp_template_config row
        // both flags stay at the default "1".
        DynamicObject config = getStatusByTemplateConfig(userId);
        String renfenceStatus = "1";
        String distinguishStatus = "1";
        if (config != null) {
            renfenceStatus = config.getString("step2HelperStatus");
            distinguishStatus = config.getString("step3HelperStatus");
        }
        dataMap.put("step2HelperStatus", renfenceStatus);
        dataMap.put("step3HelperStatus", distinguishStatus);
        // The control key must name a CustomControl on this view, otherwise the cast fails before
        // any data is sent.
        CustomControl customcontrol = (CustomControl) view.getControl(customDiy);
        customcontrol.setData(dataMap);
    }


    public static DynamicObject getStatusByTemplateConfig(String userId) {

        // Filters on the user id as a string, which is how setCustomcontrolData passes it;
        // queryOne yields null when no row matches.
        QFilter filter = new QFilter("userid", "=", userId);
        QFilter[] filters = new QFilter[]{filter};
        String selectFields = String.join(",", Arrays.asList("id", "userid", "modifydate", "step2HelperStatus", "step3HelperStatus"));
        DynamicObject config = ORM.create().queryOne("cvp_template_config", selectFields, filters);
        return config;
    }

    /**
     * 数据转换 生成base64位
     *
     * @throws IOException
     */
    public static String imageToBase64(String imageFullUrl) throws IOException {
        // The full URL is built only for the log line; the stream itself is opened from the image
        // file service with the original relative path.
        String url = UrlService.getImageFullUrl(imageFullUrl);
        log.info("OCR-模板图片地址: " + url);
        InputStream in = imageFileUrl2Io(imageFullUrl);
        String encode = getImageBase64ByIO(in);
        return encode;
    }

    public static String imageFileToBase64(String imageFullUrl) throws IOException {
        log.info(String.format("OCR-模板图片地址: %s,转base64方式：附件", imageFullUrl));
        // Reads from the attachment file service, not the image service, and gets the same
        // "data:image/png;base64," prefix whatever the real image format is.
        return getImageBase64ByIO(FileServiceFactory.getAttachmentFileService().getInputStream(imageFullUrl));
    }

    /**
     * pdf文件转base64
     *
     * @param pdfUrl
     * @return
     * @throws IOException
     */
    public static String pdfToBase64(String pdfUrl) throws IOException {
        // The log line prints the path without its extension, or a placeholder text when the path
        // is blank.
        log.info(String.format("fileUrl:%s,转base64方式：附件", StringUtils.isBlank(pdfUrl) ? "图片地址为空" : pdfUrl.substring(0, pdfUrl.lastIndexOf('.'))));
        return getPdfBase64ByIO(FileServiceFactory.getAttachmentFileService().getInputStream(pdfUrl));
    }

    /**
     * 根据文件类型匹配base64
     *
     * @param fileUrl
     * @param suffixStr
     * @return
     * @throws IOException
     */
    public static String fileToBase64(String fileUrl, String suffixStr) throws IOException {
        // The IMAGE enum value is a comma-separated list of suffixes, matched after lower-casing,
        // while the PDF suffix is compared ignoring case. suffixStr must be non-null, and any
        // other suffix returns null.
        if (Arrays.asList(DistingushComFileTypeEnum.IMAGE.getVlaue().split(",")).contains(suffixStr.toLowerCase())) {
            return imageFileToBase64(fileUrl);
        } else if (DistingushComFileTypeEnum.PDF.getVlaue().equalsIgnoreCase(suffixStr)) {
            return pdfToBase64(fileUrl);
        }

        return null;
    }

    // 去掉头文件的base64
    public static String fileToBase64WithoutHead(String fileUrl, String suffixStr) throws IOException {
        String base64Str = fileToBase64(fileUrl, suffixStr);
        // Null from fileToBase64 means an unsupported suffix; an empty string is treated the same
        // way, so callers only need to check for null.
        if (base64Str == null || StringUtils.isEmpty(base64Str)) {
            return null;
        }
        // The suffix is tested again to choose which data-URI prefix to strip; each prefix matches
        // the one added by the encoder that fileToBase64 picked for that suffix.
        if (Arrays.asList(DistingushComFileTypeEnum.IMAGE.getVlaue().split(",")).contains(suffixStr.toLowerCase())) {
            return base64Str.replaceAll("data:image/png;base64,", "");
        } else if (DistingushComFileTypeEnum.PDF.getVlaue().equalsIgnoreCase(suffixStr)) {
            return base64Str.replaceAll("data:application/pdf;base64,", "");
        }
        return null;
    }

    /**
     * IO流转成base64
     *
     * @param in
     * @return
     * @throws IOException
     */
    private static String getPdfBase64ByIO(final InputStream in) throws IOException {
        // Copies the whole stream into memory in 1 KB reads before encoding, so memory use grows
        // with the PDF size; the caller's stream is closed in the finally block even when reading
        // fails.
        try (ByteArrayOutputStream ba = new ByteArrayOutputStream()) {
            byte[] bs = new byte[1024];
            int len;
            while ((len = in.read(bs)) != -1) {
                ba.write(bs, 0, len);
            }
            Base64.Encoder encoder = Base64.getEncoder();
            byte[] pdfByte = encoder.encode(ba.toByteArray());
            return "data:application/pdf;base64," + new String(pdfByte, "UTF-8");
        } finally {
            StreamHandleUtils.closeResource(in);
        }
    }

    /**
     * 设置pdf文件
     *
     * @param inputStream
     * @return
     * @throws IOException
     */
    public static InputStream getPDFFirstInputStream(final InputStream inputStream) throws IOException {
        // doc holds the source document and must stay open until pdDocument is saved, because the
        // copied page still belongs to it; that is why it is closed only in the finally block.
        PDDocument doc = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try (PDDocument pdDocument = new PDDocument()) {
            doc = PDDocument.load(inputStream);
            // Only the first page is kept; a document with no pages makes getPage(0) fail here.
            PDPage pageOne = doc.getPage(0);
            byteArrayOutputStream = new ByteArrayOutputStream();
            pdDocument.addPage(pageOne);
            // The one-page document is written to memory and returned as a new byte stream, so the
            // caller gets an independent stream that needs no PDF resources.
            pdDocument.save(byteArrayOutputStream);
            return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        } finally {
            if (doc != null) {
                doc.close();
            }
            if (byteArrayOutputStream != null) {
                byteArrayOutputStream.close();
            }
        }
    }

    /**
     * pdf转image
     *
     * @param inputStream 文件输入流
     * @return
     * @throws IOException
     */
    public static InputStream getImageInputStreamByPDFInputStream(final InputStream inputStream) throws IOException {
        PDDocument load = null;
        InputStream imageIn = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            load = PDDocument.load(inputStream);
            int numberOfPages = load.getNumberOfPages();
            // Every page is rendered at 200 DPI in RGB; a higher value enlarges each image by the
            // square of the ratio, so 400 DPI gives four times the pixels.
            float dpi = 200;
            PDFRenderer pdfRenderer = new PDFRenderer(load);
            byteArrayOutputStream = new ByteArrayOutputStream();
            for (int i = 0; i < numberOfPages; i++) {
                BufferedImage bufferedImage = pdfRenderer.renderImageWithDPI(i, dpi, ImageType.RGB);
                // Each page is written as a PNG into the same buffer, one after another, so a
                // multi-page PDF yields several PNG images concatenated in a single stream.
                ImageIO.write(bufferedImage, "png", byteArrayOutputStream);
            }
            imageIn = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            return imageIn;
        } finally {
            if (load != null) {
                load.close();
            }
            if (imageIn != null) {
                imageIn.close();
            }
            if (byteArrayOutputStream != null) {
                byteArrayOutputStream.close();
            }
        }
    }

    /**
     * 图片压缩
     *
     * @param inputStream 原图像输入流
     * @param validExcept 是否验证例外
     * @return
     * @throws IOException 基础类型异常
     */
    public static InputStream getZipImageInputStream(InputStream inputStream, final boolean validExcept) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            // Checking the exception type reads from the stream, so the input is first buffered
            // into bytes that can be replayed as many times as needed.
            if (validExcept) {
                byte[] bytes = StreamHandleUtils.copyStream(inputStream);
                // An empty or unreadable upload is reported as a business exception instead of
                // being passed on to the compressor.
                if (bytes == null || bytes.length < 1) {
                    throw new KDBizException("系统异常,请稍后再试。");
                }
                inputStream = new ByteArrayInputStream(bytes);
                boolean validFlag = isExcept(inputStream);
                if (validFlag) {
                    log.info("例外的图片流类型,不再进行图片压缩。");
                    // A stream of the excepted type is returned uncompressed, rebuilt from the
                    // buffered bytes because isExcept has already consumed the previous copy.
                    return new ByteArrayInputStream(bytes);
                }
                inputStream = new ByteArrayInputStream(bytes);    //还原上传的图片流
            }
            byteArrayOutputStream = new ByteArrayOutputStream();
            // scale(1) keeps the pixel size; only JPEG re-encoding at 0.75 quality reduces the
            // bytes, and any transparency is lost in that format.
            Thumbnails.of(inputStream).scale(1).outputQuality(0.75F).outputFormat("jpg").toOutputStream(byteArrayOutputStream);
            return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        } finally {
            StreamHandleUtils.closeResource(byteArrayOutputStream);
            // Closes whichever input stream is current: the caller's own stream when validExcept
            // is false, otherwise the in-memory copy.
            StreamHandleUtils.closeResource(inputStream);
        }
    }

    /**
     * 验证图片流是不否例外(图片格式)
     *
     * @param inputStream
     * @return
     */
    private static boolean isExcept(final InputStream inputStream) {
        try {
            // The type string is the hex form of the stream's leading bytes as produced by
            // StreamHandleUtils; only the one value in the switch counts as an exception.
            String typeResult = StreamHandleUtils.getTypeResult(inputStream);
            log.info("current file hex type string:{}", typeResult);
            if (StringUtils.isEmpty(typeResult)) {
                return false;
            }
            switch (typeResult) {
                case "52494646": {
                    return true;
                }
                default: {
                    break;
                }
            }
            return false;
        } catch (IOException e) {
            log.error("获取文件类型异常", e);
            // If the header cannot be read, the stream is treated as an exception, so
            // getZipImageInputStream returns it uncompressed instead of trying to compress it.
            return true;
        }
    }


    /**
     * IO流转成base64
     *
     * @param in
     * @return
     * @throws IOException
     */
    public static String getFileBase64ByIO(final InputStream in) throws IOException {
        // Same read-and-encode loop as the image encoder but with no data-URI prefix, so the
        // result is plain Base64 fit for APIs that want raw content.
        try (ByteArrayOutputStream ba = new ByteArrayOutputStream()) {
            byte[] bs = new byte[1024];
            int len;
            while ((len = in.read(bs)) != -1) {
                ba.write(bs, 0, len);
            }
            Base64.Encoder encoder = Base64.getEncoder();
            byte[] bytes = encoder.encode(ba.toByteArray());
            return new String(bytes, "UTF-8");
        } finally {
            StreamHandleUtils.closeResource(in);
        }
    }

    /**
     * IO流转成base64
     *
     * @param in
     * @return
     * @throws IOException
     */
    public static String getImageBase64ByIO(final InputStream in) throws IOException {
        try (ByteArrayOutputStream ba = new ByteArrayOutputStream()) {
            byte[] bs = new byte[1024];
            int len;
            while ((len = in.read(bs)) != -1) {
                ba.write(bs, 0, len);
            }
            Base64.Encoder encoder = Base64.getEncoder();
            byte[] imgByte = encoder.encode(ba.toByteArray());
            // The PNG prefix is added for every input, so JPEG bytes also come back labelled
            // image/png.
            return "data:image/png;base64," + new String(imgByte, "UTF-8");
        } finally {
            StreamHandleUtils.closeResource(in);
        }
    }

    /**
     * InputStream流是否大于特定字节数
     *
     * @param in 输入流
     * @return
     */
    public static boolean isGreatThenMax(final InputStream in, final long maxSize) throws IOException {
        // Reads in 8 KB chunks and stops at the first chunk that pushes the total past maxSize, so
        // the stream is left consumed up to that point and is not closed.
        int perSize = 8192;
        long total = 0;
        byte[] bs = new byte[perSize];
        int len;
        while ((len = in.read(bs)) != -1) {
            total += len;
            if (total > maxSize) {
                log.info("超过限制，total:{}", total);
                // The megabyte figure uses integer division: maxSize 10485760 logs 10, but 1572864
                // (1.5 MB) logs 1.
                log.info("输入流大于" + (maxSize / (1024 * 1024)) + "mb字节长度");
                return true;
            }
        }
        log.info("正常大小，total:{}", total);
        return false;
    }

    /**
     * 图片地址生成输入流。
     *
     * @param imageFullUrl 形如：/cloud/cvp/e52b4f46-9f68-4902-982a-bf015bee69f4.jpg
     * @return
     */
    public static InputStream imageFileUrl2Io(String imageFullUrl) {
        log.info(String.format("OCR-模板图片地址: %s,转base64方式：图片服务器", imageFullUrl));
        FileService imageFileService = FileServiceFactory.getImageFileService();
        // Paths such as the one in the Javadoc resolve against the image file service; attachment
        // paths need fileUrl2Io instead.
        return imageFileService.getInputStream(imageFullUrl);
    }

    /**
     * 附件地址生成输入流
     *
     * @param fileUrl
     * @return
     */
    public static InputStream fileUrl2Io(String fileUrl) {
        log.info("附件服务器获取流：" + "url:" + fileUrl);
        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
        return attachmentFileService.getInputStream(fileUrl);
    }

    /**
     * IO流转成base64
     *
     * @param in
     * @return
     * @throws IOException
     */
    public static String imageIoToBase64(final InputStream in) throws IOException {
        // Gives the same result as getImageBase64ByIO, but closes the stream after encoding
        // instead of in a finally block.
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        byte[] bs = new byte[1024];
        int len;
        while ((len = in.read(bs)) != -1) {
            ba.write(bs, 0, len);
        }
        Base64.Encoder encoder = Base64.getEncoder();
        byte[] imgByte = encoder.encode(ba.toByteArray());

        String encode = "data:image/png;base64," + new String(imgByte, "UTF-8");
        in.close();
        return encode;
    }

    /**
     * base64转图片对象
     *
     * @throws IOException
     */
    public static String base64ToImage(IFormView view, String imageBase64) throws IOException {
        String entityId = view.getEntityId();
        // Strips only the PNG data-URI prefix; any other prefix left in the text would make the
        // Base64 decoder reject the input.
        imageBase64 = imageBase64.replaceAll("data:image/png;base64,", "");
        ByteArrayInputStream in = getByteArrayInputStreamByBase64(imageBase64);
        // Uploads under the form's entity id, so the stored path is grouped by the form that
        // produced the image.
        return setUploadFile(entityId, in);
    }

    /**
     * json字符串转化流
     *
     * @param source
     * @param entityId
     * @param fileType
     * @return
     * @throws IOException
     */
    public static String jsonToFile(Object source, String entityId, String fileType) throws IOException {
        RequestContext rc = RequestContext.get();
        String tenantId = rc.getTenantId();
        String accountId = rc.getAccountId();
        // Serialises with fastjson and takes UTF-8 bytes, so the stored file is the JSON text of
        // source.
        String json = JSON.toJSONString(source);
        byte[] imagesBytes = json.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < imagesBytes.length; i++) {
            if (imagesBytes[i] < 0) {
                imagesBytes[i] += 256;
            }
        }
        try (ByteArrayInputStream in = new ByteArrayInputStream(imagesBytes)) {
            // A random hyphen-free UUID plus the caller's extension gives each upload a new name,
            // so repeated calls never overwrite an earlier file.
            String fileName = UUID.randomUUID().toString().replace("-", "") + '.' + fileType;
            String path = FileNameUtils.getBillImageFileName(tenantId, accountId, entityId, fileName);
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            FileItem item = new FileItem(fileName, path, in);
            // Goes to the attachment service, unlike setUploadFile, which writes to the image
            // service.
            String uploadPath = fileService.upload(item);
            return uploadPath;
        }
    }

    /**
     * base64字符串转inputStream
     *
     * @param imageBase64
     * @return
     */
    public static ByteArrayInputStream getByteArrayInputStreamByBase64(String imageBase64) {
        Base64.Decoder decoder = Base64.getDecoder();
        // Uses the basic Base64 decoder, which rejects line breaks and any character outside the
        // standard alphabet with an IllegalArgumentException.
        byte[] b = decoder.decode(imageBase64.getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < b.length; i++) {
            if (b[i] < 0) {
                b[i] += 256;
            }
        }
        return new ByteArrayInputStream(b);
    }

    /**
     * 文件上传
     */
    public static String setUploadFile(String entityId, InputStream in) {
        RequestContext rc = RequestContext.get();
        String tenantId = rc.getTenantId();
        String accountId = rc.getAccountId();
        // The name always ends in ".jpg", whatever format the bytes are in.
        String fileName = UUID.randomUUID().toString().replace("-", "") + ".jpg";
        String path = FileNameUtils.getBillImageFileName(tenantId, accountId, entityId, fileName);
        FileService imageFileService = FileServiceFactory.getImageFileService();
        FileItem item = new FileItem(fileName, path, in);
        String uploadPath = imageFileService.upload(item);
        return uploadPath;
    }

    /**
     * 根据算法提供url截取文件名称
     */
    public static String getFileName(String url) {
        String suffixes = "jpeg|jpg|png";
        String fileName = "";
        // Keeps the last run of word characters followed by a dot and jpeg, jpg or png. Hyphens
        // end a run, so "/cloud/cvp/ab-cd.jpg" yields "cd.jpg". Upper-case extensions do not
        // match, and no match returns an empty string.
        Pattern pat = Pattern.compile("[\\w]+[\\.](" + suffixes + ")");
        Matcher mc = pat.matcher(url);
        while (mc.find()) {
            fileName = mc.group();
        }
        return fileName;
    }

    /**
     * 识别规则设置模板
     *
     * @param view
     * @param model
     */
    public static void setCustDistData(IFormView view, IDataModel model) throws IOException {
        // The template is loaded from the cache by the form's number and must exist, since its
        // fields are read without a null check.
        DynamicObject currenObjTemp = getCurrenObjTemplate(model);
        String imgeReferenceUrl = (String) currenObjTemp.get("referenceimg");
        if (StringUtils.isNotEmpty(imgeReferenceUrl)) {
            String disStr = (String) currenObjTemp.get("temptageinfo");
            Map<String, Object> saveMap = new HashMap<>(3);
            String fileName = getFileName(imgeReferenceUrl);
            String imgBase64 = imageToBase64(imgeReferenceUrl);
            if (StringUtils.isNotEmpty(disStr)) {
                // Stored recognition settings become the payload; distinguishPos is removed so the
                // saved positions are not sent back to the control.
                saveMap = JSON.parseObject(disStr);
                saveMap.remove("distinguishPos");
            }
            saveMap.put("image", new OcrImage(imgBase64, fileName));
            setCustomcontrolData(view, "customdistinguish", "dataFromSql", saveMap);
        } else {
            // With no reference image yet, the control is given only the initial image, under the
            // key "init" instead of "dataFromSql".
            setCustomInitReferenData("customdistinguish", "init", view, model);
        }
    }

    /**
     * 字段映射模板
     *
     * @param view
     * @param model
     */
    public static void setCustRenfData(IFormView view, IDataModel model) throws IOException {
        // Unlike setCustDistData, this reads the form model directly, so unsaved edits to the
        // reference image are already taken into account.
        String imgeReferenceUrl = (String) model.getValue("referenceimg");
        if (StringUtils.isNotEmpty(imgeReferenceUrl)) {
            String fileName = getFileName(imgeReferenceUrl);
            String imgBase64 = imageToBase64(imgeReferenceUrl);
            String temprenfenceinfo = (String) model.getValue("temprenfenceinfo");
            Map<String, Object> saveMap = new HashMap<>(3);
            if (StringUtils.isNotEmpty(temprenfenceinfo)) {
                saveMap = JSON.parseObject(temprenfenceinfo);
                // The stored anchor is dropped; with no stored mapping, an empty referenceData
                // entry is sent instead so the key is always present.
                saveMap.remove("anchor");
            } else {
                saveMap.put("referenceData", "");
            }
            saveMap.put("image", new OcrImage(imgBase64, fileName));
            setCustomcontrolData(view, "customrenfence", "dataFromSql", saveMap);
        } else {
            setCustomInitReferenData("customrenfence", "init", view, model);
        }
    }

    /**
     * 参考逮回调识别规则参数
     *
     * @param view
     * @param model
     * @throws IOException
     */
    public static void setRenfDistData(IFormView view, IDataModel model) throws IOException {
        DynamicObject currenObjTemp = getCurrenObjTemplate(model);
        String imgeReferenceUrl = (String) currenObjTemp.get("referenceimg");
        if (StringUtils.isNotEmpty(imgeReferenceUrl)) {
            String disStr = (String) currenObjTemp.get("temptageinfo");
            String temprenfenceinfo = (String) currenObjTemp.get("temprenfenceinfo");
            Map<String, Object> saveMap = new HashMap<>(10);
            String fileName = getFileName(imgeReferenceUrl);
            String imgBase64 = imageToBase64(imgeReferenceUrl);
            // temptageinfo must be non-null here because it is trimmed before any check, while an
            // empty value keeps the fresh map.
            if (!"".equals(disStr.trim())) {
                saveMap = JSON.parseObject(disStr);
                saveMap.remove("distinguishPos");
            }
            // A placeholder referenceData is set first, then replaced by the stored mapping's
            // referenceData when one exists, so the key is always in the payload.
            saveMap.put("referenceData", new Object());
            if (StringUtils.isNotEmpty(temprenfenceinfo)) {
                Map renMap = JSON.parseObject(temprenfenceinfo);
                saveMap.put("referenceData", renMap.get("referenceData"));
            }
            saveMap.put("image", new OcrImage(imgBase64, fileName));
            // Name, number and description come from the form model, not the cached template, so
            // the summary shows current edits; createName is the current user.
            saveMap.put("tempName", model.getValue("name"));
            saveMap.put("tempCode", model.getValue("number"));
            saveMap.put("tempReason", model.getValue("description"));
            saveMap.put("createName", RequestContext.get().getUserName());
            setCustomcontrolData(view, "customcomlete", "dataFromSql", saveMap);
        } else {
            // Sends null data with the usual flush and helper flags when there is no reference
            // image.
            setCustomcontrolData(view, "customcomlete", "dataFromSql", null);
        }
    }

    /**
     * 设置参考模板数据
     *
     * @param comsumer
     * @param key
     * @param view
     * @param model
     * @throws IOException
     */
    public static void setCustomInitReferenData(String comsumer, String key, IFormView view, IDataModel model) throws IOException {
        String url = (String) model.getValue("templateimg");
        String imgeReferenceUrl = (String) model.getValue("referenceimg");
        // The reference image takes precedence; the template image is used only while no reference
        // image is set, and at least one of them must hold a path.
        if (StringUtils.isNotEmpty(imgeReferenceUrl)) {
            url = imgeReferenceUrl;
        }
        String fileName = getFileName(url);
        String imgBase64 = imageToBase64(url);
        OcrTempReferenVO initVO = new OcrTempReferenVO(new OcrImage(imgBase64, fileName));
        setCustomcontrolData(view, comsumer, key, initVO);
    }

    /**
     * 根据模板编码查询cvp_template 表
     *
     * @param number
     * @return
     */
    public static DynamicObject getOprationObjByTempalteNumber(String number) {
        QFilter filter = new QFilter("number", "=", number);
        // Only rows with bindingdata "0" match; the binding copies are reached through
        // getBindingObjCacheByNumber.
        filter.and("bindingdata", "=", "0");
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache("cvp_template", filters);
        return template;
    }

    /**
     * 根据模板编码查询cvp_template 表
     *
     * @param number
     * @return
     */
    public static DynamicObject getObjByTempalteNumber(String number) {
        // Runs exactly the same query as getOprationObjByTempalteNumber.
        QFilter filter = new QFilter("number", "=", number);
        filter.and("bindingdata", "=", "0");
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache("cvp_template", filters);
        return template;
    }

    /**
     * 根据方案编码查询cvp_plan 表
     *
     * @param number
     * @return
     */
    public static boolean objByPlanNumberExit(String number) {
        QFilter filter = new QFilter("number", "=", number);
        QFilter[] filters = new QFilter[]{filter};
        // Checks existence only, without loading fields, so it suits uniqueness checks on plan
        // numbers.
        return QueryServiceHelper.exists("cvp_plan", filters);
    }

    /**
     * 根据方案编码查询cvp_plan 表
     *
     * @param number
     * @return
     */
    public static DynamicObject getObjByPlanNumber(String number) {
        QFilter filter = new QFilter("number", "=", number);
        QFilter[] filters = new QFilter[]{filter};
        String selectFields = "id,number,description,templateconfig,createdate,modifydate,templatenumber";
        // queryOne returns a plain query row limited to these fields, or null when no plan has
        // this number.
        DynamicObject plan = QueryServiceHelper.queryOne("cvp_plan", selectFields, filters);
        return plan;
    }

    /**
     * 根据单据标识查询方案
     */
    public static DynamicObject getObjByPlanBusinessObject(String businessObject) {
        QFilter filter = new QFilter("businessobject", "=", businessObject);
        QFilter[] filters = new QFilter[]{filter};
        String selectFields = "id,number,description,templateconfig,createdate,modifydate,templatenumber";
        // If several plans share the business object, queryOne returns just one of them.
        DynamicObject plan = QueryServiceHelper.queryOne("cvp_plan", selectFields, filters);
        return plan;
    }

    /**
     * 获取模板编辑数据
     *
     * @param number
     * @return
     */
    public static DynamicObject getTemplateEditByNumber(String number) {
        QFilter filterNumber = new QFilter("number", "=", number);
        filterNumber.and("bindingdata", "=", "0");
        QFilter[] filters = new QFilter[]{filterNumber};
        DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache("cvp_template", filters);
        // The loaded template gets a newly generated id in place of its stored key; a missing
        // template fails here because set is called on null.
        long pkId = DB.genLongId("cvp_template");
        template.set("id", pkId);
        return template;
    }

    /**
     * 根据objStr 表名获取number对应的dyObject
     *
     * @param objStr
     * @param number
     * @return
     */
    public static DynamicObject getObjCacheByNumber(String objStr, String number) {
        QFilter filter = new QFilter("number", "=", number);
        filter.and("bindingdata", "=", "0");
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(objStr, filters);
        return obj;
    }

    /**
     * 根据objStr 表名获取number对应的dyObject
     *
     * @param objStr
     * @param number
     * @return
     */
    public static DynamicObject getBindingObjCacheByNumber(String objStr, String number) {
        QFilter filter = new QFilter("number", "=", number);
        // Same as getObjCacheByNumber except it selects rows with bindingdata "1".
        filter.and("bindingdata", "=", "1");
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(objStr, filters);
        return obj;
    }

    /**
     * 根据planNumber获取cvp_plan_config 的key
     *
     * @param planNumber
     * @return
     */
    public static DynamicObject[] getPlanConfigObjByNumbers(String planNumber) {
        String selectFields = "id,plannumber,templatenumber,templateconfig";
        // Delegates with an equality filter on plannumber and returns every config row for the
        // plan, or an empty array.
        return getObjByNumbers("cvp_plan_config", "plannumber", selectFields, planNumber);
    }

    /**
     * 根据number 获取对应的单据
     */
    public static DynamicObject[] getObjByNumbers(String objStr, String key, String selectFields, String planNumber) {
        QFilter filter = new QFilter(key, "=", planNumber);
        QFilter[] filters = new QFilter[]{filter};
        DynamicObjectCollection query = QueryServiceHelper.query(objStr, selectFields, filters);
        // Converts the query rows to an array; an empty collection gives a zero-length array,
        // never null.
        DynamicObject[] dynamicObjects = query.toArray(new DynamicObject[0]);
        return dynamicObjects;
    }

    /**
     * 根据planNumber获取cvp_plan_config 的key
     *
     * @param planNumber
     * @return
     */
    public static DynamicObjectCollection getPlanConfigObjList(Object planNumber) {
        String selectFields = "id,plannumber,templatenumber,templateconfig";
        return getObjListByNumbers("cvp_plan_config", "plannumber", selectFields, planNumber);
    }

    /**
     * 根据number 获取对应的单据
     */
    public static DynamicObjectCollection getObjListByNumbers(String objStr, String key, String selectFields, Object planNumber) {
        QFilter filter = new QFilter(key, "=", planNumber);
        QFilter[] filters = new QFilter[]{filter};
        DynamicObjectCollection query = QueryServiceHelper.query(objStr, selectFields, filters);
        // Returns the collection as it is, for callers that iterate without needing an array.
        return query;
    }

    /**
     * 获取模板当前单据
     *
     * @param model
     * @return
     */
    public static DynamicObject getCurrenObjTemplate(IDataModel model) {
        String ftempnumber = (String) model.getValue("number");
        return getOprationObjByTempalteNumber(ftempnumber);
    }

    /**
     * 获取模板当前单据
     *
     * @param model
     * @return
     */
    public static DynamicObject getCurrenObjTemplateByKey(IDataModel model) {
        // Loads by the model's primary key instead of its number, so it finds the record even
        // after the number is edited, but only once it has been saved.
        Object pkValue = model.getDataEntity().getPkValue();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "cvp_template");
        return dynamicObject;
    }

    /**
     * 根据planNumber配置获取cvp_plan_config 的key
     *
     * @param qcp
     * @param key
     * @param v
     * @return
     */
    public static List<DynamicObject> getPlanConfigObjByKey(String qcp, String key, Object v) {
        String selectFields = "id,plannumber,templatenumber,templateconfig";
        // qcp is the QFilter comparison operator, such as "=" or "in", applied to key on
        // cvp_plan_config.
        DynamicObject[] configs = getObjByNumbers(qcp,"cvp_plan_config", key, selectFields, v);
        return Arrays.asList(configs);
    }


    /**
     * 根据templateNumber配置获取cvp_plan_config 的key
     *
     * @param qcp
     * @param key
     * @param v
     * @return
     */
    public static List<DynamicObject> getPlanConfigObjByTemplateKey(String qcp, String key, Object[] v) {
        String selectFields = "id,plannumber,templatenumber,templateconfig";
        // Passing an Object[] selects the five-argument overload, so with qcp "in" one query
        // returns the configs for all the given template numbers.
        DynamicObject[] configs = getObjByNumbers(qcp,"cvp_plan_config", key, selectFields, v);
        return Arrays.asList(configs);
    }

    /**
     * 根据number (模板,方案,组织编码*)获取对应的表单
     *
     * @param qcp             比较符
     * @param objStr          表单标识
     * @param key             键名
     * @param selectFields    字段列表
     * @param planNumberArray 模板/方案数组
     * @return
     */
    public static DynamicObject[] getObjByNumbers(String qcp, String objStr, String key, String selectFields, Object planNumberArray) {
        // The value is passed to QFilter unchanged, so it must suit the operator: an array or
        // collection for "in", a single value for "=".
        QFilter filter = new QFilter(key, qcp, planNumberArray);
        QFilter[] filters = new QFilter[]{filter};
        DynamicObjectCollection query = QueryServiceHelper.query(objStr, selectFields, filters);
        DynamicObject[] dynamicObjects = query.toArray(new DynamicObject[0]);
        return dynamicObjects;
    }

    public static String geNumberCode(String per) {
        // Appends epoch milliseconds: prefix "P" gives "P" followed by the current millisecond
        // count, and two calls within the same millisecond return the same code.
        long number = new Date().getTime();
        return per + number;
    }

    /**
     * 网页加载完毕后 操作结果呈现
     *
     * @param view
     * @param eventName
     * @param args
     * @return
     */
    public static boolean checkWebStatus(IFormView view, String eventName, String args) {

        // Only "resultData" events are handled. code "100" shows a success notice and "0" a tip,
        // while any other code shows nothing but still returns true; code must be a JSON string
        // for the cast.
        if ("resultData".equals(eventName)) {
            JSONObject resultMap = JSON.parseObject(args);
            String code = (String) resultMap.get("code");
            String message = resultMap.getString("message");
            if ("100".equals(code)) {
                view.showSuccessNotification(message);
            } else if ("0".equals(code)) {
                view.showTipNotification(message);
            }
            return true;
        }
        return false;
    }

    /**
     * 转义unicode
     *
     * @param s
     * @return
     */
    public static String unicodeDecode(String s) {

        String string = s;
        StringBuilder ss = new StringBuilder();
        ss.append("(\\\\u(\\p{XDigit}");
        ss.append("{4}))");

        Pattern pattern = Pattern.compile(ss.toString());
        Matcher matcher = pattern.matcher(string);

        while (matcher.find()) {
            char ch = (char) Integer.parseInt(matcher.group(2), 16);
            string = string.replace(matcher.group(1), ch + "");

        }

        return string;
    }

    /**
     * 保存调用信息
     *
     * @param invokeType
     * @param repCode
     * @param templateID
     * @param templateName
     * @param callTime
     * @param rc
     * @param businessObject
     * @param resultInfo
     */
    public static void saveApiInfo(String invokeType, int repCode, Object templateID, String templateName, long callTime, RequestContext rc, String businessObject, Object resultInfo) {
        DynamicObject apiInfo = ORM.create().newDynamicObject("cvp_api_invoke_info");

        // businessObject must name an entity with metadata, since its display name is read in the
        // current locale before the record is built.
        String businessName = MetadataServiceHelper.getDataEntityType(businessObject).getDisplayName().getLocaleValue();
        apiInfo.set("createdate", new Date());
        apiInfo.set("calltime", callTime);
        apiInfo.set("errorcode", repCode);
        apiInfo.set("traceid", rc.getTraceId());
        apiInfo.set("templateid", templateID);
        apiInfo.set("templatename", templateName);
        apiInfo.set("callobjectid", businessObject);
        apiInfo.set("callobjectname", businessName);
        apiInfo.set("userid", String.valueOf(rc.getCurrUserId()));
        apiInfo.set("username", rc.getUserName());
        // The invoke type is stored in the status column and repCode in errorcode, so readers of
        // cvp_api_invoke_info must use those column names.
        apiInfo.set("status", invokeType);
        apiInfo.set("resultinfo", resultInfo);
        // Saves a new record on every call, so each invocation leaves its own log row and nothing
        // is updated in place.
        SaveServiceHelper.save(new DynamicObject[]{apiInfo});
    }


}
