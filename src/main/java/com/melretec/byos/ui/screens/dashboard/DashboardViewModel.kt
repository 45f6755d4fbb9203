package com.melretec.byos.ui.screens.dashboard

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melretec.byos.service.RelayService
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import unnamed.DeviceCheckPending
import unnamed.DeviceCheckResult
import unnamed.DeviceCheckState
import unnamed.DeviceRegistrar
import unnamed.NetworkMonitor
import unnamed.ServiceLocator
import unnamed.SimSyncManager
import unnamed.pollBatteryOptimization
import unnamed.refreshData
import unnamed.syncSims
import unnamed.syncConfig
import unnamed.watchNetwork

class DashboardViewModel(application: Application) : AndroidViewModel(application) {
    val appContext: Context = application.applicationContext
    val preferences = ServiceLocator.settingsRepository(appContext)
    val registrar = DeviceRegistrar(
        ServiceLocator.apiService(appContext),
        preferences,
        ServiceLocator.unauthorizedHandler(appContext),
    )
    val simManager = SimSyncManager(registrar.apiService, preferences)
    val networkMonitor = NetworkMonitor(appContext)

    val _uiState = MutableStateFlow<DashboardUiState>(DashboardUiState.Loading)
    val uiState = _uiState.asStateFlow()

    /** What the device check of the dashboard route acts on. */
    val deviceCheckState = uiState.map { state ->
        when (state) {
            is DashboardUiState.Success -> DeviceCheckResult(state.status, isReady = true)
            is DashboardUiState.Error -> DeviceCheckResult(state.errorType, isReady = false)
            DashboardUiState.Loading -> DeviceCheckPending
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, DeviceCheckPending as DeviceCheckState)

    val batteryOptimizationIgnored = mutableStateOf(false)
    private var relayStarted = false

    /** Refreshes when the network comes back, polls the battery flag and starts the relay once the device is verified. */
    suspend fun observeState(context: Context) {
        coroutineScope {
            launch { watchNetwork() }
            launch { pollBatteryOptimization(context, batteryOptimizationIgnored) }
            uiState.collect { state ->
                if (state is DashboardUiState.Success && state.isVerified && !relayStarted) startRelay(context)
            }
        }
    }

    suspend fun refreshData(onAuthExpired: () -> Unit) {
        refreshData()
        if (_uiState.value.isLoggedOut) onAuthExpired()
    }

    /** Config cache refresh, then stale-SIM deactivation. */
    suspend fun loadDeviceInfo() {
        syncConfig()
        syncSims()
    }

    fun checkPermissions(onMissing: () -> Unit) {
        val missing = REQUIRED_PERMISSIONS.any {
            ContextCompat.checkSelfPermission(appContext, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing) onMissing()
    }

    fun startRelay(context: Context) {
        relayStarted = true
        RelayService.start(context)
    }

    fun openPermissionSettings(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:${context.packageName}".toUri())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    companion object {
        val REQUIRED_PERMISSIONS = arrayOf(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
        )
    }
}
