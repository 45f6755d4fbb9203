package unnamed

import android.app.Application
import android.util.Log
import androidx.core.content.edit
import com.google.firebase.messaging.FirebaseMessaging
import com.melretec.byos.service.RelayService
import com.melretec.byos.ui.screens.settings.SettingsViewModel
import kotlinx.coroutines.tasks.await

internal suspend fun performLogout(viewModel: SettingsViewModel) {
    // Stop the relay service, then clear locally stored data
    RelayService.stop(viewModel.getApplication<Application>())
    viewModel.registrar.preferences.clear()
    viewModel.settingsStore.prefs.edit { clear() }
    // Delete the FCM token; failures are only logged.
    try {
        // Awaited, so a failed deletion reaches the catch below.
        FirebaseMessaging.getInstance().deleteToken().await()
        viewModel.settingsStore.prefs.edit { remove("fcm_token") }
    } catch (e: Exception) {
        Log.w("SettingsViewModel", "FCM token deletion failed", e)
    }
    // Emitted even when token deletion failed.
    viewModel._events.emit(LoggedOut)
}
