package unnamed

import android.content.Context
import com.melretec.byos.data.DevicePreferences
import com.melretec.byos.data.api.ByosApiService
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * The one place that builds the stored settings, the session handler and the API client. The
 * client reads the base URL and bearer token from [DevicePreferences] each time it is built.
 */
object ServiceLocator {
    fun settingsRepository(context: Context) = DevicePreferences(context.applicationContext)

    fun unauthorizedHandler(context: Context) = UnauthorizedHandler(context.applicationContext)

    fun apiService(context: Context): ByosApiService {
        val prefs = settingsRepository(context)
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = prefs.apiToken
                val request = chain.request().newBuilder()
                if (token.isNotEmpty()) request.header("Authorization", "Bearer $token")
                chain.proceed(request.build())
            }
            .build()
        val baseUrl = prefs.baseUrl.ifEmpty { OAuthConfig.SERVER_URL.trimEnd('/') }
        return Retrofit.Builder()
            .baseUrl("$baseUrl/")
            .client(client)
            .addConverterFactory(
                MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build())
            )
            .build()
            .create(ByosApiService::class.java)
    }
}
