/*
 * Abstract logging API with one method per level; the varargs variants take a format string and
 * arguments, and the second e overload attaches a Throwable.
 */
package com.tj.app.diallauncher.base.log;

public abstract class Logger {
    public abstract void w(String tag, String fmt, Object... args);
    public abstract void i(String tag, String fmt, Object... args);
    public abstract void d(String tag, String fmt, Object... args);
    public abstract void v(String tag, String fmt, Object... args);
    public abstract void e(String tag, String fmt, Object... args);
    public abstract void e(String tag, String msg, Throwable tr);
}
