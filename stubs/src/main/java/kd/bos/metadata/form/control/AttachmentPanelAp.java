/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): an attachment panel of a form.
 */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class AttachmentPanelAp extends ControlAp<Object> {

    public AttachmentPanelAp(String key, String name) {
        super(key, name);
    }
}
