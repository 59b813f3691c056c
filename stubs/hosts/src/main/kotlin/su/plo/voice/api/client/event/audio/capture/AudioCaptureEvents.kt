/*
 * Stand-in for Plasmo Voice's microphone capture events (not served by any registry). Each captured
 * 20 ms frame fires an AudioCaptureEvent; when a voice activation is on or a subscriber asks to
 * flush activations, the frame is processed and fires an AudioCaptureProcessedEvent.
 */
package su.plo.voice.api.client.event.audio.capture

/** A frame was captured from the microphone. */
class AudioCaptureEvent {
    /** Set by a subscriber that wants this frame processed even when no activation is on. */
    var flushActivations: Boolean = false
}

/** A captured frame after processing. */
class AudioCaptureProcessedEvent(val processed: ProcessedSamples)

/** The processed samples of one frame. */
class ProcessedSamples(val mono: ShortArray)
