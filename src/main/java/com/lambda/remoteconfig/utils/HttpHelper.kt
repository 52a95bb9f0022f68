/*
 * Sends a signed form POST to the back end and turns the answer into callback calls. request
 * builds the signed parameters with RequestParam and hands a Request to execute. execute runs it
 * on HttpURLConnection and copies status, headers and body into a Response before disconnecting.
 * request then rejects non-2xx statuses, unwraps the Res envelope, stores any cookies it carries
 * through Global, and reports the envelope's data or an AppException.
 */
package com.lambda.remoteconfig.utils

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.lambda.common.http.AppException
import com.lambda.common.http.Callback
import com.lambda.common.http.Global
import com.lambda.common.http.HttpException
import com.lambda.common.http.Request
import com.lambda.common.http.RequestBody
import com.lambda.common.http.RequestMethod
import com.lambda.common.http.RequestParam
import com.lambda.common.http.Res
import com.lambda.common.http.Response
import com.lambda.common.http.ResponseBody
import com.lambda.common.http.SSLSocketClient
import com.lambda.common.http.ServerException
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * The signed call to the back end: a form POST of the common parameters, answered in the Res
 * envelope.
 */
object HttpHelper {

    /**
     * Used for both the connect and the read timeout, so each phase can block the caller for up to
     * a minute.
     */
    private const val TIMEOUT_MILLIS = 60_000

    /**
     * Blocks until the answer is read, then calls back on the same thread.
     */
    fun request(
        baseUrl: String,
        secretKey: String,
        path: String,
        params: Map<String, String>,
        callback: Callback<JsonObject>,
    ) {
        // Called first, so onRequest runs even when building or sending the request fails.
        callback.onRequest()
        try {
            val form = RequestParam.Builder().build().buildParam(params, secretKey)
            // A base ending in / and a path starting with / are joined with a single slash between
            // them.
            val request = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/" + path.trimStart('/'))
                .method(RequestMethod.POST)
                .requestBody(RequestBody.form(form))
                .build()
            val response = execute(request)
            // A status outside 2xx throws an HttpException, which is an AppException and so
            // reaches onFailed unchanged.
            response.getHttpException()?.let { throw it }
            val res = response.getJson<Res<JsonElement>>(
                TypeToken.getParameterized(Res::class.java, JsonElement::class.java).type
            )
            // Cookies are stored before the success check, so a failing answer's cookies are kept
            // too.
            res.cookies?.let { Global.updateCookies(it) }
            if (!res.isSuccessful()) throw ServerException(res.c, res.m)
            // Data that is missing or not a JSON object reaches onSuccess as an empty JsonObject.
            callback.onSuccess(res.d as? JsonObject ?: JsonObject())
        } catch (e: AppException) {
            callback.onFailed(e)
        } catch (e: Exception) {
            // Any other failure, such as I/O or JSON parsing, becomes an HttpException holding the
            // exception's text.
            callback.onFailed(HttpException(m = e.toString()))
        }
    }

    private fun execute(request: Request): Response {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        if (connection is HttpsURLConnection) {
            // The custom socket factory is set only when present; the hostname verifier is always
            // set.
            SSLSocketClient.INSTANCE.sslSocketFactory?.let { connection.sslSocketFactory = it }
            connection.hostnameVerifier = SSLSocketClient.INSTANCE.hostnameVerifier
        }
        try {
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            connection.requestMethod = request.requestMethod.name
            request.headers?.forEach { (k, v) -> connection.setRequestProperty(k, v) }
            request.requestBody?.let { body ->
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", body.mediaType)
                // A known length streams with a fixed length; a length of -1 leaves the connection
                // to buffer the body.
                if (body.length >= 0) connection.setFixedLengthStreamingMode(body.length)
                // The output stream and, when present, the body stream are both closed after
                // copying.
                connection.outputStream.use { out -> body.bis?.use { it.copyTo(out) } }
            }
            val code = connection.responseCode
            // Error statuses are read from the error stream, which can be null, leaving the body
            // bytes null.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val bytes = stream?.use { it.readBytes() }
            // A missing status message falls back to the default, and the status line's null-keyed
            // header entry is filtered out so every header key is non-null.
            return Response(
                request,
                code,
                connection.responseMessage ?: Response.MESSAGE_DEFAULT,
                connection.contentType ?: "",
                connection.headerFields.filterKeys { it != null },
                ResponseBody(bytes),
            )
        } finally {
            // The body is already read into bytes, so the returned Response does not need the
            // connection.
            connection.disconnect()
        }
    }
}
