package com.melmeza.echat.icbc;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * What Android's runtime gives every app process before the Application starts, and the JVM under
 * Robolectric does not: a default uncaught-exception handler (EChatApp.onCreate reads it). Surefire
 * runs this listener before the first test.
 */
public class AndroidRuntime extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        // A handler that is already set is kept. The one set here only prints the stack trace.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    ex.printStackTrace();
                }
            });
        }
    }
}
