/* Stand-in for the host platform's logger. */
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String format, Object... args);

    void warn(String format, Object... args);

    void error(String msg);

    void error(String msg, Throwable e);

    void error(Throwable e);

    void error(String format, Object... args);

    boolean isDebugEnabled();

    void debug(String msg);
}
