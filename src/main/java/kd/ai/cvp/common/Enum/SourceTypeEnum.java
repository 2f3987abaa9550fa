/*
 * Enumerates the source types of a request as the string codes "1" to "4", from self-designed
 * template to general information extraction.
 */
package kd.ai.cvp.common.Enum;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * sourceType
 */
public enum SourceTypeEnum {

    // 自主设计模板
    SELFDESIGNTEMPLATE("1"),
    // 预制模板
    PRESETTEMPLATE("2"),
    // 文件差异比对
    FILEDIFFERENCE("3"),
    // 通用信息抽取
    INFOEXTRACT("4");

    private String sourceType;

    SourceTypeEnum(String sourceType){
        this.sourceType = sourceType;
    }

    public String getSourceType() {
        return sourceType;
    }

    /**
     * Builds a new list of the codes in declaration order, ["1", "2", "3", "4"], so adding a
     * constant extends the result with no other change.
     */
    public static List<String> getAllValues() {
        return Arrays.stream(SourceTypeEnum.values())
                .map(SourceTypeEnum::getSourceType)
                .collect(Collectors.toList());
    }
}
