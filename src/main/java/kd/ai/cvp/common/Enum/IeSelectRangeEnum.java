/*
 * Defines the menu choices for the range of a box selection, each with an integer code, and checks
 * received codes against them.
 */
package kd.ai.cvp.common.Enum;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 框选范围设置-菜单
 */
public enum IeSelectRangeEnum {

    FIVE_BEGIN_FIVE_END(1),
    ALL(2),
    CUSTOMIZE(3);

    private int selectType;

    IeSelectRangeEnum(int selectType) {
        this.selectType = selectType;
    }

    public int getSelectType() {
        return selectType;
    }

    /**
     * Returns true when any constant carries the code, so 1, 2 and 3 pass while 0 or 4 fail; the
     * filtered list serves only as an emptiness test.
     */
    public static boolean existSelectType(int selectType) {
        IeSelectRangeEnum[] values = IeSelectRangeEnum.values();
        List<IeSelectRangeEnum> collect = Arrays.stream(values).filter(select -> select.getSelectType() == selectType)
                .collect(Collectors.toList());
        if (!collect.isEmpty()) {
            return true;
        }
        return false;
    }
}
