/*
 * AppException subtype that forwards its code and message, with AppException's defaults.
 */
package com.lambda.common.http

class ServerException(
    c: Int = AppException.CODE_DEFAULT,
    m: String? = AppException.MESSAGE_DEFAULT,
) : AppException(c, m)
