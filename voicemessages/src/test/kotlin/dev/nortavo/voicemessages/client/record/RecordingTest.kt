/*
 * Recording from Plasmo Voice's capture events, and what ends a recording.
 */
package dev.nortavo.voicemessages.client.record

import dev.nortavo.voicemessages.client.ClientHost.tone
import dev.nortavo.voicemessages.client.ClientHost.withSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.plasmo.StubVoiceClient
import kotlin.time.Duration.Companion.milliseconds

class RecordingTest {
    @Test
    fun `a recording takes the processed frames with their levels until it is stopped`() = withSession { session ->
        assertTrue(session.startRecording())
        repeat(3) { StubVoiceClient.capture(tone()) }
        // A frame of 960 zero samples is silence; it is the fourth and newest frame.
        StubVoiceClient.capture(ShortArray(960))

        // Four frames at 20 ms each come to 80 ms.
        assertEquals(80.milliseconds, session.recorder.elapsed)
        // These are the levels of the two newest frames, oldest first: the last tone frame, then
        // the silence.
        val (loud, silent) = session.recorder.recentLevels(2)
        assertEquals(0.88, loud, 0.01)
        assertEquals(0.0, silent)
        val draft = session.recorder.stop()
        // A frame captured after stop is not taken, so the draft keeps four frames.
        StubVoiceClient.capture(tone())
        assertEquals(4, draft?.frames?.size)
        assertSame(draft, session.recorder.draft)
        // Stopping a recording leaves the session active.
        assertTrue(session.isActive)
    }

    @Test
    fun `the maximum duration and a lost microphone each end the recording with a draft`() =
        withSession(maxDurationMs = 100) { session ->
            session.startRecording()
            // 100 ms is five 20 ms frames, so the recording ends and only five of these six frames
            // are kept.
            repeat(6) { StubVoiceClient.capture(tone()) }
            assertFalse(session.recorder.isRecording)
            assertEquals(5, session.recorder.draft?.frames?.size)

            session.startRecording()
            repeat(2) { StubVoiceClient.capture(tone()) }
            val microphone = StubVoiceClient.config.voice.microphoneDisabled
            microphone.set(true)
            try {
                // With the microphone disabled, this capture ends the recording without adding its
                // frame.
                StubVoiceClient.capture(tone())
                assertFalse(session.recorder.isRecording)
                assertEquals(2, session.recorder.draft?.frames?.size)
                // No new recording can start while the microphone stays disabled.
                assertFalse(session.startRecording())
            } finally {
                // The stub's config is shared state, so it is restored even if an assertion fails.
                microphone.set(false)
            }
        }
}
