/*
 * The DiscordSRV bridge with the plugin enabled beside the DiscordSRV and Discord stand-ins: Discord
 * voice messages into game chat, game voice messages to Discord by reply or webhook, the API's Ogg
 * Opus file against the formats, and the bridge's load and unload with and without DiscordSRV.
 */
package dev.nortavo.voicemessages

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dev.nortavo.voicemessages.api.VoiceMessage
import dev.nortavo.voicemessages.api.VoiceMessagesAPIProvider
import dev.nortavo.voicemessages.integration.discordsrv.readOpusFrames
import dev.nortavo.voicemessages.integration.paper.VOICE_MESSAGE_PLACEHOLDER
import dev.nortavo.voicemessages.integration.paper.chatPlaceholder
import github.scarsz.discordsrv.DiscordSRV
import github.scarsz.discordsrv.api.Subscribe
import github.scarsz.discordsrv.api.events.GameChatMessagePostProcessEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.discord.Discord
import stubs.discord.VOICE_MESSAGE_FLAG
import java.time.Duration
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.UUID
import kotlin.random.Random

class DiscordSrvTest {
    /**
     * By default JUnit makes a new test instance for each test method, so each test has its own
     * Discord, with its own channels and requests.
     */
    private val discord = Discord()
    /**
     * This is a getter, not a stored value. Each TestServer enables its own plugin, and the
     * provider throws once the plugin is disabled, so the instance is looked up at each use.
     */
    private val api get() = VoiceMessagesAPIProvider.getInstance()
    /**
     * Checked with `in` against the log list, so it must equal a whole log line.
     */
    private val loaded = "[INFO] [pv-addon-voice-messages] DiscordSRV integration loaded"

    /** The plugin beside DiscordSRV, which links "global" to a new channel where the bot has [permissions]. */
    private fun start(webhooks: Boolean = false, vararg permissions: String): Pair<TestServer, String> {
        val channel = discord.createChannel("general", *permissions)
        // The webhooks flag sets DiscordSRV's webhook delivery option, which chooses between the
        // reply path and the webhook path tested below.
        val options = mapOf("Experiment_WebhookChatMessageDelivery" to webhooks)
        return TestServer("default", discordSrv = DiscordSRV(discord, mapOf("global" to channel), options)) to channel
    }

    /**
     * Polls every 20 ms and fails with an IllegalStateException after 5 seconds. The results of
     * the chat and Discord tests arrive asynchronously, so they are awaited rather than read at
     * once.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * The duration counts 20 ms per frame and the waveform is empty; the tests below read only the
     * frames back out.
     */
    private fun ogg(frames: List<ByteArray>) =
        api.wrapVoiceMessageInOgg(VoiceMessage(UUID.randomUUID(), frames, Duration.ofMillis(20L * frames.size), emptyList()))

    /**
     * Blocking on the save makes sure the message is stored before its placeholder is chatted.
     */
    private fun saved(): VoiceMessage = api.createVoiceMessage(toneFrames(25)).also { api.messageStorage.save(it).get() }

    /**
     * PLAYER chats on the server thread, where the chat event is fired.
     */
    private fun chat(server: TestServer, text: String) = server.paper.onServerThread { server.paper.getPlayerExact(PLAYER)!!.chat(text) }

    private fun json(text: String?): JsonObject = JsonParser.parseString(text).asJsonObject

    /**
     * ByteArray equality compares identity, so the frames are compared as lists of bytes.
     */
    private fun assertFrames(expected: List<ByteArray>, ogg: ByteArray) =
        assertEquals(expected.map { it.toList() }, ogg.inputStream().readOpusFrames().map { it.toList() })

