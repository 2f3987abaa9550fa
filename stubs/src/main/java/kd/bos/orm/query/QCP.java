/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): compare operators.
 */
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
}
