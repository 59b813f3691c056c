/*
 * Test fixture: the Paper stand-in with the Plasmo Voice stand-in and this plugin enabled, one
 * player joined, and that player's end of the channel as the client uses it. Also a sender that
 * another plugin would register (`whisper`, one argument), and Opus frames of a tone.
 */
package dev.nortavo.voicemessages

import dev.nortavo.voicemessages.api.VoiceMessage
import dev.nortavo.voicemessages.api.VoiceMessagesAPIProvider
import dev.nortavo.voicemessages.api.chat.ChatContext
import dev.nortavo.voicemessages.api.chat.ChatMessageSender
import dev.nortavo.voicemessages.channel.codec.ChannelMessage
import dev.nortavo.voicemessages.channel.codec.ChannelMessageRequest
import dev.nortavo.voicemessages.channel.codec.SendParameters
import dev.nortavo.voicemessages.channel.codec.SendResponse
import dev.nortavo.voicemessages.channel.codec.UploadRequest
import dev.nortavo.voicemessages.channel.codec.channelMsgPack
import dev.nortavo.voicemessages.command.dsl.Argument
import dev.nortavo.voicemessages.command.dsl.ArgumentsContext
import dev.nortavo.voicemessages.util.extension.SENDER_PERMISSION_PREFIX
import github.scarsz.discordsrv.DiscordSRV
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import net.kyori.adventure.text.Component
import org.bukkit.Bukkit
import org.junit.jupiter.api.Assertions.assertEquals
import stubs.bridge.PluginMessageLink
import stubs.paper.PaperServer
import stubs.plasmo.AesEncryption
import stubs.plasmo.OpusAudioEncoder
import stubs.plasmo.StubPlasmoVoiceServer
import su.plo.slib.api.server.entity.player.McServerPlayer
import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin

const val PLAYER = "Steve"

/** [senders] are the names the player may record with; [settings] the plugin's settings file, if any; [discordSrv] is loaded first. */
class TestServer(vararg senders: String, settings: String? = null, discordSrv: DiscordSRV? = null) : AutoCloseable {
    val folder = Files.createTempDirectory("voicemessages").toFile()
    val paper = PaperServer(folder)
    val replies = LinkedBlockingQueue<ChannelMessage>()
    val plugin = paper.run {
        addPlugin("PlasmoVoice", StubPlasmoVoiceServer())
        discordSrv?.let { addPlugin("DiscordSRV", it) }
        loadPlugin()
    }

    init {
        settings?.let { File(folder, "plugins/${plugin.name}").apply { mkdirs() }.resolve(AddonConfig.FILE_NAME).writeText(it) }
        paper.enableAll()
        VoiceMessagesAPIProvider.getInstance().messageSenderRegistry.register("whisper", WhisperSender())
        PluginMessageLink.toClient = { channel, data ->
            if (channel == VoiceMessagesAddon.CHANNEL_KEY) replies += channelMsgPack.decodeFromByteArray<ChannelMessage>(data)
        }
        paper.join(PLAYER, *senders.map { SENDER_PERMISSION_PREFIX + it }.toTypedArray())
    }

    /** The voice encryption the server handed the client. */
    val encryption get() = AesEncryption(PluginMessageLink.voiceConnection!!.encryptionKey)

    fun send(route: String, payload: ByteArray, requestId: String?) {
        val message = ChannelMessageRequest(route, requestId, payload)
        PluginMessageLink.toServer!!(PLAYER, VoiceMessagesAddon.CHANNEL_KEY, channelMsgPack.encodeToByteArray(message))
    }

    /** Sends [request] on [route] with a request id and returns the reply to it. */
    inline fun <reified Request, reified Response> request(route: String, request: Request): Response {
        val requestId = UUID.randomUUID().toString()
        send(route, channelMsgPack.encodeToByteArray(request), requestId)
        val reply = checkNotNull(replies.poll(5, TimeUnit.SECONDS)) { "No reply on $route" }
        assertEquals(requestId, reply.requestId)
        return channelMsgPack.decodeFromByteArray(reply.payload)
    }

    /** Uploads [chunks] as the client does: all but the last without a request id, the last with [send]. */
    fun upload(chunks: List<List<ByteArray>>, send: SendParameters): SendResponse {
        val uploadId = UUID.randomUUID().toString()
        chunks.dropLast(1).forEachIndexed { index, frames ->
            send("upload_chunk", channelMsgPack.encodeToByteArray(UploadRequest(uploadId, index, frames)), null)
        }
        return request("upload_chunk", UploadRequest(uploadId, chunks.lastIndex, chunks.last(), send))
    }

    /** True when no reply comes within a short while. */
    fun noReply(): Boolean = replies.poll(300, TimeUnit.MILLISECONDS) == null

    override fun close() {
        paper.stop()
        PluginMessageLink.toClient = null
        folder.deleteRecursively()
    }
}

/** Opus frames of a 440 Hz tone at half of full scale, 20 ms each. */
fun toneFrames(count: Int): List<ByteArray> {
    val encoder = OpusAudioEncoder()
    return List(count) { frame ->
        encoder.encode(ShortArray(960) { (sin(2 * PI * 440 * (frame * 960 + it) / 48_000) * 16_384).toInt().toShort() })
    }
}

/** Sends to one online player; refuses the recording player himself and players who are offline. */
class WhisperSender : ChatMessageSender<WhisperSender.Context> {
    class Context(override val player: McServerPlayer, val target: String) : ChatContext

    override fun displayName(player: McServerPlayer) = Component.text("Whisper")

    override fun createArguments(): List<Argument<*>> = listOf(object : Argument<String> {
        override val name = "target"

        override fun displayName(player: McServerPlayer) = Component.text("Player")

        override fun parse(player: McServerPlayer, input: String) = input

        override fun suggest(player: McServerPlayer, input: String) = listOf("Alex", PLAYER).filter { it.startsWith(input) }
    })

    override fun createContext(arguments: ArgumentsContext): CompletableFuture<Context> {
        val target = arguments.get<String>("target")
        if (Bukkit.getPlayerExact(target) == null) return CompletableFuture.failedFuture(IllegalStateException("$target is offline"))
        return CompletableFuture.completedFuture(Context(arguments.player, target))
    }

    override fun canSendMessage(context: Context) = context.target != context.player.name

    override fun sendVoiceMessage(context: Context, message: VoiceMessage) = Unit
}
