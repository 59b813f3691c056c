/*
 * The example that plays the hosts, and no more: it starts the Paper stand-in with Plasmo Voice,
 * DiscordSRV and the voice messages plugin, and the Minecraft client stand-in with the mod through
 * the Fabric stand-in (run it with the stubs jar as java agent). It registers, as another plugin
 * would, the sender `dm` that takes one argument. Then it takes host events, one a line, from the
 * script file given as its argument, or from stdin, and prints what the hosts see: the server log
 * and chat, the client's chat, the lines each player is shown, the requests that reach Discord and
 * the files it writes.
 *
 * Events (blank lines and `#` comments are skipped):
 *   join <player> [sender ...]   a player joins, allowed to record with those senders
 *   connect                      the client joins as the player who joined last; its voice connects
 *   disconnect                   the client's voice connection closes
 *   chat open [text] | chat close
 *   mic <file.wav>               microphone frames read from a WAV file (48 kHz mono 16-bit PCM)
 *   click <x> <y> [button] | drag <x1> <y1> <x2> <y2> | scroll <x> <y> <amount>
 *   key <ENTER|TAB|ESCAPE|BACKSPACE|UP|DOWN> [shift] | type <text>
 *   wait <ms> | sent             sent: waits until the draft is sent (it is gone from the session),
 *                                or says that it was not
 *   screenshot <file.png> | widgets
 *   discord <author> <file.ogg>  a Discord user posts the file as a voice message
 *   discord-requests             what reached Discord; each Ogg it received goes into a file
 */
package stubs.example

import dev.nortavo.voicemessages.api.VoiceMessage
import dev.nortavo.voicemessages.api.VoiceMessagesAPIProvider
import dev.nortavo.voicemessages.api.chat.ChatContext
import dev.nortavo.voicemessages.api.chat.ChatMessageSender
import dev.nortavo.voicemessages.client.VoiceMessagesClient
import dev.nortavo.voicemessages.command.dsl.Argument
import dev.nortavo.voicemessages.command.dsl.ArgumentsContext
import dev.nortavo.voicemessages.integration.paper.chatPlaceholder
import github.scarsz.discordsrv.DiscordSRV
import net.kyori.adventure.text.Component
import org.bukkit.Bukkit
import org.lwjgl.glfw.GLFW
import stubs.discord.Discord
import stubs.minecraft.ClientChat
import stubs.minecraft.ClientDriver
import stubs.paper.PaperServer
import stubs.plasmo.StubPlasmoVoiceServer
import stubs.plasmo.StubVoiceClient
import su.plo.slib.api.server.entity.player.McServerPlayer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import javax.sound.sampled.AudioSystem

/** The keys a script can press, by their GLFW names. */
private val KEYS = mapOf(
    "ENTER" to GLFW.GLFW_KEY_ENTER, "TAB" to GLFW.GLFW_KEY_TAB, "ESCAPE" to GLFW.GLFW_KEY_ESCAPE,
    "BACKSPACE" to GLFW.GLFW_KEY_BACKSPACE, "UP" to GLFW.GLFW_KEY_UP, "DOWN" to GLFW.GLFW_KEY_DOWN,
)

/** Where the example writes its files: screenshots, and the Ogg files Discord received. */
private val OUT = File("example-out")

fun main(args: Array<String>) {
    val input = args.firstOrNull()?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader()
    Hosts().use { hosts ->
        input.useLines { lines ->
            lines.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                println("> $line")
                hosts.run(line.split(' '))
                hosts.printWhatChanged()
            }
        }
    }
}

/** The server and the client hosts with the plugin and the mod, and what was printed of them. */
private class Hosts : AutoCloseable {
    val discord = Discord()
    val discordChannel = discord.createChannel("general")
    val paper = PaperServer(File(OUT, "server"))
    private var printedClientChat = 0
    private var printedRequests = 0
    private val printedMessages = mutableMapOf<String, Int>()

    init {
        paper.addPlugin("PlasmoVoice", StubPlasmoVoiceServer())
        paper.addPlugin("DiscordSRV", DiscordSRV(discord, mapOf("global" to discordChannel), emptyMap()))
        paper.loadPlugin()
        paper.enableAll()
        VoiceMessagesAPIProvider.getInstance().messageSenderRegistry.register("dm", DirectMessageSender())
        ClientDriver.start()
    }

