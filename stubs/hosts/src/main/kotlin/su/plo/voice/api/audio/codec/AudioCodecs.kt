/*
 * Stand-in for Plasmo Voice's audio codec API (not served by any registry): encoders and decoders of
 * 20 ms mono frames of 16-bit samples at 48 kHz.
 */
package su.plo.voice.api.audio.codec

interface AudioEncoder {
    fun encode(samples: ShortArray): ByteArray

    fun close()
}

interface AudioDecoder {
    /** Throws [CodecException] when [encoded] is not a frame of this codec. */
    fun decode(encoded: ByteArray): ShortArray

    fun close()
}

class CodecException(message: String, cause: Throwable? = null) : Exception(message, cause)
