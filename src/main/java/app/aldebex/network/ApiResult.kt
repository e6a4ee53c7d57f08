package app.aldebex.network

import app.aldebex.model.ProblemDetails

/**
 * Outcome of one API call: [Success] with a value, [Failure] with the parsed problem, or
 * [NetworkError] with the thrown cause.
 */
sealed interface ApiResult<out T> {
    data class Success<T>(val value: T) : ApiResult<T>
    data class Failure(val problem: ProblemDetails) : ApiResult<Nothing> {
        /**
         * Status and code are read from the problem on every access rather than stored.
         */
        val status: Int get() = problem.status
        val code: String get() = problem.code
    }

    data class NetworkError(val cause: Throwable) : ApiResult<Nothing>

    val isSuccess: Boolean get() = this is Success

    /**
     * Returns null for every failure kind, and also for a Success whose value is null.
     */
    fun getOrNull(): T? = (this as? Success)?.value
}
