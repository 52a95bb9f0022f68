package com.lambda.common.http

/**
 * c defaults to -1, which Res.isSuccessful never treats as success.
 */
data class ServerException(
    override val c: Int = -1,
    override val m: String? = "",
) : AppException(c, m)
