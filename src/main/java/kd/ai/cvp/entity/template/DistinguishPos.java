/*
 * Recognition area position, holding the table list found under the table key of the
 * distinguishPos data.
 */
package kd.ai.cvp.entity.template;

import java.util.List;

/**
 * 识别区域位置
 */
public class DistinguishPos {

    private List<Table> table;

    public List<Table> getTable() {
        return table;
    }

    public void setTable(List<Table> table) {
        this.table = table;
    }
}
