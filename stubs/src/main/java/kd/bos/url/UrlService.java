/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): URLs of the platform's web server. The domain is the
 * system property cvp.stub.domain (default http://127.0.0.1:8080/ierp).
 */
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("cvp.stub.domain", "http://127.0.0.1:8080/ierp");
    }

    public static String getImageFullUrl(String path) {
        return getDomainContextUrl() + "/image/download.do?path=" + path;
    }
}
