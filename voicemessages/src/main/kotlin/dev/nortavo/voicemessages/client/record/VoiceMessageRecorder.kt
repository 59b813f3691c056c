/*
 * Collects processed microphone frames from capture events while recording is on, plus a per-frame
 * level for a live meter. Capture callbacks and UI calls share the frame and level lists under a
 * lock on frames. Recording ends through stop, by reaching maxDuration, or when recording becomes
 * disallowed mid-capture; the last two build the draft themselves, and callers read it from the
 * draft property.
 */
package dev.nortavo.voicemessages.client.record

import su.plo.voice.api.client.PlasmoVoiceClient
import su.plo.voice.api.client.event.audio.capture.AudioCaptureEvent
import su.plo.voice.api.client.event.audio.capture.AudioCaptureProcessedEvent
import su.plo.voice.api.event.EventSubscribe
import su.plo.voice.api.util.AudioUtil
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

private fun ShortArray.audioLevel(): Double =
        1.0 - AudioUtil.calculateAudioLevel(this, 0, this.size) / -127.0

class VoiceMessageRecorder(
        private val voiceClient: PlasmoVoiceClient,
        private val maxDuration: Duration,
) {
    private val frames = mutableListOf<ShortArray>()
    private val levels = mutableListOf<Double>()

    @Volatile
    var isRecording: Boolean = false
        private set

    @Volatile
    var draft: VoiceMessageDraft? = null
        private set

    val elapsed: Duration
        get() = synchronized(frames) {
            (frames.size * FRAME_DURATION_MS).toDuration(DurationUnit.MILLISECONDS)
        }

    private val maxFrames: Int
        get() = (maxDuration.inWholeMilliseconds / FRAME_DURATION_MS).toInt()

    fun recentLevels(count: Int): List<Double> = synchronized(frames) {
        levels.takeLast(count)
    }

    // Whether voice is connected and neither the server nor the client config mutes the microphone
    fun canRecord(): Boolean =
            voiceClient.serverInfo.isPresent
                    && !voiceClient.audioCapture.isServerMuted
                    && !voiceClient.config.voice.disabled.value()
                    && !voiceClient.config.voice.microphoneDisabled.value()

    fun start(): Boolean {
        if (isRecording || !canRecord()) return false

        synchronized(frames) {
            frames.clear()
            levels.clear()
        }

        draft = null
        isRecording = true

        return true
    }

    fun stop(): VoiceMessageDraft? {
        if (!isRecording) return null

        isRecording = false

        return finish()
    }

    fun cancel() {
        isRecording = false
        draft = null

        synchronized(frames) {
            frames.clear()
            levels.clear()
        }
    }

    @EventSubscribe
    fun onAudioCapture(event: AudioCaptureEvent) {
        if (!isRecording) return
        event.flushActivations = true
    }

    @EventSubscribe
    fun onAudioCaptureProcessed(event: AudioCaptureProcessedEvent) {
        if (!isRecording) return

        // If voice disconnects or the microphone is muted mid-recording, the audio captured so far
        // becomes the draft.
        if (!canRecord()) {
            isRecording = false
            finish()
            return
        }

        val samples = event.processed.mono
        val reachedMaxDuration = synchronized(frames) {
            frames.add(samples)
            levels.add(samples.audioLevel())

            // Checked inside the lock so the count includes the frame just added.
            frames.size >= maxFrames
        }

        if (reachedMaxDuration) {
            isRecording = false
            finish()
        }
    }

    private fun finish(): VoiceMessageDraft? {
        // Copies under the lock so further appends cannot change the draft; with nothing captured
        // it returns null and leaves draft as it was.
        val recorded = synchronized(frames) { frames.toList() }
        if (recorded.isEmpty()) return null

        return VoiceMessageDraft(recorded).also { draft = it }
    }
}
