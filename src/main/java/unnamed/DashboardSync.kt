package unnamed

import android.util.Log
import androidx.core.content.edit
import com.melretec.byos.data.api.models.ByosConfig
import com.melretec.byos.ui.screens.dashboard.DashboardViewModel

suspend fun DashboardViewModel.syncConfig()
{
    val deviceId = preferences.getDeviceId()
        ?: return

    val cache = preferences.loadConfig()
    if (cache != null) {
        // Zero means never stored. Stored 30 s ago with configRefreshSeconds 60 returns early.
        val cachedAt = preferences.prefs.getLong("config_timestamp", 0L)
        if (cachedAt != 0L && (System.currentTimeMillis() - cachedAt) / 1000 < cache.intervals.configRefreshSeconds) {
            return
        }
    }

    // On failure the cache and timestamp stay untouched, so the next call fetches again.
    val result: Result<ByosConfig> = ApiCallHelper.safeCall {
        registrar.apiService.getDeviceConfig(deviceId)
    }

    result.onSuccess { raw ->
        val data = preferences.configAdapter.toJson(raw)
        // Config and timestamp are written in one edit so they stay paired.
        preferences.prefs.edit {
            putString("byos_config", data)
            putLong("config_timestamp", System.currentTimeMillis())
        }
    }
}

/**
 * Deactivates the stale SIM cards; a failure is only logged as a warning.
 */
suspend fun DashboardViewModel.syncSims()
{
    // Skipped while no device is registered.
    val deviceId = preferences.getDeviceId() ?: return

    try
    {
        simManager.deactivateStaleSims(appContext, deviceId)
    }
    catch (exception: Exception)
    {
        Log.w("MelreTecDash", "SIM sync failed: ${exception.message}")
    }
}

suspend fun DashboardViewModel.watchNetwork()
{
    var blocked = !networkMonitor.isOnline()

    // Refreshes only when going from unavailable to available; repeated true values do nothing.
    networkMonitor.networkState().collect { available ->
        if (available && blocked) {
            refreshData()
        }
        blocked = !available
    }
}
