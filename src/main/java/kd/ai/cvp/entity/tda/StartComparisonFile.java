/*
 * Serializable reference to a file to be compared or extracted: its url and its file name. It is a
 * mutable bean with a no-arg constructor and a two-argument constructor.
 */
package kd.ai.cvp.entity.tda;

import java.io.Serializable;

/**
 * 待比对/提取文件
 */
public class StartComparisonFile implements Serializable {

    private static final long serialVersionUID = 1L;
    private String url;
    private String fileName;

    public StartComparisonFile() {
    }

    public StartComparisonFile(String url, String fileName) {
        this.url = url;
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
