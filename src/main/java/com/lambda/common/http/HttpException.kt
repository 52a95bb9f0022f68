package com.lambda.common.http

/**
 * Defaults c to -1 and m to an empty string; both go to AppException.
 */
data class HttpException(
    override val c: Int = -1,
    override val m: String? = ""
) : AppException(c, m)
