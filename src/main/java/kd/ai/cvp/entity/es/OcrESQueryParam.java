/*
 * Groups the inputs of a search query: a list of filter entities, optional keywords and the names
 * of the fields to return. The constructors differ only in whether keywords are set; when keywords
 * are omitted they stay null rather than an empty array.
 */
package kd.ai.cvp.entity.es;

import java.util.List;

public class OcrESQueryParam {
    private List<OcrESFilterEntity> filters;
    private String[] keywords;
    private String[] returnFields;

    public OcrESQueryParam() {
        super();
    }

    /**
     * Keywords stay null here; use the three-argument form or setKeywords to supply them.
     */
    public OcrESQueryParam(List<OcrESFilterEntity> filters, String[] returnFields) {
        this.filters = filters;
        this.returnFields = returnFields;
    }

    public OcrESQueryParam(List<OcrESFilterEntity> filters, String[] keywords, String[] returnFields) {
        this.filters = filters;
        this.keywords = keywords;
        this.returnFields = returnFields;
    }

    public List<OcrESFilterEntity> getFilters() {
        return filters;
    }

    public void setFilters(List<OcrESFilterEntity> filters) {
        this.filters = filters;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public void setKeywords(String[] keywords) {
        this.keywords = keywords;
    }

    public String[] getReturnFields() {
        return returnFields;
    }

    /**
     * Arrays and lists are stored by reference, not copied, so later changes made by the caller
     * show through the getters.
     */
    public void setReturnFields(String[] returnFields) {
        this.returnFields = returnFields;
    }
}
