/*
 * Gson-mapped reply envelope holding a status code, message, typed payload, login flag and
 * cookies.
 */
package com.lambda.common.http

import com.google.gson.annotations.SerializedName

data class Res<T>(
    @SerializedName("c")
    val c: Int = -1,
    @SerializedName("m")
    val m: String? = null,
    @SerializedName("d")
    val d: T? = null,
    @SerializedName("is_login")
    val isLogin: Boolean? = null,
    @SerializedName("cookies")
    val cookies: List<Cookie>? = null,
    val appException: AppException? = null
){

    /**
     * Only code 0 succeeds; the default -1 counts as failure.
     */
    fun isSuccessful() = c == 0
}
