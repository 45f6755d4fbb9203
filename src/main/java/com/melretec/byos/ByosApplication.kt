package com.melretec.byos

import android.app.Application
import androidx.work.Configuration
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.melretec.byos.data.DevicePreferences

/**
 * Starts Firebase from the values resource and hands it the stored analytics consent. WorkManager
 * is initialised on demand from [workManagerConfiguration].
 */
open class ByosApplication : Application(), Configuration.Provider {

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        val preferences = DevicePreferences(this)
        applyFirebaseConsent(preferences.analyticsConsent)
        preferences.getDeviceId()?.let { updateCrashlyticsIdentity(it) }
    }

    /** Analytics and crash reporting collect only with the user's consent. */
    fun applyFirebaseConsent(granted: Boolean) {
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(granted)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(granted)
    }

    fun updateCrashlyticsIdentity(deviceId: Int) {
        FirebaseCrashlytics.getInstance().setUserId(deviceId.toString())
    }
}
