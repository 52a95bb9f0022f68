/*
 * An application exception for HTTP failures, defaulting to AppException's code and message.
 */
package com.lambda.common.http

class HttpException(
    c: Int = AppException.CODE_DEFAULT,
    m: String? = AppException.MESSAGE_DEFAULT
) : AppException(c, m)
