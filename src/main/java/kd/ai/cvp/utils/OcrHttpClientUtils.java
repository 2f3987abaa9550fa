/*
 * Sends requests to the OCR recognition service and signs each one with cloud-platform headers;
 * the base address comes from OcrMCUtils.getOcrServiceIp. The kdCloud* entry points and
 * httpGetResponseFileBytes build headers through kdCloudPlatformHeader, then pass them to the POST
 * or GET senders, which all share one static HttpClient. kdCloudPlatformHeader signs the method,
 * the path as prefixed by getUri, and the sorted query parameters. getHttpFileEntity builds the
 * multipart body for uploads. Non-200 responses and I/O failures become KDBizException, and every
 * call needs a current RequestContext for its trace id.
 */
package kd.ai.cvp.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import kd.ai.cvp.entity.param.OcrParam;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class OcrHttpClientUtils {
    private static int default_connectionTimeout = 3000;
    private static int default_readTimeout = 5000;
    /**
     * Shared by every request in this class: connecting may take at most 3000 ms and waiting for
     * data at most 5000 ms, after which execute throws an IOException that the senders turn into
     * KDBizException.
     */
    private static CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(RequestConfig.custom()
            .setConnectTimeout(default_connectionTimeout).setSocketTimeout(default_readTimeout).build()).build();
    private final static Log logger = LogFactory.getLog(OcrHttpClientUtils.class);

    /**
     * 云平台httpclient通用post接口,httpEntity 用于上传文件用
     */
    public static String kdCloudHttpClientPost(String api, HttpEntity httpEntity) throws Exception{
        //获取云平台鉴权需要的traceid
        String traceId = RequestContext.get().getTraceId();
        // The same trace id is sent as X-Request-Id and written to the log lines, so one id ties a
        // request to its server-side records.
        return kdCloudHttpClientTraceIdPost(api,httpEntity,traceId);
    }

    /**
     * 云平台httpclient通用post接口,使用指定的traceId,httpEntity 用于上传文件用
     */
    public static String kdCloudHttpClientTraceIdPost(String api, HttpEntity httpEntity,String traceId) throws Exception{
        String method="POST";
        // Passing null params signs an empty parameter map, since the POST body is not part of the
        // signature.
        Header[] headers = kdCloudPlatformHeader(method,api,null,traceId);
        String respStr = httpClientPostByHttpEntity(httpClient,api,httpEntity,headers);

        // Only the POST path runs the response through unicodeDecode; the GET methods return the
        // body as received.
        return OcrControlUtils.unicodeDecode(respStr);
    }
    /**
     * 云平台httpclient通用get接口,返回字符串结果
     */
    public static String kdCloudHttpClientGet(String api, List<OcrParam> params) throws Exception{
        String method = "GET";
        String traceId = RequestContext.get().getTraceId();
        Header[] headers = kdCloudPlatformHeader(method,api, params, traceId);
        // The params list must be the same one used for signing, because the server checks the
        // query against the signature.
        return httpClientGet(httpClient, api, headers, params);
    }
    /**
     * 云平台httpclient通用get接口,返回文件字节
     */
    public static byte[] httpGetResponseFileBytes(String api, List<OcrParam> params) throws Exception{
        String method = "GET";
        String traceId = RequestContext.get().getTraceId();
        Header[] headers = kdCloudPlatformHeader(method,api, params, traceId);
        String url = OcrMCUtils.getOcrServiceIp() +  api;
        StringBuilder requstUrl = new StringBuilder(url);
        // Parameters are appended without URL encoding, so a value with spaces or other characters
        // illegal in a URI makes new URI throw URISyntaxException, which reaches the caller as is
        // rather than as KDBizException.
        if(params != null) {
            for(int i =0 ; i < params.size()  ; i ++) {
                if (i == 0) {
                    requstUrl.append('?');
                } else {
                    requstUrl.append('&');
                }
                requstUrl.append(params.get(i).getKey()).append('=').append(params.get(i).getValue());
            }
        }
        HttpGet httpGet = new HttpGet();
        httpGet.setURI(new URI(requstUrl.toString()));
        httpGet.setHeaders(headers);
        try (CloseableHttpResponse httpResponse = httpClient.execute(httpGet)){
            // This is logged before the status check, so failed calls are logged here too.
            logger.info(String.format("%s 接口,GET 调用云平台算法识别返回信息: traceId: %s", url, RequestContext.get().getTraceId()));
            if (HttpStatus.SC_OK != httpResponse.getStatusLine().getStatusCode()){
                throw new KDBizException(ResManager.loadKDString(String.format("请求异常：%s", SerializationUtils.toJsonString(httpResponse.getStatusLine())), "OcrHttpClientUtils_0", "ai-cvp-commom", new Object[0]));
            }
            // Returns the raw body bytes, unlike httpClientGet, which decodes the body as text.
            return EntityUtils.toByteArray(httpResponse.getEntity());
        } catch (IOException e){
            throw new KDBizException(ResManager.loadKDString("视觉识别网络请求异常,请重试", "OcrHttpClientUtils_1", "ai-cvp-commom", new Object[0]));
        }
    }

    /**
     * GET 通用请求
     */
    public static String httpClientGet(CloseableHttpClient httpClient,String api, Header[] headers, List<OcrParam> params) throws Exception{
        String result = "";
        String url = OcrMCUtils.getOcrServiceIp() +  api;
        StringBuilder requstUrl = new StringBuilder(url);
        if(params != null) {
            for(int i =0 ; i < params.size()  ; i ++) {
                if (i == 0) {
                    requstUrl.append('?');
                } else {
                    requstUrl.append('&');
                }
                requstUrl.append(params.get(i).getKey()).append('=').append(params.get(i).getValue());
            }
        }
        HttpGet httpGet = new HttpGet();
        httpGet.setURI(new URI(requstUrl.toString()));
        httpGet.setHeaders(headers);
        // Try-with-resources closes the response on every path, which returns its pooled
        // connection to the shared client.
        try (CloseableHttpResponse httpResponse = httpClient.execute(httpGet)){
            if (HttpStatus.SC_OK != httpResponse.getStatusLine().getStatusCode()){
                throw new KDBizException(ResManager.loadKDString(String.format("请求异常：%s", SerializationUtils.toJsonString(httpResponse.getStatusLine())), "OcrHttpClientUtils_0", "ai-cvp-commom", new Object[0]));
            }
            // UTF-8 is only the fallback charset, used when the response declares none.
            result = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
        } catch (IOException e){
            throw new KDBizException(ResManager.loadKDString("视觉识别网络请求异常,请重试", "OcrHttpClientUtils_1", "ai-cvp-commom", new Object[0]));
        }
        logger.info(String.format("%s 接口,GET 调用云平台算法识别返回信息: traceId: %s", url, RequestContext.get().getTraceId()));

        return result;
    }

    /**
     * 上传文件,Entity
     */
    public static HttpEntity getHttpFileEntity(InputStream fileIn,String paramName, String ocrId){
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
        multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // The file name is the current time in milliseconds plus ".png", so a clock value of 1000
        // gives "1000.png", whatever the stream really holds.
        InputStreamBody bin = new InputStreamBody(fileIn,new Date().getTime() + ".png");
        // The stream is read only when the request body is written, so it must stay open until the
        // POST has run.
        multipartEntityBuilder.addPart(paramName,bin);
        // The ocrId part is left out for null or empty ids, which is how the two-argument overload
        // below omits it.
        if(StringUtils.isNotEmpty(ocrId)){
            multipartEntityBuilder.addPart("ocrId", new StringBody(ocrId, ContentType.create("text/plain", Consts.UTF_8)));
        }
        HttpEntity httpEntity = multipartEntityBuilder.build();
        return httpEntity;
    }
    /**
     * 上传文件,Entity
     */
    public static HttpEntity getHttpFileEntity(InputStream fileIn,String paramName){
        return getHttpFileEntity(fileIn,paramName,null);
    }
    /**
     * 通过 POST 请求发送 HttpEntity 调用算法接口
     */
    public static String httpClientPostByHttpEntity(CloseableHttpClient httpClient, String api, HttpEntity httpEntity, Header[] headers){
        String result = "";
        String url = OcrMCUtils.getOcrServiceIp();
        // api is appended directly, so it must start with "/" unless the configured address ends
        // in a path separator, because getOcrServiceIp strips a trailing one.
        HttpPost httpPost = new HttpPost(url+api);
        httpPost.setEntity(httpEntity);
        httpPost.setHeaders(headers);
        try (CloseableHttpResponse httpResponse = httpClient.execute(httpPost)){
            if (HttpStatus.SC_OK != httpResponse.getStatusLine().getStatusCode()){
                String message = ResManager.loadKDString(String.format("请求异常：%s", SerializationUtils.toJsonString(httpResponse.getStatusLine())), "OcrHttpClientUtils_0", "ai-cvp-commom", new Object[0]);
                logger.error(String.format("%s%s 接口,调用云平台算法接口 traceId: %s,错误信息：%s", url,api, RequestContext.get().getTraceId(),message));
                // KDBizException is not an IOException, so it passes through the catch below
                // instead of being replaced by the generic network message.
                throw new KDBizException(message);
            }
            result = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
        } catch (IOException e){
            logger.error(String.format("%s%s 接口,调用云平台算法接口 traceId: %s,错误信息：%s", url,api, RequestContext.get().getTraceId(),e.getMessage()));
            throw new KDBizException(ResManager.loadKDString("视觉识别服务请求异常,请重试", "OcrHttpClientUtils_0", "ai-cvp-commom", new Object[0]));
        }
        logger.info(String.format("%s%s 接口,调用云平台算法接口 traceId: %s", url,api, RequestContext.get().getTraceId()));
        return result;
    }
    /**
     * 获取云平台鉴权的Header
     */
    private static Header[] kdCloudPlatformHeader(String method, String path, List<OcrParam> params,String traceId) throws Exception {
        // The signed path includes any path prefix from the configured host, while the request
        // itself goes to the full host plus api.
        path = getUri(path);
        String xApiClientID = "YOUR_CLIENT_ID";
        String xApiAuthVersion = "2.0";
        // The timestamp is in seconds: 12345678 ms becomes "12345".
        String xApiTimeStamp = String.valueOf(System.currentTimeMillis() / 1000L);
        // A UUID's 36 characters minus its 4 hyphens leave a 32-character hex nonce that differs
        // per request.
        String xApiNonce = UUID.randomUUID().toString().replace("-", "");
        // TreeMap keeps keys sorted, so the signer sees X-Api-Nonce before X-Api-TimeStamp, and
        // parameters likewise in key order.
        TreeMap<String, String> xApiSignHeaders = new TreeMap<String, String>() {
            {
                put("X-Api-Nonce", xApiNonce);
                put("X-Api-TimeStamp", xApiTimeStamp);
            }
        };
        TreeMap<String, String> paramMap = new TreeMap<>();
        if (params != null){
            for (OcrParam param : params){
                // If a key repeats, the later value replaces the earlier one in the signed map.
                paramMap.put(param.getKey(), String.valueOf(param.getValue()));
            }
        }
        // Encoding turns each CRLF in the signature into %0D%0A, which becomes %20; decoding below
        // gives spaces again, and removing all spaces strips the line breaks.
        String signature = URLEncoder.encode(CommonUtil.sign(method, path, paramMap, xApiSignHeaders, "YOUR_CLIENT_SECRET"), "utf-8").replaceAll("%0D%0A", "%20");
        // X-Api-SignHeaders names the two headers fed into the signature, and their values must
        // match the ones signed.
        String header[] = new String[]{"X-Api-ClientID", xApiClientID, "X-Api-Auth-Version", xApiAuthVersion,
                "X-Api-TimeStamp", String.valueOf(xApiTimeStamp), "X-Api-Nonce", String.valueOf(xApiNonce),
                "X-Api-SignHeaders", "X-Api-TimeStamp,X-Api-Nonce", "X-Request-Id", traceId,
                "X-Api-Signature", URLDecoder.decode(signature, "utf-8").replaceAll(" ", "")};
        return new Header[]{
                new BasicHeader(header[0], header[1]),
                new BasicHeader(header[2], header[3]),
                new BasicHeader(header[4], header[5]),
                new BasicHeader(header[6], header[7]),
                new BasicHeader(header[8], header[9]),
                new BasicHeader(header[10], header[11]),
                new BasicHeader(header[12], header[13]),
                new BasicHeader("accept","*/*"),
                new BasicHeader("connection","Keep-Alive")
        };
    }
    /**
     * 根据服务地址中的路径前缀拼接接口路径,用于签名
     */
    public static String getUri(String api) {
        String host =  System.getProperty("cvp.ocr.service.host");
        String hostOld =  System.getProperty("algo.ocr.service.ip");
        // The newer property takes precedence, and the old one is used only when the newer one is
        // empty; the same order applies in OcrMCUtils.
        host = StringUtils.isEmpty(host)?hostOld:host;
        if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(host)){
            String paths = "";
            String path = "";
            host = host.trim();
            // With neither scheme present, paths stays empty, so no prefix is found and the result
            // is just api with a leading slash.
            if(host.contains("https")){
                paths = host.replaceAll("https://","");
            }else if(host.contains("http")){
                paths = host.replaceAll("http://", "");
            }
            int index = paths.indexOf('/');
            if(index > -1){
                path = paths.substring(index);
                if(path.endsWith("/")){
                    path =  path.substring(0, path.lastIndexOf('/'));
                }
            }
            StringBuilder newpath = new StringBuilder(path);
            if(api.startsWith("/")){
                newpath.append(api);
            }else{
                newpath.append('/').append(api);
            }
            return newpath.toString();
        }
        return api;
    }


}
