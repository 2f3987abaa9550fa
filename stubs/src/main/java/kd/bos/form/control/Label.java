/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a label; keeps its text.
 */
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
