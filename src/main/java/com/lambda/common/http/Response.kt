/*
 * Pairs a request with its status, headers and body, and hands body decoding and file saving to
 * ResponseBody. Any code outside 2xx becomes an HttpException.
 */
package com.lambda.common.http

import java.io.File
import java.lang.reflect.Type

data class Response(
    val request: Request,
    val code: Int,
    val message: String,
    val contentType: String,
    val headers: Map<String, List<String>>,
    val responseBody: ResponseBody,
) {

    companion object {
        const val CODE_DEFAULT = -1
        const val MESSAGE_DEFAULT = ""

    }

    @JvmOverloads
    fun <T> getJson(type: Type, charset: String = "utf-8"): T {
        return responseBody.getJson(type, charset)
    }

    @JvmOverloads
    fun getString(charset: String = "utf-8"): String {
        return responseBody.getString(charset)
    }

    fun downloadFile(file: File): Boolean {
        return responseBody.downloadFile(file)
    }

    fun getHttpException(): HttpException? {
        // Example: code 404 gives HttpException(404, message), while 204 gives null.
        return if (isSuccessful()) null else HttpException(code, message)
    }

    fun isSuccessful(): Boolean {
        // The range 200 to 299 is inclusive, so redirects and CODE_DEFAULT (-1) are failures.
        return code in 200..299
    }

}
