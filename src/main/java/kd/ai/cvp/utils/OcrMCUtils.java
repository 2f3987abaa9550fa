/*
 * Builds the OCR service base URL from system properties: the host, with trailing slash stripped,
 * plus an optional ":port".
 */
package kd.ai.cvp.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

public class OcrMCUtils {
    public static String getOcrServiceIp(){
       StringBuilder servicePath = new StringBuilder();
       String ip = System.getProperty("cvp.ocr.service.host");
       String ipOld = System.getProperty("algo.ocr.service.ip");
       String port = System.getProperty("algo.ocr.service.port");
       // Missing both host properties is an error, so callers never build requests against an
       // empty base address.
       if(StringUtils.isEmpty(ip) && StringUtils.isEmpty(ipOld)){
           throw new KDBizException(ResManager.loadKDString("视觉识别服务地址未配置,请联系管理员配置", "OcrHttpClientUtils_1", "ai-cvp-commom", new Object[0]));
       }
       ip = StringUtils.isEmpty(ip)?ipOld:ip;
       ip = ip.trim();
       if(ip.endsWith("/")){
           ip =  ip.substring(0, ip.lastIndexOf('/'));
       }
       servicePath.append(ip);
       if(StringUtils.isNotEmpty(port)){
            port = port.trim();
            servicePath.append(':').append(port);
       }
       return servicePath.toString();
    }
}
