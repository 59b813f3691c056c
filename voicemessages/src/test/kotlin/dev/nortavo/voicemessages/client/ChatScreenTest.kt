/*
 * The chat screen with the mixin applied by the Fabric stand-in, driven by clicks and keys as a
 * player does: which controls show for the session's state, recording, the draft's preview and
 * trim, and the stop button's blob with the uniforms its pipeline reads.
 */
package dev.nortavo.voicemessages.client

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW
import stubs.minecraft.ClientDriver
import stubs.plasmo.StubVoiceClient
import kotlin.math.PI
import kotlin.math.sin
import kotlin.time.Duration

class ChatScreenTest {
    @Test
    fun `the chat screen swaps its input for the voice controls, routes keys to the menu and discards on close`() {
        TestClient("default").use { client ->
            assertEquals("18 228 302 12 true", client.widget("EditBox"))
            assertEquals("2 226 12 12 true", client.widget("RecordButton"))

            // Recording hides the input but keeps its bounds.
            ClientDriver.click(RECORD_X, ROW_Y)
            assertTrue(client.widget("RecordingBar").endsWith("true"))
            assertEquals("18 228 302 12 false", client.widget("EditBox"))
            assertTrue(client.widget("RecordButton").endsWith("false"))

            // Twenty silent 20 ms frames; the second click then stops recording and leaves a
            // draft.
            repeat(20) { StubVoiceClient.capture(ShortArray(960)) }
            ClientDriver.click(RECORD_X, ROW_Y)
            assertTrue(client.widget("DraftBar").endsWith("true"))
            assertTrue(client.widget("RecordingBar").endsWith("false"))
            assertTrue(client.widget("EditBox").endsWith("false"))

            // Button 1 on send opens a menu listing Chat. The first Escape closes only that menu;
            // the second closes the screen and discards the draft.
            ClientDriver.click(SEND_X, ROW_Y, button = 1)
            assertTrue("Chat" in client.texts())
            ClientDriver.key(GLFW.GLFW_KEY_ESCAPE)
            assertFalse("Chat" in client.texts())
            assertTrue(ClientDriver.screen() != null)

            ClientDriver.key(GLFW.GLFW_KEY_ESCAPE)
            assertNull(ClientDriver.screen())
            assertNull(client.session.recorder.draft)

            StubVoiceClient.disconnect()
            ClientDriver.openChat()
            assertEquals("4 228 316 12 true", client.widget("EditBox"))
            assertTrue(client.widget("RecordButton").endsWith("false"))
        }
    }

    @Test
    fun `recording starts, shows its time, stops, and is deleted or cancelled by clicks`() {
        TestClient("default").use { client ->
            ClientDriver.click(RECORD_X, ROW_Y)
            assertTrue(client.session.recorder.isRecording)
            // Sixty frames are 1.2 s, shown in whole seconds as 00:01.
            repeat(60) { StubVoiceClient.capture(ShortArray(960)) }
            assertTrue("00:01" in client.texts())

            ClientDriver.click(RECORD_X, ROW_Y)
            assertFalse(client.session.recorder.isRecording)
            assertEquals(60, client.session.recorder.draft!!.frames.size)

            // A record click while a draft exists deletes the draft.
            ClientDriver.click(RECORD_X, ROW_Y)
            assertNull(client.session.recorder.draft)
            assertTrue(client.widget("RecordButton").endsWith("true"))

            ClientDriver.click(RECORD_X, ROW_Y)
            repeat(5) { StubVoiceClient.capture(ShortArray(960)) }
            // A click at x 60 during a recording cancels it, and elapsed returns to zero.
            ClientDriver.click(60.0, ROW_Y)
            assertFalse(client.session.isActive)
            assertEquals(Duration.ZERO, client.session.recorder.elapsed)
        }
    }

    @Test
    fun `the draft track plays and pauses from its chip, seeks where clicked and trims by its handles`() {
        TestClient("default").use { client ->
            // A 100-frame draft on the track's waveform area from x 19, 282 wide: frame f at 19 + 2.82 f.
            val draft = client.recordDraft(100)
            val preview = client.session.preview

            ClientDriver.click(160.0, ROW_Y)
            assertTrue(preview.isPlaying)
            ClientDriver.click(160.0, ROW_Y)
            assertFalse(preview.isPlaying)

            val sources = StubVoiceClient.sourceManager.sources
            val before = sources.size
            // (100 − 19) / 2.82 ≈ 28.7; the new source's first frame must be draft frame 29.
            ClientDriver.click(100.0, ROW_Y)
            assertTrue(ClientDriver.waitFor { sources.size > before && sources.last().written.isNotEmpty() })
            assertTrue(sources.last().written.first().contentEquals(draft.frames[29]))

            // Grabbing the start handle pauses the preview. Dragging it to 160 gives (160 − 19) /
            // 2.82 = 50.
            ClientDriver.press(20.0, ROW_Y)
            assertFalse(preview.isPlaying)
            ClientDriver.drag(160.0, ROW_Y)
            ClientDriver.release(160.0, ROW_Y)
            // The end handle lies near 19 + 282 = 301. Dragging it to 200 gives (200 − 19) / 2.82
            // ≈ 64.2, which is kept as 64.
            ClientDriver.press(302.0, ROW_Y)
            ClientDriver.drag(200.0, ROW_Y)
            ClientDriver.release(200.0, ROW_Y)
            assertEquals(50 to 64, draft.trimStart to draft.trimEnd)
        }
    }

    @Test
    fun `the stop button's blob follows the level, with its uniforms written before the fill that reads them`() {
        TestClient("default").use { client ->
            ClientDriver.click(RECORD_X, ROW_Y)
            // Amplitude, then the blob's square: 42 wide (3.5 times the button) around its middle (8, 232).
            fun blob(): List<Float> {
                // single() fails unless exactly one pass of this frame uses the waveform pipeline.
                val pass = ClientDriver.render().renderPasses.single { it.pipeline.toString() == "pv_addon_voice_messages:pipeline/waveform" }
                val params = pass.uniforms.getValue("WaveformParams")
                return listOf(32, 48, 52, 56, 60).map(params::getFloat)
            }
            // Five frames of a 440 Hz tone; frame * 960 carries the phase across frames.
            fun capture(scale: Double) = repeat(5) { frame ->
                StubVoiceClient.capture(ShortArray(960) { (sin(2 * PI * 440 * (frame * 960 + it) / 48_000) * scale).toInt().toShort() })
            }

            // Amplitude is 0 before any sound. The middle (8, 232) is the centre of the 12-wide
            // button at (2, 226), so 8 − 21 = −13 and 232 − 21 = 211.
            assertEquals(listOf(0f, -13f, 211f, 42f, 42f), blob())
            capture(32_000.0)
            Thread.sleep(100)
            val loud = blob()[0]
            assertTrue(loud > 0.5f, "amplitude $loud")
            capture(0.0)
            Thread.sleep(100)
            // After silence the amplitude only has to fall below the loud reading, not reach 0.
            assertTrue(blob()[0] < loud)
        }
    }
}
