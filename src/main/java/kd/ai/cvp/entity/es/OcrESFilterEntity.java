/*
 * Immutable key and value pair for one ES filter condition. Both values are fixed in the
 * constructor and have no setters.
 */
package kd.ai.cvp.entity.es;

/**
 * ES 过滤条件
 */
public class OcrESFilterEntity {

    private String filterKey;
    private String filterValue;

    public OcrESFilterEntity(String filterKey, String filterValue) {
        this.filterKey = filterKey;
        this.filterValue = filterValue;
    }

    public String getFilterKey() {
        return filterKey;
    }

    public String getFilterValue() {
        return filterValue;
    }
}
