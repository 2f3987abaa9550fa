/*
 * Groups accepted file extensions under the file type name sent to the algorithm side, and checks
 * whether a given extension belongs to any group.
 */
package kd.ai.cvp.common.Enum;

import java.util.Arrays;

import kd.bos.util.StringUtils;

/**
 * 文件类型
 */
public enum DistingushComFileTypeEnum {

    PDF("pdf", "pdf"),
    IMAGE("jpg,jpeg,png", "image");

    private String value;
    private String algoFileType;

    DistingushComFileTypeEnum(String value, String algoFileType) {
        this.value = value;
        this.algoFileType = algoFileType;
    }

    public String getVlaue() {
        return value;
    }

    public String getAlgoFileType() {
        return algoFileType;
    }

    /**
     * Each group's value is split on commas and matched against the lowercased input, so "PNG"
     * returns true while "jpg,png" or "gif" returns false; input that StringUtils.isEmpty reports
     * as empty returns false before the loop.
     */
    public static boolean existValue(String value) {
        if (StringUtils.isEmpty(value)) {
            return false;
        }
        for (DistingushComFileTypeEnum enu : DistingushComFileTypeEnum.values()) {
            if (Arrays.asList(enu.getVlaue().split(",")).contains(value.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
