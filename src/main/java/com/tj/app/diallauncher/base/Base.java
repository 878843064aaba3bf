package com.tj.app.diallauncher.base;

import com.tj.app.diallauncher.base.log.Logger;

/**
 * Holds the shared logger. Classes copy it into their own static field when they load, so it
 * starts as a working logger that writes to standard output; MainActivity swaps in android.util.Log.
 */
public class Base {
    public static Logger logger = new Logger() {
        private void print(String level, String tag, String msg) {
            System.out.println(level + "/" + tag + ": " + msg);
        }

        @Override
        public void w(String tag, String fmt, Object... args) {
            print("W", tag, String.format(fmt, args));
        }

        @Override
        public void i(String tag, String fmt, Object... args) {
            print("I", tag, String.format(fmt, args));
        }

        @Override
        public void d(String tag, String fmt, Object... args) {
            print("D", tag, String.format(fmt, args));
        }

        @Override
        public void v(String tag, String fmt, Object... args) {
            print("V", tag, String.format(fmt, args));
        }

        @Override
        public void e(String tag, String fmt, Object... args) {
            print("E", tag, String.format(fmt, args));
        }

        @Override
        public void e(String tag, String msg, Throwable tr) {
            print("E", tag, msg + " " + tr);
        }
    };
}
