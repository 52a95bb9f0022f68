package com.lambda.common.http

/**
 * c defaults to -1, which Res.isSuccessful never treats as success.
 */
class ServerException(
    c: Int = -1,
    m: String? = "",
) : AppException(c, m)
