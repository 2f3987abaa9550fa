/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a custom (front-end) control; keeps every data
 * map sent to the browser, in order.
 */
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private final List<Object> sent = new ArrayList<>();

    public void setData(Object data) {
        sent.add(data);
    }

    public List<Object> getSent() {
        return sent;
    }
}
