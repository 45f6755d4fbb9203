/*
 * Turns a suspending Retrofit call into a Result. Success carries the body. Thrown exceptions,
 * HTTP error statuses and failures while reading a response all become failures, and error bodies
 * are decoded as ProblemDetails JSON where possible.
 */
package unnamed

import com.melretec.byos.data.api.models.ProblemDetails
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import kotlinx.coroutines.CancellationException
import retrofit2.Response

object ApiCallHelper {
    /**
     * Built once and shared by every call; it decodes only error bodies.
     */
    private val problemDetailsAdapter: JsonAdapter<ProblemDetails> =
        Moshi.Builder()
            .build()
            .adapter(ProblemDetails::class.java)

    suspend fun <T> safeCall(call: suspend () -> Response<T>): Result<T> {
        // Exceptions thrown by the call itself become failures instead of propagating; a
        // cancellation still propagates.
        val response = try {
            call()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            return Result.failure(e)
        }
        return try {
            if (response.isSuccessful) {
                // A success with a null body, such as a 204, yields Unit through an unchecked cast
                // to T.
                Result.success(response.body() ?: Unit as T)
            } else {
                val problemDetails = try {
                    response.errorBody()?.string()?.let { problemDetailsAdapter.fromJson(it) }
                } catch (_: Exception) {
                    null
                }
                // Parsed details take precedence. A 404 whose body isn't ProblemDetails gets a
                // synthesized device-not-found detail, and a 500 with an empty body becomes a
                // plain Exception reading "API error: 500" plus the message.
                if (problemDetails != null) Result.failure(ApiException(problemDetails))
                else if (response.code() == 404) Result.failure(
                    ApiException(
                        ProblemDetails(
                            type = "device-not-found",
                            title = "Not Found",
                            status = 404,
                            detail = "The requested resource was not found."
                        )
                    )
                )
                else Result.failure(Exception("API error: ${response.code()} ${response.message()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
