/*
 * A stored voice message: its Opus frames (20 ms each, unencrypted), its duration and a waveform of
 * levels in 0..1 for display.
 */
package dev.nortavo.voicemessages.api

import java.time.Duration
import java.util.UUID

class VoiceMessage(
    val id: UUID,
    val frames: List<ByteArray>,
    val duration: Duration,
    val waveform: List<Double>,
)
