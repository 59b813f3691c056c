/*
 * Plays the trimmed part of a draft through a loopback source on a coroutine, one frame per 20 ms,
 * and tracks how many frames were written for progress display. Every play cancels any earlier job
 * first, so at most one playback runs. Pause keeps the position for resuming; stop resets it to
 * zero.
 */
package dev.nortavo.voicemessages.client.record

import su.plo.voice.api.client.PlasmoVoiceClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * One frame in nanoseconds: 20 ms is 20,000,000 ns.
 */
private const val FRAME_NANOS = FRAME_DURATION_MS * 1_000_000

// Plays a draft over a loopback source
class VoiceMessageDraftPlayer(
        private val voiceClient: PlasmoVoiceClient,
        private val scope: CoroutineScope,
) {
    private var job: Job? = null

    @Volatile
    var playedFrames: Int = 0
        private set

    val isPlaying: Boolean
        get() = job?.isActive == true

    fun play(draft: VoiceMessageDraft, fromFrame: Int = playedFrames) {
        cancel()

        val frames = draft.trimmedFrames

        val startFrame = fromFrame.coerceIn(0, frames.size)
        playedFrames = startFrame

        job = scope.launch {
            val source = voiceClient.sourceManager.createLoopbackSource(true)
            source.initialize(false)

            try {
                val startedAt = System.nanoTime()

                frames.subList(startFrame, frames.size).forEachIndexed { index, frame ->
                    ensureActive()

                    source.write(frame)
                    playedFrames = startFrame + index + 1

                    // absolute time running, so per-frame jitter never accumulates into drift
                    val nextFrameAt = startedAt + (index + 1) * FRAME_NANOS
                    // Sleeps until this frame's scheduled time; when running late the wait becomes
                    // zero so playback catches up.
                    delay(((nextFrameAt - System.nanoTime()) / 1_000_000).coerceAtLeast(0))
                }

                // Finishing normally resets the position so the next play starts over.
                playedFrames = 0
            } finally {
                source.close()
            }
        }
    }

    fun progress(draft: VoiceMessageDraft): Double {
        val trimmedFrameCount = draft.trimEnd - draft.trimStart
        if (trimmedFrameCount <= 0) return 0.0

        return (playedFrames.toDouble() / trimmedFrameCount).coerceIn(0.0, 1.0)
    }

    fun toggle(draft: VoiceMessageDraft) {
        if (isPlaying) pause() else play(draft)
    }

    fun pause() = cancel()

    fun stop() {
        cancel()
        playedFrames = 0
    }

    private fun cancel() {
        job?.cancel()
        job = null
    }
}
