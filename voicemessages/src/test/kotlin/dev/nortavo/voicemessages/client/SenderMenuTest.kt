/*
 * The sender menu of the draft bar and the send button, against the server: the senders page by
 * keys and mouse, the arguments page with its suggestions, Tab cycling and resolve errors, and
 * uploads that reach the server or are refused in chat.
 */
package dev.nortavo.voicemessages.client

import dev.nortavo.voicemessages.api.VoiceMessagesAPIProvider
import dev.nortavo.voicemessages.integration.paper.VOICE_MESSAGE_PLACEHOLDER
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW
import stubs.minecraft.ClientChat
import stubs.minecraft.ClientDriver
import java.time.Duration
import java.util.UUID

class SenderMenuTest {
    @Test
    fun `the send button uploads the trimmed draft to the default sender, whose chat line carries it, and closes the chat`() {
        TestClient("default").use { client ->
            client.recordDraft(100).apply { trimStartTo(10); trimEndTo(60) }
            ClientDriver.click(SEND_X, ROW_Y)
            assertTrue(ClientDriver.waitFor { ClientDriver.screen() == null })
            val line = client.server.paper.onServerThread { client.server.paper.chat.single { it.startsWith("<Steve> ") } }
            val placeholder = VOICE_MESSAGE_PLACEHOLDER.find(line)!!
            val stored = VoiceMessagesAPIProvider.getInstance().messageStorage.getById(UUID.fromString(placeholder.groupValues[1])).get()!!
            assertEquals(Duration.ofSeconds(1), stored.duration)
            assertNull(client.session.recorder.draft)
        }
    }

    @Test
    fun `the menu picks a sender by keys or mouse, takes its arguments with suggestions, and says why a target is refused`() {
        TestClient("default", "whisper").use { client ->
            // Another player online to whisper to.
            client.server.paper.join("Alex")
            client.recordDraft(50)
            fun waitForText(prefix: String) = assertTrue(ClientDriver.waitFor { client.texts().any { it.startsWith(prefix) } }, prefix)

            // The senders page, 80 wide at the right edge: Chat on the row at y 191, Whisper at 208.
            ClientDriver.click(SEND_X, ROW_Y, button = 1)
            assertTrue(client.texts().containsAll(listOf("Chat", "Whisper", ">")))
            ClientDriver.key(GLFW.GLFW_KEY_DOWN)
            ClientDriver.key(GLFW.GLFW_KEY_ENTER)
            waitForText("Steve")
            assertTrue("Alex" in client.texts())

            // Tab takes the first suggestion, Alex, and the next Tab cycles to Steve, whom Steve can't whisper.
            ClientDriver.key(GLFW.GLFW_KEY_TAB)
            ClientDriver.key(GLFW.GLFW_KEY_TAB)
            ClientDriver.key(GLFW.GLFW_KEY_ENTER)
            waitForText("Voice message not sent: you may not send it there.")

            repeat(6) { ClientDriver.key(GLFW.GLFW_KEY_BACKSPACE) }
            ClientDriver.click(260.0, 215.0)
            ClientDriver.type("Alex")
            ClientDriver.key(GLFW.GLFW_KEY_ENTER)
            assertTrue(ClientDriver.waitFor { ClientDriver.screen() == null })
            assertEquals("whisper" to "Alex", client.session.target!!.let { it.sender.name to it.arguments })

            // The remembered target is sent to straight away, and the server's refusal shows in chat.
            client.server.paper.quit("Alex")
            ClientDriver.openChat()
            client.recordDraft(50)
            ClientDriver.click(SEND_X, ROW_Y)
            assertTrue(ClientDriver.waitFor { ClientChat.lines.any { it.getString() == "Voice message not sent: check the arguments. Alex is offline" } })
            assertNotNull(ClientDriver.screen())
            assertNotNull(client.session.recorder.draft)
        }
    }
}
