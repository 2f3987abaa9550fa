/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a file service.
 */
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {

    InputStream getInputStream(String path);

    boolean exists(String path);

    String upload(FileItem item);

    void delete(String path);
}
