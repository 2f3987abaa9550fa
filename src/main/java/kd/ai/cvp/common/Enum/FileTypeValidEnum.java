/*
 * Lists, for each declared file extension, the comma-separated header codes accepted when checking
 * content read through the file service. getSuitableTypeByName turns one entry into a list for
 * that check.
 */
package kd.ai.cvp.common.Enum;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 文件服务-读取的文件头内容校验
 */
public enum FileTypeValidEnum {

    PDF("pdf", "25504446"),
    /**
     * JPG, JPEG and PNG accept the same three codes, only in a different order, so a file declared
     * as any of them passes when its header matches any of the three.
     */
    JPG("jpg", "FFD8FFE0,FFD8FFDB,89504E47"),
    JPEG("jpeg", "FFD8FFE0,FFD8FFDB,89504E47"),
    PNG("png", "89504E47,FFD8FFE0,FFD8FFDB"),
    DOC("doc", "D0CF11E0"),
    DOCX("docx", "504B0304");

    private String declareName;

    private String suitableType;

    FileTypeValidEnum(String declareName, String suitableType) {
        this.declareName = declareName;
        this.suitableType = suitableType;
    }

    /**
     * 获取声明的文件类型
     */
    public String getDeclareName() {
        return this.declareName;
    }

    /**
     * 正常合理的文件类型 逗号分隔
     */
    public String getSuitableType() {
        return this.suitableType;
    }

    /**
     * Matches the name case-insensitively, so "PDF" finds the pdf entry, and an unknown name
     * yields an empty list; neither result supports adding or removing elements.
     */
    public static List<String> getSuitableTypeByName(String name){
        //用户上传的可能为大写字母
        FileTypeValidEnum[] values = FileTypeValidEnum.values();
        List<String> lists = Arrays.stream(values).filter(v -> v.getDeclareName().equalsIgnoreCase(name))
                .map(v -> v.getSuitableType()).collect(Collectors.toList());
        if(!lists.isEmpty()){
            return Arrays.asList(lists.get(0).split(","));
        }
        return Collections.emptyList();
    }
}
