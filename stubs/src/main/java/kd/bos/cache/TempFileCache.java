/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): temporary file cache reachable by URL.
 */
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {

    InputStream getInputStream(String url);

    String saveAsFullUrl(String fileName, byte[] data, int timeoutSeconds);

    String saveAsUrl(String fileName, InputStream in, int timeoutSeconds);
}
