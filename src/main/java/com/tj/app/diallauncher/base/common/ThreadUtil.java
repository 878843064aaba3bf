/*
 * Null-tolerant thread checks: a null or finished thread counts as dead and is left alone.
 */
package com.tj.app.diallauncher.base.common;

public class ThreadUtil {

    public static boolean isAlive(Thread t) {
        return t != null && t.isAlive();
    }

    public static void interrupt(Thread t) {
        if(isAlive(t))
            t.interrupt();
    }
}
