/*
 * Stand-in for Plasmo Voice's Opus codec: hands on to concentus at 48 kHz mono, 960 samples a frame.
 */
package stubs.plasmo

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import su.plo.voice.api.audio.codec.AudioDecoder
import su.plo.voice.api.audio.codec.AudioEncoder
import su.plo.voice.api.audio.codec.CodecException

const val SAMPLE_RATE = 48_000
const val FRAME_SIZE = 960
private const val MAX_PACKET_BYTES = 1275

class OpusAudioEncoder : AudioEncoder {
    private val encoder = OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP)

    override fun encode(samples: ShortArray): ByteArray {
        val out = ByteArray(MAX_PACKET_BYTES)
        val length = encoder.encode(samples, 0, samples.size, out, 0, out.size)
        return out.copyOf(length)
    }

    override fun close() = Unit
}

class OpusAudioDecoder : AudioDecoder {
    private val decoder = OpusDecoder(SAMPLE_RATE, 1)

    override fun decode(encoded: ByteArray): ShortArray {
        // concentus takes an empty packet for a lost one and conceals it with samples.
        if (encoded.isEmpty()) throw CodecException("Empty Opus frame")
        val out = ShortArray(FRAME_SIZE * 6)
        val samples = try {
            decoder.decode(encoded, 0, encoded.size, out, 0, out.size, false)
        } catch (e: Exception) {
            throw CodecException("Not an Opus frame", e)
        }
        if (samples <= 0) throw CodecException("Not an Opus frame")
        return out.copyOf(samples)
    }

    override fun close() = Unit
}