    @Test
    fun `a Discord voice message is stored and broadcast with its placeholder`() {
        val (server, channel) = start()
        server.use {
            val frames = toneFrames(25)
            discord.post(channel, "alice", "", VOICE_MESSAGE_FLAG, mapOf("voice-message.ogg" to ogg(frames)))
            await { server.paper.chat.isNotEmpty() }

            // The placeholder regex pulls the new message's id out of the single chat line, and
            // that id then finds the stored message.
            val id = VOICE_MESSAGE_PLACEHOLDER.find(server.paper.chat.single())!!.groupValues[1]
            assertEquals("[Discord] alice: [voice-message:$id]", server.paper.chat.single())
            val stored = api.messageStorage.getById(UUID.fromString(id)).get()!!
            assertEquals(frames.map { it.toList() }, stored.frames.map { it.toList() })
            // 500 ms is sampleCount * 1000 / 48_000, so the 25 decoded frames hold about 24,000
            // samples, around 960 per frame.
            assertEquals(Duration.ofMillis(500), stored.duration)
        }
    }

    @Test
    fun `Discord messages that are not one voice message, or do not decode, are broadcast as they are`() {
        val (server, channel) = start()
        server.use {
            val ogg = ogg(toneFrames(5))
            // Three posts that are not converted: a voice file without the voice flag, a flagged
            // post with two files, and a flagged file that is not Ogg.
            discord.post(channel, "alice", "hi", 0, mapOf("a.ogg" to ogg))
            discord.post(channel, "alice", "", VOICE_MESSAGE_FLAG, mapOf("a.ogg" to ogg, "b.ogg" to ogg))
            discord.post(channel, "alice", "", VOICE_MESSAGE_FLAG, mapOf("a.ogg" to "not ogg".toByteArray()))
            await { server.paper.chat.size == 3 }

            val urls = server.paper.chat.map { line -> Regex("https://cdn\\.discordapp\\.com/\\S+").findAll(line).count() }
            // Each line carries one CDN link per attachment: 1, then 2, then 1.
            assertEquals(listOf(1, 2, 1), urls)
            assertTrue(server.paper.chat.none(VOICE_MESSAGE_PLACEHOLDER::containsMatchIn))
            // Only the undecodable file is logged as a failed conversion.
            assertTrue(server.paper.log.any { "Failed to convert Discord voice message" in it })
        }
    }

    @Test
    fun `a game voice message goes to Discord as a text line and a voice message replying to it`() {
        val (server, channel) = start()
        server.use {
            val message = saved()
            chat(server, "hi ${message.chatPlaceholder()}")
            // Two requests, with the second one answered, mean the voice reply has been posted.
            await { discord.requests.size == 2 && discord.requests[1].answer != null }

            val (text, voice) = discord.requests
            // The text line and the voice message are both POSTs to the same channel's messages
            // route.
            assertEquals(listOf("POST channels/$channel/messages"), listOf(text.route, voice.route).distinct())
            // In the text line the placeholder becomes a label; the audio goes in the second
            // request.
            assertEquals("hi [Voice message]", json(text.payloadJson)["content"].asString)
            val payload = json(voice.payloadJson)
            assertEquals(VOICE_MESSAGE_FLAG, payload["flags"].asLong)
            // The voice message replies to the text line, using the id Discord returned for that
            // line.
            assertEquals(text.answer!!["id"], payload["message_reference"].asJsonObject["message_id"])
            val attachment = payload["attachments"].asJsonArray.single().asJsonObject
            // 0.5 seconds matches the 500 ms of the 25 saved frames.
            assertEquals(0.5, attachment["duration_secs"].asDouble)
            // The waveform travels as Base64, with one byte per bar, read unsigned below.
            val waveform = Base64.getDecoder().decode(attachment["waveform"].asString)
            assertEquals(message.waveform.size, waveform.size)
            // Half of full scale, after the first bar that holds the decoder's delay.
            assertTrue(waveform.drop(1).all { (it.toInt() and 0xFF) in 110..145 })
            val file = voice.files.single()
            // The multipart field is files[0], and the file is named voice-message.ogg.
            assertEquals("files[0]" to "voice-message.ogg", file.name to file.filename)
            assertFrames(message.frames, file.bytes)

            // An expired (or unknown) message is logged; the text line still goes.
            val unknown = UUID.randomUUID()
            chat(server, "[voice-message:$unknown]")
            await { server.paper.log.any { "Failed to send voice message $unknown to Discord" in it } }
            // A third request and no fourth: for the unknown id only the text line reaches
            // Discord.
            assertEquals(3, discord.requests.size)
        }
    }

