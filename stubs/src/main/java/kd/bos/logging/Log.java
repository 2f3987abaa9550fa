/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): logger interface.
 */
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void info(String format, Object arg);

    void info(String format, Object arg1, Object arg2);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(String format, Object arg);
}
