package unnamed

import android.app.Activity
import android.content.Context
import androidx.activity.result.ActivityResult
import com.melretec.byos.data.DevicePreferences

/**
 * The one server setting: the backend's address (by default the stand-in of stubs/ on this
 * machine). The sign-in page lives on the same server.
 */
object OAuthConfig {
    const val SERVER_URL = "http://127.0.0.1:8080"
    const val REDIRECT_URI = "byos://auth"
    const val LOGIN_URL = "$SERVER_URL/login?redirect_uri=$REDIRECT_URI"
}

/** Turns the sign-in page's redirect into the stored session. */
class AuthClient(context: Context) {
    private val preferences = DevicePreferences(context)

    fun hasSession(): Boolean = preferences.isAuthorized()

    /**
     * A successful result carries the redirect URI with the API token and, optionally, the base
     * URL to use; returns false when the result was cancelled or holds no token.
     */
    fun completeSignIn(result: ActivityResult): Boolean {
        if (result.resultCode != Activity.RESULT_OK) return false
        val uri = result.data?.data ?: return false
        val token = uri.getQueryParameter("token")?.takeIf { it.isNotBlank() } ?: return false
        preferences.apiToken = token
        preferences.baseUrl = uri.getQueryParameter("base_url") ?: OAuthConfig.SERVER_URL
        return true
    }
}

/** Drops the stored session after the backend answered 401, so the app returns to Login. */
class UnauthorizedHandler(context: Context) {
    private val preferences = DevicePreferences(context)

    fun handle() {
        preferences.apiToken = ""
    }
}
