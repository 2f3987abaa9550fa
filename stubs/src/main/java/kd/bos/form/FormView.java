/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the form view that the platform gives a plug-in.
 * It keeps what the code shows (notifications, control data, labels, data returned to the parent) so
 * that a test or the launcher can read it. Controls are those the form's layout adds with addControl.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class FormView implements IFormView {

    private static final Map<String, IFormView> PAGES = new ConcurrentHashMap<>();

    private final String pageId = UUID.randomUUID().toString();
    private final String entityId;
    private final FormShowParameter showParameter;
    private final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final List<String> messages = new ArrayList<>();
    private IDataModel model;
    private Object returnedData;
    private boolean closed;

    public FormView(String entityId, FormShowParameter showParameter) {
        this.entityId = entityId;
        this.showParameter = showParameter;
        PAGES.put(pageId, this);
    }

    public FormView addControl(String key, Control control) {
        controls.put(key, control);
        return this;
    }

    public FormView setModel(IDataModel model) {
        this.model = model;
        return this;
    }

    public String getPageId() {
        return pageId;
    }

    /** What was shown, each as "tip: …", "error: …", "success: …" or "errmessage: title message". */
    public List<String> getMessages() {
        return messages;
    }

    public Object getReturnedData() {
        return returnedData;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return PAGES.get(pageId);
    }

    @Override
    public PageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    @Override
    public void showErrMessage(String message, String title) {
        messages.add("errmessage: " + title + " " + message);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnedData = data;
    }

    @Override
    public void close() {
        closed = true;
        PAGES.remove(pageId);
    }

    /** The page's cache. */
    public static class PageCache {
        private final Map<String, String> values = new HashMap<>();

        public String get(String key) {
            return values.get(key);
        }

        public String getBigObject(String key) {
            return values.get(key);
        }

        public void put(String key, String value) {
            values.put(key, value);
        }
    }
}
