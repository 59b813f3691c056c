/*
 * Turns the Opus frames of an upload (or of a Discord voice message) into a voice message: each
 * frame is decoded with Plasmo Voice's decoder, which gives the duration and the waveform.
 */
package dev.nortavo.voicemessages.record

import dev.nortavo.voicemessages.api.VoiceMessage
import dev.nortavo.voicemessages.playback.generateWaveform
import su.plo.voice.api.server.PlasmoVoiceServer
import java.time.Duration
import java.util.UUID

/** Plasmo Voice's audio: 48 kHz mono. */
private const val SAMPLE_RATE = 48_000

/** The levels stored with a message (Discord shows at most 256). */
private const val WAVEFORM_BARS = 64

/** A new voice message of [frames]; throws when a frame does not decode. */
fun createVoiceMessage(plasmoServer: PlasmoVoiceServer, frames: List<ByteArray>): VoiceMessage {
    val decoder = plasmoServer.createOpusDecoder(false)
    val samples = try {
        frames.map(decoder::decode)
    } finally {
        decoder.close()
    }
    val sampleCount = samples.sumOf { it.size }
    return VoiceMessage(
        id = UUID.randomUUID(),
        frames = frames,
        duration = Duration.ofMillis(sampleCount * 1000L / SAMPLE_RATE),
        waveform = generateWaveform(samples, WAVEFORM_BARS),
    )
}
