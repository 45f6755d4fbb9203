package unnamed

import com.melretec.byos.data.api.models.ProblemDetails

/** A non-2xx answer of the backend, carrying its Problem Details body. */
class ApiException(val problem: ProblemDetails) : Exception(problem.detail)

/** Turns Problem Details into the text and decisions the screens use. */
object ErrorFormatter {
    fun title(problem: ProblemDetails): String = problem.title

    fun format(problem: ProblemDetails): String =
        if (problem.detail.isBlank()) problem.title else "${problem.title}: ${problem.detail}"

    fun isUnauthorized(code: Int): Boolean = code == 401

    fun isRetryable(problem: ProblemDetails): Boolean =
        problem.status == 408 || problem.status == 429 || problem.status >= 500
}
