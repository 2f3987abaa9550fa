/*
 * Groups constants for document information extraction. The only constant lists the attachment
 * extensions that extraction accepts, in lower case and in upper case.
 */
package kd.ai.cvp.common;

/**
 * 文档信息提取常量
 */
public interface IeCommon {

    interface InfoExtract {
        /**
         * 信息提取支持的附件类型（附件过滤区分大小写）
         */
        String[] TIE_FILTER_TYPES = {"pdf", "png", "jpg", "jpeg", "bmp", "PDF", "PNG", "JPG", "JPEG", "BMP"};
    }
}
