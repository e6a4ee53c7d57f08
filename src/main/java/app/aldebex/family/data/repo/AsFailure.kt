package app.aldebex.family.data.repo

import app.aldebex.network.ApiResult

/**
 * Re-types a non-success result for a caller expecting a different success type. A success here
 * is unexpected and is turned into a [ApiResult.NetworkError].
 */
@Suppress("UNCHECKED_CAST")
fun <T> ApiResult<*>.asFailure(): ApiResult<T> =
    when (this) {
        is ApiResult.Failure, is ApiResult.NetworkError -> this as ApiResult<T>
        is ApiResult.Success -> ApiResult.NetworkError(IllegalStateException("unexpected success"))
    }
