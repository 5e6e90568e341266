package com.rentatec;

/**
 * Logs uncaught exceptions, then passes them on to the previous default handler.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReporter() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            FlyMeApplication.logException(throwable);
        } catch (Exception e) {
            // Ignore
        }
        defaultHandler.uncaughtException(thread, throwable);
    }
}
