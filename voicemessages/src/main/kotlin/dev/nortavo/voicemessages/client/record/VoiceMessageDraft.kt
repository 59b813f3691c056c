/*
 * Holds a finished recording as 20 ms sample frames and lets the user trim it, always keeping at
 * least ten frames between the start and end marks. Playback and encoding use the trimmed view,
 * while the waveform covers all frames and is cached by bar count.
 */
package dev.nortavo.voicemessages.client.record

import dev.nortavo.voicemessages.playback.generateWaveform
import su.plo.voice.api.audio.codec.AudioEncoder
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Each frame is 20 ms, so 50 frames make one second.
 */
const val FRAME_DURATION_MS = 20L

private const val MIN_TRIM_FRAMES = 10

// The recorded message. Trim points are frame indexes into `frames`
class VoiceMessageDraft(val frames: List<ShortArray>) {
    val duration: Duration = (frames.size * FRAME_DURATION_MS).toDuration(DurationUnit.MILLISECONDS)

    var trimStart: Int = 0
        private set

    var trimEnd: Int = frames.size
        private set

    val trimmedFrames: List<ShortArray>
        get() = frames.subList(trimStart, trimEnd)

    val trimmedDuration: Duration
        get() = ((trimEnd - trimStart) * FRAME_DURATION_MS).toDuration(DurationUnit.MILLISECONDS)

    private var waveformBars = 0
    private var waveformLevels: List<Double> = emptyList()

    fun trimStartTo(frame: Int) {
        // Start stays at least ten frames before the end: with trimEnd 100 it caps at 90, and with
        // fewer than ten frames it is pinned to 0.
        trimStart = frame.coerceIn(0, (trimEnd - MIN_TRIM_FRAMES).coerceAtLeast(0))
    }

    fun trimEndTo(frame: Int) {
        // End stays at least ten frames after start but never past the last frame: with trimStart
        // 30 and 200 frames the range is 40..200.
        trimEnd = frame.coerceIn((trimStart + MIN_TRIM_FRAMES).coerceAtMost(frames.size), frames.size)
    }

    fun waveform(bars: Int): List<Double> {
        // Recomputed only when the bar count changes; trimming never invalidates it because it is
        // built from all frames.
        if (bars != waveformBars) {
            waveformBars = bars
            // Bars are clamped between one and the total sample count, which requires at least one
            // frame.
            waveformLevels = generateWaveform(frames, bars.coerceIn(1, frames.size *
                frames.first().size))
        }
        return waveformLevels
    }

    fun encode(encoder: AudioEncoder): List<ByteArray> =
        trimmedFrames.map { encoder.encode(it) }
}
