/*
 * Wraps raw response bytes and decodes them as text, as Gson JSON or as a written file. Equality
 * compares byte content.
 */
package com.lambda.common.http

import com.google.gson.Gson
import com.blankj.utilcode.util.FileIOUtils
import java.io.File
import java.lang.reflect.Type
import java.nio.charset.Charset

data class ResponseBody(
    val byteArray: ByteArray?,
) {

    @JvmOverloads
    fun <T> getJson(type: Type, charset: String = "utf-8"): T {
        // Decodes to a string first, so the charset applies before Gson parses, and each call
        // builds a new Gson.
        return Gson().fromJson(getString(charset), type)
    }

    @JvmOverloads
    fun getString(charset: String = "utf-8"): String {
        // Null bytes give an empty string, and an unknown charset name makes Charset.forName
        // throw.
        return String(byteArray ?: ByteArray(0), Charset.forName(charset))
    }

    fun downloadFile(file: File): Boolean {
        return FileIOUtils.writeFileFromBytesByStream(file, byteArray)
    }

    // Arrays are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ResponseBody

        if (!byteArray.contentEquals(other.byteArray)) return false

        return true
    }

    override fun hashCode(): Int {
        // Content-based, to agree with equals.
        return byteArray.contentHashCode()
    }

}
