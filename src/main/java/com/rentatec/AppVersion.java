package com.rentatec;

/**
 * Start-up version check, run once by FlyMeApplication.initApp after Settings2.init has stored the
 * previous version code (Settings2.previousVersionCode) and the current one. The migrations that depend on the
 * previous version are done in initApp itself, so nothing is left to do here.
 */
public class AppVersion {
    public static void check() {
    }
}
