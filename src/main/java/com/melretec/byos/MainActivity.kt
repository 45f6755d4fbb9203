package com.melretec.byos

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.melretec.byos.data.DevicePreferences
import com.melretec.byos.ui.screens.dashboard.DashboardViewModel
import unnamed.DashboardScreen
import unnamed.LoginScreen
import unnamed.SettingsScreen
import unnamed.SimRegistrationScreen
import unnamed.SimSelectScreen
import unnamed.handleDeviceCheckState

const val ROUTE_LOGIN = "login"
const val ROUTE_SIM_REGISTRATION = "sim_registration"
const val ROUTE_DASHBOARD = "dashboard"
const val ROUTE_SIM_SELECT = "sim_select"
const val ROUTE_SETTINGS = "settings"

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface { ByosNavHost() }
            }
        }
    }
}

/** Where a signed-in user belongs: the dashboard once the device is registered, else SIM registration. */
fun signedInRoute(preferences: DevicePreferences): String =
    if (preferences.hasValidConfig) ROUTE_DASHBOARD else ROUTE_SIM_REGISTRATION

private fun NavHostController.restartAt(route: String) =
    navigate(route) { popUpTo(graph.id) { inclusive = true } }

@Composable
fun ByosNavHost() {
    val context = LocalContext.current
    val preferences = remember { DevicePreferences(context) }
    val navController = rememberNavController()
    val start = remember { if (!preferences.isAuthorized()) ROUTE_LOGIN else signedInRoute(preferences) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {}
    NavHost(
        navController = navController,
        startDestination = start,
        enterTransition = { fadeIn(animationSpec = tween(700)) },
        exitTransition = { fadeOut(animationSpec = tween(700)) },
    ) {
        composable(ROUTE_LOGIN) {
            LoginScreen(onLoginSuccess = { navController.restartAt(signedInRoute(preferences)) })
        }
        composable(ROUTE_SIM_REGISTRATION) {
            SimRegistrationScreen(onComplete = { navController.restartAt(ROUTE_DASHBOARD) })
        }
        composable(ROUTE_DASHBOARD) {
            val viewModel: DashboardViewModel = viewModel()
            val deviceCheck = viewModel.deviceCheckState.collectAsState()
            LaunchedEffect(deviceCheck.value) {
                handleDeviceCheckState(
                    onDeviceReady = {},
                    onRegistrationNeeded = { navController.restartAt(ROUTE_SIM_REGISTRATION) },
                    deviceCheckState = deviceCheck,
                )
            }
            DashboardScreen(
                onNavigateToSettings = { navController.navigate(ROUTE_SETTINGS) },
                onNavigateToLogin = { navController.restartAt(ROUTE_LOGIN) },
                onNavigateToSimSelect = { navController.navigate(ROUTE_SIM_SELECT) },
                onNavigateToPermissions = {
                    permissionLauncher.launch(DashboardViewModel.REQUIRED_PERMISSIONS)
                },
                onNavigateBack = null,
            )
        }
        composable(ROUTE_SIM_SELECT) {
            SimSelectScreen(onNavigateBack = { navController.popBackStack() })
        }
        composable(ROUTE_SETTINGS) {
            SettingsScreen(
                onNavigateBack = { navController.popBackStack() },
                onLogout = { navController.restartAt(ROUTE_LOGIN) },
                onAction = { navController.navigate(ROUTE_SIM_SELECT) },
            )
        }
    }
}
