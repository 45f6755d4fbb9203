/*
 * Shows the sign-in screen and moves on through onLoginSuccess once a session exists or the
 * LoginViewModel reports success. The ViewModel is built from the application context, and its
 * uiState is collected as Compose state. That state drives both the navigation and the button's
 * look. Tapping the button opens OAuthConfig.LOGIN_URL through an activity-result launcher, whose
 * result goes back to the ViewModel's onSignInResult, which closes the loop into uiState.
 */
package unnamed

import android.content.Intent
import android.net.Uri

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.melretec.byos.ByosApplication
import com.melretec.byos.R
import com.melretec.byos.ui.screens.login.LoginUiState
import com.melretec.byos.ui.screens.login.LoginViewModel

@Composable
fun LoginScreen(onLoginSuccess: () -> Unit) {
    val context = LocalContext.current
    // The factory runs only when the ViewModel store has no LoginViewModel yet, so later
    // recompositions get the same instance; the cast throws ClassCastException if the application
    // class is not ByosApplication.
    val viewModel: LoginViewModel = viewModel(
        factory = viewModelFactory {
            initializer { LoginViewModel(context.applicationContext as ByosApplication) }
        },
    )
    // Collection pauses while the lifecycle is below STARTED, so the latest state is picked up
    // when the screen is back in the foreground.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // Skip the screen when a session already exists
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this check runs once when the screen enters composition, not on every
        // recomposition.
        if (viewModel.hasSession()) onLoginSuccess()
    }
 
    // Navigate when login succeeds
    LaunchedEffect(uiState) {
        // Keyed on uiState, this reruns on every state change, and a Success already present at
        // the first composition also navigates.
        if (uiState is LoginUiState.Success) onLoginSuccess()
    }

    // The callback forwards the result whatever its result code, so onSignInResult decides how to
    // treat a cancelled sign-in.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        viewModel.onSignInResult(result)
    }
 
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.logo_melretec),
            contentDescription = "Tandemlink logo",
            modifier = Modifier.size(96.dp),
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = "Tandemlink",
            style = MaterialTheme.typography.displayLarge,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Bring Your Own SIM",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(48.dp))
 
        // Disabling the button while Loading blocks a second browser launch for the same attempt.
        val isLoading = uiState is LoginUiState.Loading
        Button(
            onClick = {
                launcher.launch(
                    Intent(Intent.ACTION_VIEW, Uri.parse(OAuthConfig.LOGIN_URL))
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading,
        ) {
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp,
                )
            } else {
                Text("Sign in with Tandemlink")
            }
        }
 
        if (uiState is LoginUiState.Error) {
            Spacer(Modifier.height(16.dp))
            // An explicit cast is needed because uiState is a delegated local, which Kotlin cannot
            // smart-cast.
            Text(
                text = (uiState as LoginUiState.Error).message,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
