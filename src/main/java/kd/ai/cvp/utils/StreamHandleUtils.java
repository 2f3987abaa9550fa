/*
 * Checks uploaded streams by comparing the hex of their first four bytes with the header lists
 * FileTypeValidEnum gives for type names, and copies or closes streams. validFileType and
 * validFileTypeInTypes both read the header through getTypeResult and bytesToHexString. Both close
 * the stream they are given, so it cannot be read again afterward; copyStream also closes its
 * input.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.ai.cvp.common.Enum.FileTypeValidEnum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc: 流处理工具类
 */
public class StreamHandleUtils {

    private static final Log logger = LogFactory.getLog(StreamHandleUtils.class);

    /**
     * Header prefix accepted as a fallback when the allowed types include bmp, compared against
     * the start of the hex string.
     */
    private static final String bmpStartCode = "424D";

    /**
     * 关闭流
     */
    public static void closeResource(Closeable closeable) {
        // Close failures are swallowed, so callers using this in finally blocks never get an
        // exception from closing.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                closeable = null;
            }
        }
    }

    /**
     * Converts bytes to uppercase hex with two characters per byte; e.g. -1 becomes FF and 10
     * becomes 0A. Null or empty input gives null, not an empty string.
     */
    private static String bytesToHexString(byte[] src) {
        StringBuilder builder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v).toUpperCase();
            if (hv.length() < 2) {
                builder.append(0);
            }
            builder.append(hv);
        }
        return builder.toString();
    }

    /**
     * Returns an empty string when the stream passes and a message otherwise; a type name with no
     * known header list passes without any comparison.
     */
    public static String validFileType(InputStream in, String typeName) throws IOException {
        try {
            String result = getTypeResult(in);
            logger.info("流类型：{}", result);
            if (StringUtils.isEmpty(result)) {
                return "文件流格式错误，文件校验失败";
            }
            List<String> suitableTypeByName = FileTypeValidEnum.getSuitableTypeByName(typeName);
            logger.info("图片类型：{}", JSON.toJSONString(suitableTypeByName));
            if (suitableTypeByName == null || suitableTypeByName.isEmpty() || suitableTypeByName.contains(result)) {
                return "";
            }
            return "文件流格式与文件后缀格式不一致，文件校验失败";
        } finally {
            closeResource(in);
        }
    }

    public static String getTypeResult(InputStream in) throws IOException {
        byte[] b = new byte[4];
        // Up to four bytes are read; if fewer arrive, the untouched slots stay zero and still
        // appear as 00 in the hex string. A stream that is empty at once gives an empty string.
        if (ByteStreams.read(in, b, 0, b.length) > 0) {
            return bytesToHexString(b);
        }
        return "";
    }

    public static boolean validFileTypeInTypes(InputStream in, List<String> types) throws IOException {
        try {
            String result = getTypeResult(in);
            if (StringUtils.isEmpty(result) || types == null || types.isEmpty()) {
                return false;
            }
            Set<String> suitableSet = new HashSet<>();
            // Header lists of all allowed type names are pooled, so matching any one of them
            // passes.
            types.forEach(t -> {
                List<String> suitTypes = FileTypeValidEnum.getSuitableTypeByName(t);
                suitableSet.addAll(suitTypes);
            });
            if (!suitableSet.isEmpty() && suitableSet.contains(result)) {
                return true;
            }
            if (result != null && types.contains("bmp") && result.startsWith(bmpStartCode)) {
                return true;
            }
            return false;
        } finally {
            closeResource(in);
        }
    }

    /**
     * 根据输入流 copy byte数组
     */
    public static byte[] copyStream(InputStream inputStream) {
        // Reads the whole stream in 1024-byte chunks; a null stream gives an empty array, and an
        // IOException is logged and also gives an empty array, discarding bytes already read.
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            if (inputStream != null) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = inputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, len);
                }
                outputStream.flush();
            }
            return outputStream.toByteArray();
        } catch (IOException ie) {
            logger.error("io exception", ie);
            return new byte[0];
        } finally {
            closeResource(inputStream);
        }
    }

}