    @Test
    fun `with webhook delivery a game voice message goes through a webhook only with Manage Webhooks`() {
        val (server, channel) = start(webhooks = true, "MANAGE_WEBHOOKS")
        server.use {
            val message = saved()
            chat(server, "hi ${message.chatPlaceholder()}")
            await { discord.requests.size == 2 && discord.requests[1].answer != null }

            // With webhook delivery, the first request creates a webhook in the channel and the
            // second executes it, by the id in the first answer.
            val (create, execute) = discord.requests
            assertEquals("POST channels/$channel/webhooks", create.route)
            assertTrue(execute.route.startsWith("POST webhooks/${create.answer!!["id"].asString}/"))
            val payload = json(execute.payloadJson)
            // Through the webhook the placeholder is dropped with no label, and the player's name
            // becomes the webhook's username.
            assertEquals("hi" to PLAYER, payload["content"].asString to payload["username"].asString)
            assertEquals("voice-message.ogg", execute.files.single().filename)
            assertFrames(message.frames, execute.files.single().bytes)
        }

        // Webhook delivery is on, but the bot lacks Manage Webhooks.
        val (unpermitted, _) = start(webhooks = true)
        unpermitted.use {
            // Records whether DiscordSRV's post-process chat event was cancelled. One uncancelled
            // event means DiscordSRV still handles the chat line itself.
            val cancelled = mutableListOf<Boolean>()
            val listener = object {
                @Subscribe
                fun on(event: GameChatMessagePostProcessEvent) {
                    cancelled += event.isCancelled
                }
            }
            DiscordSRV.api.subscribe(listener)
            chat(unpermitted, "hi ${saved().chatPlaceholder()}")
            DiscordSRV.api.unsubscribe(listener)
            // There is no await: the event must have fired by the time chat returns, and the
            // listener is unsubscribed before the check.
            assertEquals(listOf(false), cancelled)
        }
    }

    @Test
    fun `the bridge loads with DiscordSRV and unloads with the plugin`() {
        val (server, channel) = start()
        server.use {
            assertTrue(loaded in server.paper.log)
            val ogg = ogg(toneFrames(5))
            // After disabling, a flagged Ogg post reaches chat as a plain CDN link, checked with
            // no await, so the bridge no longer converts Discord posts.
            server.paper.disable(server.plugin)
            discord.post(channel, "alice", "", VOICE_MESSAGE_FLAG, mapOf("a.ogg" to ogg))
            assertTrue(server.paper.chat.single().contains("https://cdn.discordapp.com/"))
        }
    }

    @Test
    fun `without DiscordSRV the bridge stays unloaded`() {
        // Without DiscordSRV the load line never appears.
        TestServer("default").use { server -> assertFalse(loaded in server.paper.log) }
    }

