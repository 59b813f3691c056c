/*
 * Stand-in for Plasmo Voice's default voice encryption: AES-GCM from the JDK with a fresh 12-byte IV
 * in front of every message, so data that was not encrypted with the key fails to decrypt.
 */
package stubs.plasmo

import su.plo.voice.api.encryption.Encryption
import su.plo.voice.api.encryption.EncryptionException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

private const val IV_BYTES = 12
private const val TAG_BITS = 128

class AesEncryption(val key: ByteArray) : Encryption {
    private val secret = SecretKeySpec(key, "AES")
    private val random = SecureRandom()

    override fun encrypt(data: ByteArray): ByteArray {
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secret, GCMParameterSpec(TAG_BITS, iv))
        return iv + cipher.doFinal(data)
    }

    override fun decrypt(data: ByteArray): ByteArray {
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, secret, GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES))
            return cipher.doFinal(data, IV_BYTES, data.size - IV_BYTES)
        } catch (e: Exception) {
            throw EncryptionException("Failed to decrypt", e)
        }
    }

    companion object {
        /** A new random 128-bit key. */
        fun generateKey(): ByteArray = ByteArray(16).also(SecureRandom()::nextBytes)
    }
}
