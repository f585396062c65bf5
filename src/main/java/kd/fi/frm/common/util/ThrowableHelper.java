/*
 * Turns a throwable into text holding its printed stack trace, including its causes, and can put a
 * formatted message on its own line before it.
 */
package kd.fi.frm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常转文本：异常及其堆栈（含 cause）
 */
public class ThrowableHelper {

    public static String toString(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** 先写格式化的说明，再写异常 */
    public static String toString(Throwable e, String format, Object... args) {
        // String.format runs first, so a format string that does not match args throws before any
        // trace is printed.
        return String.format(format, args) + System.lineSeparator() + toString(e);
    }
}
