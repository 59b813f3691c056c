/*
 * Stand-in for okhttp 3 as DiscordSRV relocates it (github.scarsz.discordsrv.dependencies.okhttp3):
 * the okhttp 3 Java-style calls the addon makes, each handing on to the served okhttp 4.
 */
package github.scarsz.discordsrv.dependencies.okhttp3

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/** A content type, parsed by okhttp. */
class MediaType internal constructor(
    /** The okhttp media type this stands for. */
    val okhttp: okhttp3.MediaType,
) {
    override fun toString(): String = okhttp.toString()

    companion object {
        /** Parses [mediaType]; throws if it is not a valid content type. */
        @JvmStatic
        fun get(mediaType: String): MediaType = MediaType(mediaType.toMediaType())
    }
}

/** An HTTP request body, written by okhttp. */
open class RequestBody internal constructor(
    /** The okhttp body this stands for. */
    val okhttp: okhttp3.RequestBody,
) {
    companion object {
        /** A body of [content] with the type [contentType]. */
        @JvmStatic
        fun create(contentType: MediaType?, content: ByteArray): RequestBody =
            RequestBody(content.toRequestBody(contentType?.okhttp))
    }
}

/** A multipart body, built and written by okhttp. */
class MultipartBody private constructor(body: okhttp3.MultipartBody) : RequestBody(body) {

    /** Collects the parts of a multipart body. */
    class Builder {
        private val builder = okhttp3.MultipartBody.Builder()

        /** Sets the multipart subtype, such as [FORM]. */
        fun setType(type: MediaType): Builder = apply { builder.setType(type.okhttp) }

        /** Adds a form field [name] with the text [value]. */
        fun addFormDataPart(name: String, value: String): Builder =
            apply { builder.addFormDataPart(name, value) }

        /** Adds a form field [name] holding a file called [filename] with [body]. */
        fun addFormDataPart(name: String, filename: String?, body: RequestBody): Builder =
            apply { builder.addFormDataPart(name, filename, body.okhttp) }

        /** The body; throws when no part was added. */
        fun build(): MultipartBody = MultipartBody(builder.build())
    }

    companion object {
        /** The multipart/form-data type. */
        @JvmField
        val FORM: MediaType = MediaType(okhttp3.MultipartBody.FORM)
    }
}
