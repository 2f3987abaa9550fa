/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a control of a form.
 */
package kd.bos.form.control;

public class Control {
}
