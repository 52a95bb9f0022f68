package com.lambda.common.http

/**
 * Result of one request: onRequest before it is sent, then either onSuccess or onFailed.
 */
interface Callback<T> {
    fun onRequest()

    fun onSuccess(t: T)

    fun onFailed(e: AppException)
}
