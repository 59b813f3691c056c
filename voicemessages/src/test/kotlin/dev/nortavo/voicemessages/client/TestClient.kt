/*
 * Test fixture: a TestServer, and the client started through the Fabric stand-in (so the mixins
 * are applied) with its voice connected as the server's player, a session open and the chat screen
 * shown on the stand-in's 320x240 window, where the chat controls sit on the row at y 226..238.
 */
package dev.nortavo.voicemessages.client

import dev.nortavo.voicemessages.TestServer
import dev.nortavo.voicemessages.client.record.VoiceMessageDraft
import dev.nortavo.voicemessages.client.session.VoiceMessageSession
import net.minecraft.client.Minecraft
import stubs.minecraft.ClientDriver
import stubs.plasmo.StubVoiceClient

/** The middle of the chat controls' row. */
const val ROW_Y = 232.0

/** The record button, and the stop and delete buttons in its place. */
const val RECORD_X = 8.0

/** The send button at the right end of the draft bar. */
const val SEND_X = 312.0

class TestClient(vararg senders: String) : AutoCloseable {
    val server = TestServer(*senders)

    init {
        ClientDriver.start()
        StubVoiceClient.connect()
        check(ClientDriver.waitFor { VoiceMessagesClient.session != null }) { "No session after the handshake" }
        ClientDriver.openChat()
    }

    val session: VoiceMessageSession get() = VoiceMessagesClient.session!!

    /** The widget's line in the screen dump, without its name: `x y width height visible`. */
    fun widget(name: String): String = ClientDriver.widgets().lines().first { it.startsWith("$name ") }.substringAfter(' ')

    /** The strings drawn in a fresh frame. */
    fun texts(): List<String> = ClientDriver.render().texts.map { it.text }

    /** Records [frames] microphone frames, frame i holding the sample i, by clicking record and then stop. */
    fun recordDraft(frames: Int): VoiceMessageDraft {
        ClientDriver.click(RECORD_X, ROW_Y)
        repeat(frames) { StubVoiceClient.capture(ShortArray(960) { _ -> it.toShort() }) }
        ClientDriver.click(RECORD_X, ROW_Y)
        return session.recorder.draft!!
    }

    override fun close() {
        ClientDriver.onClient { Minecraft.getInstance().setScreen(null) }
        if (StubVoiceClient.serverInfo.isPresent) StubVoiceClient.disconnect()
        server.close()
    }
}
