package com.lambda.common.http

/**
 * Defaults c to -1 and m to an empty string; both go to AppException.
 */
class HttpException(
    c: Int = -1,
    m: String? = ""
) : AppException(c, m)
