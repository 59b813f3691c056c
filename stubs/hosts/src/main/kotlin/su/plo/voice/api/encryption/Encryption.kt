/*
 * Stand-in for Plasmo Voice's encryption API (not served by any registry).
 */
package su.plo.voice.api.encryption

interface Encryption {
    fun encrypt(data: ByteArray): ByteArray

    /** Throws [EncryptionException] when [data] was not encrypted with this key. */
    fun decrypt(data: ByteArray): ByteArray
}

class EncryptionException(message: String, cause: Throwable? = null) : Exception(message, cause)