    fun run(event: List<String>) {
        val arguments = event.drop(1)
        fun number(index: Int) = arguments[index].toDouble()
        when (event[0]) {
            "join" -> paper.join(arguments[0], *arguments.drop(1).map { "pv.addon.voice_messages.sender.$it" }.toTypedArray())
            "connect" -> {
                StubVoiceClient.connect()
                ClientDriver.waitFor { VoiceMessagesClient.session != null }
            }
            "disconnect" -> StubVoiceClient.disconnect()
            "chat" -> if (arguments[0] == "open") ClientDriver.openChat(arguments.drop(1).joinToString(" ")) else ClientDriver.closeChat()
            "mic" -> readFrames(File(arguments[0])).forEach(StubVoiceClient::capture)
            "click" -> ClientDriver.click(number(0), number(1), arguments.getOrNull(2)?.toInt() ?: 0)
            "drag" -> {
                ClientDriver.press(number(0), number(1))
                ClientDriver.drag(number(2), number(3))
                ClientDriver.release(number(2), number(3))
            }
            "scroll" -> ClientDriver.scroll(number(0), number(1), number(2))
            "key" -> ClientDriver.key(KEYS.getValue(arguments[0]), if (arguments.getOrNull(1) == "shift") GLFW.GLFW_MOD_SHIFT else 0)
            "type" -> ClientDriver.type(arguments.joinToString(" "))
            "wait" -> Thread.sleep(arguments[0].toLong())
            "sent" -> if (!ClientDriver.waitFor(20_000) { VoiceMessagesClient.session?.recorder?.draft == null }) {
                println("the draft was not sent")
            }
            "screenshot" -> println("wrote ${ClientDriver.screenshot(File(OUT, arguments[0]).apply { parentFile.mkdirs() })}")
            "widgets" -> println(ClientDriver.widgets())
            "discord" -> discord.postVoiceMessage(discordChannel, arguments[0], Path.of(arguments[1]))
            "discord-requests" -> discord.writeReceivedOggs(File(OUT, "discord").toPath()).forEach { println("wrote $it") }
            else -> println("unknown event: ${event[0]}")
        }
    }

    /** Prints the client chat lines, the lines shown to players and the Discord requests that are new. */
    fun printWhatChanged() {
        Thread.sleep(200)
        ClientChat.lines.drop(printedClientChat).forEach { println("[client chat] ${it.getString()}") }
        printedClientChat = ClientChat.lines.size
        for (player in paper.onlinePlayers.filterIsInstance<PaperServer.StubPlayer>()) {
            player.messages.drop(printedMessages[player.name] ?: 0).forEach { println("[shown to ${player.name}] $it") }
            printedMessages[player.name] = player.messages.size
        }
        discord.requests.drop(printedRequests).forEach { println("[discord] $it") }
        printedRequests = discord.requests.size
    }

    override fun close() {
        if (StubVoiceClient.serverInfo.isPresent) StubVoiceClient.disconnect()
        paper.stop()
    }
}

/** 20 ms frames of 960 samples from a 48 kHz mono 16-bit PCM WAV file; the last frame is padded with silence. */
private fun readFrames(file: File): List<ShortArray> {
    val bytes = AudioSystem.getAudioInputStream(file).use { it.readAllBytes() }
    val samples = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    return List((samples.remaining() + 959) / 960) { frame ->
        ShortArray(960) { index -> (frame * 960 + index).let { if (it < samples.limit()) samples[it] else 0 } }
    }
}

/** A sender another plugin would register: sends the voice message to one online player, never to oneself. */
private class DirectMessageSender : ChatMessageSender<DirectMessageSender.Context> {
    class Context(override val player: McServerPlayer, val target: String) : ChatContext

    override fun displayName(player: McServerPlayer) = Component.text("Direct message")

    override fun createArguments(): List<Argument<*>> = listOf(object : Argument<String> {
        override val name = "player"

        override fun parse(player: McServerPlayer, input: String) = input

        override fun suggest(player: McServerPlayer, input: String) =
            Bukkit.getOnlinePlayers().map { it.name }.filter { it.startsWith(input, ignoreCase = true) }
    })

    override fun createContext(arguments: ArgumentsContext): CompletableFuture<Context> {
        val target = arguments.get<String>("player")
        if (Bukkit.getPlayerExact(target) == null) return CompletableFuture.failedFuture(IllegalStateException("$target is offline"))
        return CompletableFuture.completedFuture(Context(arguments.player, target))
    }

    override fun canSendMessage(context: Context) = !context.target.equals(context.player.name, ignoreCase = true)

    override fun sendVoiceMessage(context: Context, message: VoiceMessage) {
        Bukkit.getPlayerExact(context.target)?.sendMessage("[${context.player.name} -> you] ${message.chatPlaceholder()}")
    }
}
