/*
 * Stand-in for JDA's client (relocated by DiscordSRV): the bot's connection to the Discord
 * stand-in. It sends REST requests as HTTP bodies written by okhttp, and turns the messages the
 * gateway reports (Discord's JSON) into entities for its listeners.
 */
package github.scarsz.discordsrv.dependencies.jda.api

import com.google.gson.JsonObject
import github.scarsz.discordsrv.dependencies.jda.api.entities.Message
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel
import github.scarsz.discordsrv.dependencies.jda.api.entities.User
import github.scarsz.discordsrv.dependencies.jda.internal.requests.Route
import github.scarsz.discordsrv.dependencies.okhttp3.RequestBody
import okio.Buffer
import stubs.discord.Discord
import java.io.InputStream
import java.util.concurrent.CopyOnWriteArrayList

class JDA(private val discord: Discord) {
    private val listeners = CopyOnWriteArrayList<(Message) -> Unit>()
    private val gateway: (JsonObject) -> Unit = { json -> toMessage(json)?.let { m -> listeners.forEach { it(m) } } }

    /** The bot's own user. */
    val selfUser = User("DiscordSRV")

    init {
        discord.connect(gateway)
    }

    /** The channel with [id], or null when Discord has none. */
    fun getTextChannelById(id: String): TextChannel? =
        discord.channelName(id)?.let { TextChannel(this, id, it) }

    /** Calls [listener] with each message posted in a channel (JDA's guild message event). */
    fun addMessageListener(listener: (Message) -> Unit) {
        listeners += listener
    }

    /** Closes the gateway connection. */
    fun shutdown() = discord.disconnect(gateway)

    /** Sends [body] on [route] and returns Discord's JSON answer; throws on an error status. */
    fun execute(route: Route.CompiledRoute, body: RequestBody?): JsonObject {
        val buffer = Buffer().also { body?.okhttp?.writeTo(it) }
        val contentType = body?.okhttp?.contentType()?.toString()
        return discord.execute(route.method, route.compiledRoute, contentType, buffer.readByteArray())
    }

    /** Downloads [url] from Discord's file host. */
    fun download(url: String): InputStream = discord.download(url).inputStream()

    /** Whether the bot has [permission] in the channel [channelId]. */
    fun hasPermission(channelId: String, permission: Permission): Boolean =
        permission.name in discord.permissions(channelId)

    private fun toMessage(json: JsonObject): Message? {
        val channel = getTextChannelById(json["channel_id"].asString) ?: return null
        val author = json.getAsJsonObject("author").let { User(it["username"].asString) }
        val attachments = json.getAsJsonArray("attachments").map { it.asJsonObject }
            .map { Message.Attachment(this, it["url"].asString) }
        return Message(json["id"].asString, channel, author, json["content"].asString, json["flags"].asLong, attachments)
    }
}
