package com.lambda.common.http

import com.google.gson.annotations.SerializedName

/**
 * One cookie of the back end: the key/value pair that Global keeps and RequestParam sends.
 */
data class Cookie(
    @SerializedName("key")
    val key: String? = null,
    @SerializedName("value")
    val value: String? = null,
)
