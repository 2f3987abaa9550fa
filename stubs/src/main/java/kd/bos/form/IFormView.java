/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a form view (FormView is the stand-in's view).
 */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    <T extends Control> T getControl(String key);

    IDataModel getModel();

    String getEntityId();

    IFormView getViewNoPlugin(String pageId);

    FormView.PageCache getPageCache();

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showErrMessage(String message, String title);

    void returnDataToParent(Object data);

    void close();
}
