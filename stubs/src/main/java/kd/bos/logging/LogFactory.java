/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): logs to the console; "{}" placeholders are filled in.
 */
package kd.bos.logging;

import java.time.LocalTime;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new ConsoleLog(clazz.getSimpleName());
    }

    static class ConsoleLog implements Log {
        private final String name;

        ConsoleLog(String name) {
            this.name = name;
        }

        private void print(String level, String msg, Object... args) {
            StringBuilder sb = new StringBuilder(String.valueOf(msg));
            for (Object arg : args) {
                int i = sb.indexOf("{}");
                if (i < 0) {
                    break;
                }
                sb.replace(i, i + 2, String.valueOf(arg));
            }
            System.out.println(LocalTime.now() + " " + level + " [" + name + "] " + sb);
        }

        @Override
        public void info(String msg) {
            print("INFO", msg);
        }

        @Override
        public void info(String format, Object arg) {
            print("INFO", format, arg);
        }

        @Override
        public void info(String format, Object arg1, Object arg2) {
            print("INFO", format, arg1, arg2);
        }

        /**
         * In both warn and error with a Throwable, only the throwable's toString() is appended to
         * the message, so no stack trace or cause chain is printed. The platform's logger logs the
         * exception together with its stack trace.
         */
        @Override
        public void warn(String msg, Throwable t) {
            print("WARN", msg + " : " + t);
        }

        @Override
        public void error(String msg) {
            print("ERROR", msg);
        }

        @Override
        public void error(String msg, Throwable t) {
            print("ERROR", msg + " : " + t);
        }

        @Override
        public void error(String format, Object arg) {
            print("ERROR", format, arg);
        }
    }
}
