/*
 * Builds HTTP request bodies, each a media-type string paired with a buffered input stream and a
 * byte length. json, form and multiPart encode their input into a byte array in the given charset
 * and pass it to the ByteArray create, which sets the length to the array size. The InputStream
 * create reports length -1 because the size is unknown. The constructor is private, so the
 * companion factories are the only way to build a body.
 */
package com.lambda.common.http

import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.FileUtils
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.net.URLConnection
import java.net.URLDecoder
import java.nio.charset.Charset

class RequestBody private constructor(
    val mediaType: String = MEDIA_TYPE_FORM, val bis: BufferedInputStream? = null, val length: Long = -1L
) {
    companion object {
        private const val BOUNDARY = "******"
        /**
         * Every multipart part starts with PREFIX and the body ends with SUFFIX. Both use the
         * fixed BOUNDARY that multiPart also writes into the media type.
         */
        private const val PREFIX = "\r\n--$BOUNDARY\r\n"
        private const val SUFFIX = "\r\n--$BOUNDARY--\r\n"
        private const val CONTENT_DISPOSITION_FORM_DATA = "Content-Disposition:form-data"
        private const val MEDIA_TYPE_JSON = "application/json"
        private const val MEDIA_TYPE_FORM = "application/x-www-form-urlencoded"
        private const val MEDIA_TYPE_FORM_DATA = "multipart/form-data"

        @JvmStatic
        @JvmOverloads
        fun json(json: String, charset: String = "utf-8"): RequestBody {
            // The charset name is used both in the header and for encoding, so an unsupported name
            // makes Charset.forName throw before a body exists.
            val mediaType = "$MEDIA_TYPE_JSON;charset=$charset"
            val content = json.toByteArray(Charset.forName(charset))
            return RequestBody.create(mediaType, content)
        }

        @JvmStatic
        @JvmOverloads
        fun form(
            form: Map<String, String>, charset: String = "utf-8"
        ): RequestBody {
            val mediaType = "$MEDIA_TYPE_FORM;charset=$charset"
            val stringBuilder = StringBuilder()
            // Keys and values are appended as they are, with no URL encoding, so {a=1, b=2}
            // becomes "a=1&b=2" after the leading "&" is dropped.
            for (it in form.keys) {
                stringBuilder.append("&").append(it).append("=").append(
                    form[it]
                )
            }
            // drop(1) removes the leading "&"; an empty map gives an empty body.
            val content = stringBuilder.drop(1).toString().toByteArray(Charset.forName(charset))
            return create(mediaType, content)
        }

        @JvmStatic
        @JvmOverloads
        @Throws(UnsupportedEncodingException::class)
        fun multiPart(
            form: Map<String, String>, files: Map<String, String>, charset: String = "utf-8"
        ): RequestBody {
            val mediaType = "$MEDIA_TYPE_FORM_DATA;boundary=$BOUNDARY;charset=$charset"
            var content = ByteArray(0)
            // files maps a field name to a file path. Each part's Content-Type is guessed from the
            // file name, with application/octet-stream as the fallback. All file parts are written
            // before any form part.
            for (it in files.keys) {
                val fileName = FileUtils.getFileName(files[it])
                val contentTypeFor = URLConnection.getFileNameMap().getContentTypeFor(fileName)
                content += PREFIX.toByteArray(Charset.forName(charset))
                content += "$CONTENT_DISPOSITION_FORM_DATA;name =\"${it}\";filename=\"${fileName}\"\r\n".toByteArray(
                    Charset.forName(charset)
                )
                content += "Content-Type:${contentTypeFor ?: "application/octet-stream"};charset=${charset}\r\n".toByteArray(
                    Charset.forName(charset)
                )
                content += "\r\n".toByteArray(Charset.forName(charset))
                // The whole file is read into memory and appended to the growing array.
                content += FileIOUtils.readFile2BytesByChannel(files[it])
            }
            for (it in form.keys) {
                content += PREFIX.toByteArray(Charset.forName(charset))
                content += "$CONTENT_DISPOSITION_FORM_DATA;name=\"${it}\"\r\n".toByteArray(
                    Charset.forName(charset)
                )
                content += "Content-Type:text/plain;charset=${charset}\r\n".toByteArray(
                    Charset.forName(charset)
                )
                content += "\r\n".toByteArray(Charset.forName(charset))//参数直接拼接到字符串后面了，不要忽略
                // Every value except "sign" is URL-decoded as UTF-8 before it is written, so
                // callers pass encoded values. The sign value is written raw.
                content += "${ if (it == "sign") form[it] else URLDecoder.decode(form[it],"UTF-8") }".toByteArray(Charset.forName(charset))
            }
            // The closing boundary follows the last part. With empty maps, the body is only this
            // suffix.
            content += SUFFIX.toByteArray(Charset.forName(charset))
            return create(mediaType, content)
        }

        @JvmStatic
        fun create(mediaType: String, content: InputStream): RequestBody {
            // An already buffered stream is reused rather than wrapped a second time.
            val bis: BufferedInputStream = if (content is BufferedInputStream) {
                content
            } else {
                BufferedInputStream(content)
            }
            // A length of -1 marks the size as unknown for whoever sends this body.
            return RequestBody(mediaType, bis, -1L)
        }

        @JvmStatic
        fun create(mediaType: String, content: ByteArray): RequestBody {
            // Here the length is known exactly, because it is the size of the encoded array.
            return RequestBody(
                mediaType, BufferedInputStream(ByteArrayInputStream(content)), content.size.toLong()
            )
        }
    }

}
