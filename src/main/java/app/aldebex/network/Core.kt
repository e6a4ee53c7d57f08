package app.aldebex.network

/** Maps the success value while passing failures through. */
inline fun <T, R> ApiResult<T>.map(transform: (T) -> R): ApiResult<R> = when (this) {
    is ApiResult.Success -> ApiResult.Success(transform(value))
    is ApiResult.Failure -> this
    is ApiResult.NetworkError -> this
}

/** Invokes [block] when the call succeeded. */
inline fun <T> ApiResult<T>.onSuccess(block: (T) -> Unit): ApiResult<T> {
    // The receiver is returned unchanged so calls can chain.
    if (this is ApiResult.Success) block(value)
    return this
}

/** Invokes [block] when the call failed ([ApiResult.Failure] or [ApiResult.NetworkError]). */
inline fun <T> ApiResult<T>.onFailure(block: (ApiResult<*>) -> Unit): ApiResult<T> {
    // The block receives the whole result, not an unwrapped value, because the two failure types
    // carry different data.
    if (this is ApiResult.Failure || this is ApiResult.NetworkError) block(this)
    return this
}
