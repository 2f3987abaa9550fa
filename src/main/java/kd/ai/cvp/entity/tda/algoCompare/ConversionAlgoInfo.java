/*
 * Serializable description of one image converted from a document page: its id, storage path,
 * width, height and page number. Lists of these hold the base and compared page images in batch
 * task replies. In the tests, an image saved for a task comes back as the first image when that
 * extraction is shown.
 */
package kd.ai.cvp.entity.tda.algoCompare;

import java.io.Serializable;

/**
 * 文档转换图片信息
 */
public class ConversionAlgoInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Every field is boxed, so each may be null. The no-arg constructor leaves all of them null.
     */
    private Long imageId;
    private String imagePath;
    private Integer imageWidth;
    private Integer imageHeight;
    private Integer pageNum;

    public ConversionAlgoInfo() {
    }

    /**
     * Stores the values as given, with no check of size or page range.
     */
    public ConversionAlgoInfo(Long imageId, String imagePath, Integer imageWidth, Integer imageHeight, Integer pageNum) {
        this.imageId = imageId;
        this.imagePath = imagePath;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.pageNum = pageNum;
    }

    public Long getImageId() {
        return imageId;
    }

    public void setImageId(Long imageId) {
        this.imageId = imageId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public Integer getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(Integer imageWidth) {
        this.imageWidth = imageWidth;
    }

    public Integer getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(Integer imageHeight) {
        this.imageHeight = imageHeight;
    }

    public Integer getPageNum() {
        return pageNum;
    }

    public void setPageNum(Integer pageNum) {
        this.pageNum = pageNum;
    }
}
