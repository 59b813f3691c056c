/*
 * The draft's trim bounds and waveform, and its preview through a loopback source.
 */
package dev.nortavo.voicemessages.client.record

import dev.nortavo.voicemessages.client.ClientHost.await
import dev.nortavo.voicemessages.client.ClientHost.frame
import dev.nortavo.voicemessages.client.ClientHost.record
import dev.nortavo.voicemessages.client.ClientHost.withSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.plasmo.StubVoiceClient
import kotlin.time.Duration.Companion.milliseconds

class DraftTest {
    /**
     * This is a getter, so each read returns the stub's current list of sources. last() is always
     * the newest one, and playback opens a new one.
     */
    private val sources get() = StubVoiceClient.sourceManager.sources

    @Test
    fun `trim marks keep ten frames between them within the recording`() {
        val draft = VoiceMessageDraft(List(100, ::frame))
        // The start is pulled back to 90 because the end is at 100 and the marks must stay at
        // least ten frames apart.
        draft.trimStartTo(95)
        // An end of 5 would fall before start + 10, so the end stays at 100.
        draft.trimEndTo(5)
        assertEquals(90 to 100, draft.trimStart to draft.trimEnd)
        // A negative start clamps to 0, so the trimmed range becomes 0 until 30.
        draft.trimStartTo(-3)
        draft.trimEndTo(30)
        assertEquals(30, draft.trimmedFrames.size)
        // 30 frames come to 600 ms, so each frame counts 20 ms.
        assertEquals(600.milliseconds, draft.trimmedDuration)

        val short = VoiceMessageDraft(List(5, ::frame)).apply { trimStartTo(3); trimEndTo(1) }
        // Five frames are fewer than the ten-frame gap, so both marks stay at the recording's
        // ends.
        assertEquals(0 to 5, short.trimStart to short.trimEnd)
    }

    @Test
    fun `the waveform has the bars asked for, and one for none`() {
        val draft = VoiceMessageDraft(List(100, ::frame))
        assertEquals(8, draft.waveform(8).size)
        // Asking for zero bars still gives one bar.
        assertEquals(1, draft.waveform(0).size)
    }

    @Test
    fun `the preview plays the trimmed frames through a loopback source`() = withSession { session ->
        val draft = record(session, List(30, ::frame))
        draft.trimStartTo(5)
        draft.trimEndTo(20)
        session.preview.play(draft)
        await("the preview to end") { !session.preview.isPlaying }

        // The test relies on each written buffer's first sample matching its frame's index. The
        // end mark is exclusive, so frames 5 through 19 are written.
        assertEquals((5 until 20).toList(), sources.last().written.map { it[0].toInt() })
        assertTrue(sources.last().closed)
        // Once playback ends, the played position is reset to 0.
        assertEquals(0, session.preview.playedFrames)
    }

    @Test
    fun `pause keeps the position and stop resets it`() = withSession { session ->
        val draft = record(session, List(100, ::frame))
        session.preview.play(draft)
        await("ten frames played") { session.preview.playedFrames >= 10 }
        val paused = sources.last()
        session.preview.pause()
        await("the source to close") { paused.closed }
        val position = session.preview.playedFrames
        // Pausing closes the source after exactly the frames that were played, so the position and
        // the written count agree.
        assertEquals(position, paused.written.size)
        assertFalse(session.preview.isPlaying)

        session.preview.toggle(draft)
        await("playing again") { sources.last() !== paused && sources.last().written.isNotEmpty() }
        // toggle resumes on a new source, and that source starts with the frame at the paused
        // position.
        assertEquals(position, sources.last().written.first()[0].toInt())
        session.preview.stop()
        // stop resets the position, so the progress for the draft is 0.0.
        assertEquals(0.0, session.preview.progress(draft))
    }
}
