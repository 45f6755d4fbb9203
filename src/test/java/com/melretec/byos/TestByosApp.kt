/*
 * Robolectric test application that prepares process-wide state before the real application
 * starts: a fallback uncaught-exception handler and a cleared view-model factory cache.
 */
package com.melretec.byos

import androidx.lifecycle.ViewModelProvider

/**
 * Robolectric's application (robolectric.properties). Crashlytics wraps the JVM's default
 * uncaught-exception handler and calls System.exit(1) when there is none, which would end the
 * Surefire fork as soon as a Firebase background thread throws. AndroidViewModelFactory keeps the
 * first Application in a static field; each test's application clears it so that AndroidViewModels
 * see this test's storage.
 */
class TestByosApp : ByosApplication() {
    override fun onCreate() {
        // An existing handler is kept; the fallback only logs the thread name and the exception.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler { t, e -> System.err.println("uncaught in ${t.name}: $e") }
        }
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        super.onCreate()
    }
}
