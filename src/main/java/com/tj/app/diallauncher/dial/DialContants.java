/*
 * Holds the Application-URL key name used in DIAL app discovery.
 */
package com.tj.app.diallauncher.dial;

public class DialContants {
    public static final String EXTRA_APPLICATION_URL = "Application-URL";
}
