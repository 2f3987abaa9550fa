/*
 * Reads a whole input stream into memory and returns it as Base64-encoded bytes rather than the
 * raw content.
 */
package kd.ai.cvp.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

public class OcrIOUtils {

    /**
     * 从输入流中读取全部内容,返回 Base64 编码后的字节数组
     */
    public static byte[] netFileStreamToByte(InputStream in) throws IOException {
        // 记录读取大小
        int len = 0;
        // 设置缓存
        byte[] bs = new byte[8192];//8K
        try (ByteArrayOutputStream ba = new ByteArrayOutputStream();){
            // Reads in 8 KB chunks until end of stream; the input stream itself is left open for
            // the caller to close.
            while ((len = in.read(bs)) != -1) {
                ba.write(bs, 0, len);
            }
            // Base64 output is about four thirds the input size, for example 3 bytes become 4.
            return Base64.getEncoder().encode(ba.toByteArray());
        }
    }

}