    @Test
    fun `the API's Ogg holds the frames as Ogg Opus, by the Ogg and Opus formats`() {
        TestServer("default").use {
            // CELT 20 ms packets of sizes around the 255-byte lacing steps, over several pages.
            val random = Random(1)
            // The TOC byte 0xFC gives config 31 and frame-count code 0, one frame of 960 samples.
            // Sizes of 1, 254, 255, 301 and 601 bytes take 1, 1, 2, 2 and 3 lacing values; a
            // 255-byte packet needs a 0 after its 255.
            val frames = List(120) { byteArrayOf(0xFC.toByte()) + random.nextBytes(listOf(0, 253, 254, 300, 600)[it % 5]) }
            val pages = oggPages(ogg(frames))
            // Every page's CRC checks, the sequence numbers run 0, 1, 2 without gaps, and one
            // serial covers the whole stream.
            assertTrue(pages.all { it.crcMatches })
            assertEquals(pages.indices.toList(), pages.map { it.sequence })
            assertEquals(1, pages.map { it.serial }.distinct().size)

            // Each header page must carry exactly one packet, or single() throws.
            val (head, tags) = pages.take(2).map { page -> ByteBuffer.wrap(page.packets.single()).order(ByteOrder.LITTLE_ENDIAN) }
            // Flag 2 marks the beginning of the stream on the OpusHead page only, and both header
            // pages have granule 0.
            assertEquals(listOf(2 to 0L, 0 to 0L), pages.take(2).map { it.flags to it.granule })
            assertEquals("OpusHead", String(head.array(), 0, 8))
            // Version 1, one channel, the encoder's 312 samples of pre-skip, 48 kHz, no gain, family 0.
            assertEquals(listOf(1, 1, 312, 48_000, 0, 0), listOf(head[8].toInt(), head[9].toInt(), head.getShort(10).toInt(), head.getInt(12), head.getShort(16).toInt(), head[18].toInt()))
            // The header is 19 bytes with no channel mapping table, which family 0 leaves out.
            assertEquals(19, head.limit())
            val vendorLength = tags.getInt(8)
            assertEquals("OpusTags", String(tags.array(), 0, 8))
            // The user comment count right after the vendor string is 0, and the packet ends
            // there: 8 bytes of magic, 4 of length, the vendor, then 4 for the count.
            assertEquals(0 to 8 + 4 + vendorLength + 4, tags.getInt(12 + vendorLength) to tags.limit())

            val audio = pages.drop(2)
            // Taken page by page, the audio packets are the frames in order, none split, lost or
            // added.
            assertEquals(frames.map { it.toList() }, audio.flatMap { page -> page.packets.map { it.toList() } })
            // Each audio page's granule is the running total of 960 samples per packet up to its
            // end: pages of 50 then 20 packets give 48,000 then 67,200.
            assertEquals(audio.runningFold(0L) { samples, page -> samples + 960L * page.packets.size }.drop(1), audio.map { it.granule })
            // Only the last audio page carries flag 4, the end of the stream.
            assertEquals(List(audio.size - 1) { 0 } + 4, audio.map { it.flags })
        }
    }

    /** One Ogg page (RFC 3533): its header fields, its whole packets, whether its CRC is right. */
    private class OggPage(val flags: Int, val granule: Long, val serial: Int, val sequence: Int, val packets: List<ByteArray>, val crcMatches: Boolean)

    private fun oggPages(ogg: ByteArray): List<OggPage> = buildList {
        /**
         * Little-endian, as Ogg stores the header's multi-byte fields.
         */
        val buffer = ByteBuffer.wrap(ogg).order(ByteOrder.LITTLE_ENDIAN)
        var start = 0
        /**
         * Pages are read back to back; each one starts where the previous page's body ended.
         */
        while (start < ogg.size) {
            // Every page begins with OggS and stream structure version 0.
            assertEquals("OggS" to 0.toByte(), String(ogg, start, 4) to ogg[start + 4])
            // Byte 26 counts the lacing values, which start at byte 27.
            val lacing = (0 until ogg[start + 26].toUByte().toInt()).map { ogg[start + 27 + it].toUByte().toInt() }
            // A packet ends at each lacing value under 255; none goes on to the next page.
            assertTrue(lacing.last() < 255)
            val packets = mutableListOf<ByteArray>()
            // The body starts right after the lacing table.
            var offset = start + 27 + lacing.size
            var packet = 0
            for (value in lacing) {
                packet += value
                // Lacing values add up until one under 255 closes the packet. Its bytes are copied
                // from offset, and offset then moves past them.
                if (value < 255) packets += ogg.copyOfRange(offset, offset + packet).also { offset += packet; packet = 0 }
            }
            // CRC-32, polynomial 0x04C11DB7, unreflected, no xor in or out, of the page with CRC 0.
            val crc = ogg.copyOfRange(start, offset).also { it.fill(0, 22, 26) }.fold(0) { crc, byte ->
                (0 until 8).fold(crc xor (byte.toUByte().toInt() shl 24)) { c, _ -> if (c < 0) (c shl 1) xor 0x04C11DB7 else c shl 1 }
            }
            // Header fields by offset: flags at 5, granule at 6, serial at 14, sequence at 18 and
            // CRC at 22.
            add(OggPage(ogg[start + 5].toInt(), buffer.getLong(start + 6), buffer.getInt(start + 14), buffer.getInt(start + 18), packets, crc == buffer.getInt(start + 22)))
            start = offset
        }
    }
}
