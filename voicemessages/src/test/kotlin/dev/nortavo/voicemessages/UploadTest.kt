/*
 * Uploads sent to the enabled plugin the way the client sends them: chunks of encrypted Opus frames
 * that end in a stored message and a chat line, or in the failure the reply names; and the rules of
 * the uploads tracker, the storage's expiry and the waveform that the route rests on.
 */
package dev.nortavo.voicemessages

import dev.nortavo.voicemessages.api.VoiceMessage
import dev.nortavo.voicemessages.api.VoiceMessagesAPIProvider
import dev.nortavo.voicemessages.channel.VoiceMessageUploads
import dev.nortavo.voicemessages.channel.VoiceMessageUploads.Progress
import dev.nortavo.voicemessages.channel.codec.ResolveRequest
import dev.nortavo.voicemessages.channel.codec.SendFailure
import dev.nortavo.voicemessages.channel.codec.SendParameters
import dev.nortavo.voicemessages.channel.codec.SendResponse
import dev.nortavo.voicemessages.channel.codec.UploadRequest
import dev.nortavo.voicemessages.integration.paper.VOICE_MESSAGE_PLACEHOLDER
import dev.nortavo.voicemessages.playback.generateWaveform
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.time.Duration
import java.util.UUID
import kotlin.time.Duration.Companion.seconds

/**
 * The first two tests run the whole plugin in a TestServer; the other three build the uploads
 * tracker and the storage with a one-second lifetime, which they pass by sleeping 1200 ms, or call
 * the waveform function alone.
 */
class UploadTest {
    /**
     * Send parameters for the sender named default, with an empty argument string.
     */
    private val toDefault = SendParameters("default", "")

    @Test
    fun `an upload in three chunks is stored and said in chat by the player`() {
        TestServer("default").use { server ->
            val frames = toneFrames(15)
            // Each frame is encrypted on its own and then cut into three chunks of five. Only the
            // third chunk carries a request id, so only it gets the reply read here.
            val response = server.upload(frames.map(server.encryption::encrypt).chunked(5), toDefault)

            val id = UUID.fromString(response.messageId)
            val stored = VoiceMessagesAPIProvider.getInstance().messageStorage.getById(id).get()!!
            assertEquals(Duration.ofMillis(300), stored.duration)
            // The stored frames match the frames before encryption, so the server decrypted them.
            // zip stops at the shorter list, so the frame count rests on the duration check.
            assertTrue(frames.zip(stored.frames).all { (sent, kept) -> sent.contentEquals(kept) })
            // The first bar holds the decoder's delay; the tone is at half of full scale.
            assertTrue(stored.waveform.size > 1 && stored.waveform.drop(1).all { it in 0.45..0.55 })

            // single() fails unless the upload added exactly one chat line.
            val line = server.paper.onServerThread { server.paper.chat.single() }
            assertTrue(line.startsWith("<$PLAYER> "))
            assertEquals(id.toString(), VOICE_MESSAGE_PLACEHOLDER.find(line)!!.groupValues[1])
        }
    }

