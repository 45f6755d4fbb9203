package unnamed

import android.content.Context
import androidx.core.content.edit

import com.melretec.byos.ByosApplication
import com.melretec.byos.data.DevicePreferences

// Grants analytics consent when [kind] is 0 and denies it otherwise.
class AnalyticsConsentAction(
    val preferences: DevicePreferences,
    val context: Context,
    val onDone: () -> Unit,
    val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> persistAnalyticsConsent(preferences, context, true, onDone)
            else -> persistAnalyticsConsent(preferences, context, false, onDone)
        }
        return Unit
    }
}

/** Shared logic for recording analytics consent + propagating to Firebase. */
private fun persistAnalyticsConsent(prefs: DevicePreferences, context: android.content.Context, granted: Boolean, onDone: () -> Unit) {
    // edit without commit = true applies asynchronously, so the value may not be on disk yet when
    // onDone runs.
    prefs.prefs.edit { 
        putBoolean("analytics_consent", granted)
    }
    (context.applicationContext as ByosApplication).applyFirebaseConsent(granted)
    onDone()
}
