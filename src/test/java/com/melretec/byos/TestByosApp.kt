package com.melretec.byos

/**
 * Robolectric's application (robolectric.properties). Crashlytics wraps the JVM's default
 * uncaught-exception handler and calls System.exit(1) when there is none, which would end the
 * Surefire fork as soon as a Firebase background thread throws.
 */
class TestByosApp : ByosApplication() {
    override fun onCreate() {
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler { t, e -> System.err.println("uncaught in ${t.name}: $e") }
        }
        super.onCreate()
    }
}