    @Test
    fun `an upload that can't be sent says why`() {
        // The 200 ms limit is ten 20 ms frames.
        TestServer("default", "whisper", settings = "max-duration=200ms\n").use { server ->
            fun upload(vararg chunks: List<ByteArray>, send: SendParameters = toDefault) =
                server.upload(chunks.toList(), send).failure

            val encrypt = server.encryption::encrypt
            val oversized = toneFrames(9).map(encrypt)
            // Nine frames are 180 ms, which is inside the limit, so the BAD_REQUEST comes from the
            // chunk being over 1024 bytes.
            assertTrue(oversized.sumOf { it.size } > 1024)
            assertEquals(SendFailure.BAD_REQUEST, upload(oversized))
            // Chunk index 1 of an id that was never opened. It goes through request, since upload
            // would number a lone chunk 0.
            val unknown = UploadRequest(UUID.randomUUID().toString(), 1, toneFrames(1).map(encrypt), toDefault)
            assertEquals(SendFailure.BAD_REQUEST, server.request<UploadRequest, SendResponse>("upload_chunk", unknown).failure)
            assertEquals(SendFailure.BAD_REQUEST, upload(toneFrames(2)))
            assertEquals(SendFailure.INTERNAL, upload(listOf(encrypt(byteArrayOf(0x0B, 0)))))
            // Six plus five frames are 220 ms and are refused. The next line's five plus five are
            // exactly 200 ms and pass, so the limit is inclusive.
            assertEquals(SendFailure.BAD_REQUEST, upload(toneFrames(6).map(encrypt), toneFrames(5).map(encrypt)))
            assertNull(upload(toneFrames(5).map(encrypt), toneFrames(5).map(encrypt)))

            // Alex is offline, so WhisperSender fails the context; the upload must end in the same
            // response that resolve gives.
            val offline = server.request<ResolveRequest, SendResponse>("resolve", ResolveRequest("whisper", "Alex"))
            assertEquals(offline, server.upload(listOf(toneFrames(1).map(encrypt)), SendParameters("whisper", "Alex")))
            // Only the ten-frame upload reached chat.
            assertEquals(1, server.paper.chat.size)
        }
    }

    @Test
    fun `uploads take their chunks in order and expire`() {
        val uploads = VoiceMessageUploads(1.seconds)
        val frame = listOf(byteArrayOf(1))
        assertSame(Progress.Invalid, uploads.add(PLAYER, "unknown", 1, frame, last = true))
        assertSame(Progress.Pending, uploads.add(PLAYER, "a", 0, frame, last = false))
        // A repeated index is Invalid, and after it even the right next index is Invalid.
        assertSame(Progress.Invalid, uploads.add(PLAYER, "a", 0, frame, last = false))
        assertSame(Progress.Invalid, uploads.add(PLAYER, "a", 1, frame, last = true))

        // Two players' uploads under one id stay apart, each completing with its own frames in order.
        uploads.add(PLAYER, "b", 0, listOf(byteArrayOf(1)), last = false)
        // Uploads are kept per player and id, so Alex's chunk 0 under b stays apart from the
        // player's.
        uploads.add("Alex", "b", 0, listOf(byteArrayOf(9)), last = false)
        // Sends index 1 as the last chunk and returns the first byte of each frame of the finished
        // upload.
        fun complete(player: String, vararg frames: Int) = uploads.add(player, "b", 1, frames.map { byteArrayOf(it.toByte()) }, last = true)
            .let { assertInstanceOf(Progress.Complete::class.java, it).frames.map { frame -> frame[0].toInt() } }
        assertEquals(listOf(1, 2, 3), complete(PLAYER, 2, 3))
        assertEquals(listOf(9, 8), complete("Alex", 8))

        uploads.add(PLAYER, "d", 0, frame, last = false)
        // 1200 ms is past the one-second lifetime, so upload d is gone.
        Thread.sleep(1200)
        assertSame(Progress.Invalid, uploads.add(PLAYER, "d", 1, frame, last = true))
    }

    @Test
    fun `a stored message is found until it expires`() {
        val storage = ExpiringMessageStorage(1.seconds)
        val message = VoiceMessage(UUID.randomUUID(), emptyList(), Duration.ZERO, emptyList())
        storage.save(message).get()
        assertSame(message, storage.getById(message.id).get())
        // An unknown id completes with null; the future does not fail.
        assertNull(storage.getById(UUID.randomUUID()).get())
        Thread.sleep(1200)
        assertNull(storage.getById(message.id).get())
    }

    @Test
    fun `the waveform has one level per bar, the loudest sample of its share`() {
        // Six samples go over four bars. The expected list fits sample s landing in bar s·4/6,
        // rounded down, so samples 3 and 4 share bar 2. That bar's loudest magnitude, 32 768, is
        // 1.0, while 16 384 alone would give 0.5.
        val frames = listOf(ShortArray(3), shortArrayOf(16_384, -32_768, 0))
        assertEquals(listOf(0.0, 0.0, 1.0, 0.0), generateWaveform(frames, 4))
    }
}
