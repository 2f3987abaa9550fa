/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the parameters a form is shown with.
 */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {
    private final Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private String formId;

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public static class OpenStyle {
        private ShowType showType;
        private StyleCss inlineStyleCss;

        public void setShowType(ShowType showType) {
            this.showType = showType;
        }

        public void setInlineStyleCss(StyleCss inlineStyleCss) {
            this.inlineStyleCss = inlineStyleCss;
        }

        public ShowType getShowType() {
            return showType;
        }
    }
}
