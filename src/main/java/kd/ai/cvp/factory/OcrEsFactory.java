/*
 * Builds one Elasticsearch RestHighLevelClient per region and caches it. On a cache miss,
 * getRestHighLevelClient reads the region's settings through getServerConfig, which parses a
 * system property holding properties-file text, checks the required keys and fills defaults. The
 * client uses basic authentication when both username and password are configured and plain http
 * otherwise.
 */
package kd.ai.cvp.factory;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;

public class OcrEsFactory {

    /**
     * Shared across threads and never cleared here, so a region's client lives for the whole
     * process once built; changing the system property after the first call has no effect for that
     * region.
     */
    private static ConcurrentHashMap<String, RestHighLevelClient> highLevelMap = new ConcurrentHashMap<>();

    public static RestHighLevelClient getEsClient(String region){
        // computeIfAbsent builds at most one client per region. If building throws, for example
        // because a property is missing or the port is not numeric, the exception reaches the
        // caller and nothing is cached, so the next call tries again.
        return highLevelMap.computeIfAbsent(
                region, k -> getRestHighLevelClient(region));
    }

    private static RestHighLevelClient getRestHighLevelClient(String region) {
        Map<String, String> configMap = getServerConfig(region);
        String ip = configMap.get("ip");
        // A port such as "92a0" throws NumberFormatException here, because getServerConfig only
        // checks that the value is non-empty.
        int port = Integer.parseInt(configMap.get("port"));
        String userName = configMap.get("username");
        String pwd = configMap.get("password");
        // Credentials are used only when both keys are present; a username without a password
        // falls through to the unauthenticated client.
        if(userName != null && pwd != null) {
            final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(userName, pwd));
            return new RestHighLevelClient(RestClient.builder(
                    new HttpHost(ip, port))
                    .setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
                        @Override
                        public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
                            httpClientBuilder.disableAuthCaching();
                            return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);

                        }
                    }));
        }
        return new RestHighLevelClient(RestClient.builder(
                new HttpHost(ip, port, "http")));
    }

    public static Map<String, String> getServerConfig(String region) {
        String key = "elasticsearch.server." + region;
        String value = System.getProperty(key);
        // An unset property and an empty string are both treated as not configured.
        if (StringUtils.isEmpty(value)) {
            throw new KDBizException(BosErrorCode.fulltextException, key + " the fulltext service is not configured.");
        }

        Map<String, String> result = new HashMap<>(12);
        Properties prop = new Properties();
        StringReader reader = new StringReader(value);
        try {
            // The value uses java.util.Properties syntax with one key=value per line, so a line
            // "port=9200" yields port "9200".
            prop.load(reader);
        } catch (IOException e) {
            throw new KDException(BosErrorCode.fulltextException, key + " configuration resolution error.", e);
        }
        String ipStr = prop.getProperty("ip");
        if (StringUtils.isEmpty(ipStr)) {
            throw new KDException(BosErrorCode.fulltextException, key + " configuration error: ip can't be empty.");
        }
        // ip, port and httpport are trimmed and lower-cased, so " 9200 " is stored as "9200".
        result.put("ip", ipStr.trim().toLowerCase());
        String portStr = prop.getProperty("port");
        if (StringUtils.isEmpty(portStr)) {
            throw new KDException(BosErrorCode.fulltextException, key + " configuration error: port can't be empty.");
        }
        result.put("port", portStr.trim().toLowerCase());
        String httpPortStr = prop.getProperty("httpport");
        if (!StringUtils.isEmpty(httpPortStr)) {
            result.put("httpport", httpPortStr.trim().toLowerCase());
        }
        String username = prop.getProperty("username");
        if (username != null) {
            // username and password are stored exactly as read, without trimming or lower-casing.
            result.put("username", username);
        }
        String password = prop.getProperty("password");
        if (password != null) {
            result.put("password", password);
        }
        // Optional keys fall back to these defaults: enable "true", index the lower-cased region
        // (region "Ocr" gives "ocr"), clustername "elasticsearch", totalfields "8000",
        // shardsnumber "5" and replicasnumber "2".
        String enableStr = prop.getProperty("enable", "true");
        result.put("enable", enableStr.trim().toLowerCase());
        String indexStr = prop.getProperty("index", region);
        result.put("index", indexStr.trim().toLowerCase());
        String clusterNameStr = prop.getProperty("clustername", "elasticsearch");
        result.put("clustername", clusterNameStr);
        String totalFieldsStr = prop.getProperty("totalfields", String.valueOf( 8000));
        result.put("totalfields", totalFieldsStr);
        String shardsNumberStr = prop.getProperty("shardsnumber", String.valueOf( 5));
        result.put("shardsnumber", shardsNumberStr);
        String replicasNumberStr = prop.getProperty("replicasnumber", String.valueOf( 2));
        result.put("replicasnumber", replicasNumberStr);

        return result;
    }

}
