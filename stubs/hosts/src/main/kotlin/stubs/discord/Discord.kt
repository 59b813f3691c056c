/*
 * Stand-in for Discord itself (its REST API, gateway and file host), in one process. It keeps
 * channels with the permissions its one bot has in them, records every request it gets (route,
 * `payload_json` and files, read from the multipart body by okhttp), checks what it checks
 * (unknown channel or message, webhook permission and token, the shape of a voice message),
 * serves attachments, and reports messages its users post to the gateway's listeners.
 */
package stubs.discord

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okio.Buffer
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/** Message flag bit of a Discord voice message. */
const val VOICE_MESSAGE_FLAG = 1L shl 13

/** An error status Discord answers a request with. */
class DiscordException(status: Int, message: String) : RuntimeException("$status $message")

class Discord {
    /** A file in a request: its form field [name], its [filename] and its bytes. */
    class File(val name: String, val filename: String?, val bytes: ByteArray)

    /** A request Discord got: `METHOD path`, the JSON payload, the files, and Discord's [answer] once it gave one. */
    class Request(val route: String, val payloadJson: String?, val files: List<File>) {
        @Volatile
        var answer: JsonObject? = null

        override fun toString(): String =
            "$route $payloadJson" + files.joinToString("") { " [${it.name}: ${it.filename}, ${it.bytes.size} bytes]" } +
                (answer?.let { " -> $it" } ?: "")
    }

    private class Channel(val name: String, val permissions: Set<String>)

    private val channels = ConcurrentHashMap<String, Channel>()
    private val messages = ConcurrentHashMap<String, String>()
    private val webhooks = ConcurrentHashMap<String, Pair<String, String>>()
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val gateway = CopyOnWriteArrayList<(JsonObject) -> Unit>()

    /** Every request Discord got, in order. */
    val requests: MutableList<Request> = CopyOnWriteArrayList()

    /** Creates a text channel [name] where the bot has [permissions] (JDA permission names); returns its id. */
    fun createChannel(name: String, vararg permissions: String): String =
        nextId().also { channels[it] = Channel(name, permissions.toSet()) }

    /** The name of the channel [id], or null. */
    fun channelName(id: String): String? = channels[id]?.name

    /** The bot's permissions in the channel [id]. */
    fun permissions(id: String): Set<String> = channels[id]?.permissions.orEmpty()

    /** Adds a gateway listener: it gets each message a user posts, as Discord's message JSON. */
    fun connect(listener: (JsonObject) -> Unit) {
        gateway += listener
    }

    /** Removes a gateway listener. */
    fun disconnect(listener: (JsonObject) -> Unit) {
        gateway -= listener
    }

    /** The file at [url]; throws 404 when Discord keeps none there. */
    fun download(url: String): ByteArray = files[url] ?: throw DiscordException(404, "Not Found")

    /**
     * A user called [author] posts [content] with [flags] and [attachments] (file name to bytes) in
     * the channel [channelId]; the gateway reports it. Returns the message id.
     */
    fun post(
        channelId: String,
        author: String,
        content: String,
        flags: Long = 0,
        attachments: Map<String, ByteArray> = emptyMap(),
    ): String {
        channel(channelId)
        val id = nextId()
        messages[id] = channelId
        val list = JsonArray()
        attachments.forEach { (filename, bytes) ->
            val attachmentId = nextId()
            val url = "https://cdn.discordapp.com/attachments/$channelId/$attachmentId/$filename"
            files[url] = bytes
            list.add(JsonObject().apply { addProperty("id", attachmentId); addProperty("filename", filename); addProperty("url", url) })
        }
        val message = JsonObject().apply {
            addProperty("id", id)
            addProperty("channel_id", channelId)
            add("author", JsonObject().apply { addProperty("id", author.hashCode().toUInt().toString()); addProperty("username", author) })
            addProperty("content", content)
            addProperty("flags", flags)
            add("attachments", list)
        }
        gateway.forEach { it(message) }
        return id
    }

    /** A user called [author] posts the audio [file] as a voice message (flag and one attachment) in [channelId]. */
    fun postVoiceMessage(channelId: String, author: String, file: Path): String =
        post(channelId, author, "", VOICE_MESSAGE_FLAG, mapOf(file.fileName.toString() to Files.readAllBytes(file)))

    /** Writes each Ogg file Discord received into [dir] as `<request number>-<file name>`; returns the paths. */
    fun writeReceivedOggs(dir: Path): List<Path> {
        Files.createDirectories(dir)
        return requests.withIndex().flatMap { (index, request) ->
            request.files.filter { it.filename.orEmpty().endsWith(".ogg") }
                .map { Files.write(dir.resolve("${index + 1}-${it.filename}"), it.bytes) }
        }
    }

    /**
     * Handles a REST request: [method] on [path] with a [body] of [contentType] (JSON or
     * multipart form with `payload_json` and files). Records it and returns the JSON answer, or
     * throws [DiscordException] with Discord's error status.
     */
    fun execute(method: String, path: String, contentType: String?, body: ByteArray): JsonObject {
        val request = read("$method $path", contentType, body)
        requests += request
        val payload = request.payloadJson?.let { JsonParser.parseString(it).asJsonObject } ?: JsonObject()
        val parts = path.split('/')
        val answer = when {
            method == "POST" && parts.size == 3 && parts[0] == "channels" && parts[2] == "messages" ->
                createMessage(parts[1].also { channel(it) }, payload, request.files)

            method == "POST" && parts.size == 3 && parts[0] == "channels" && parts[2] == "webhooks" -> {
                if ("MANAGE_WEBHOOKS" !in channel(parts[1]).permissions) throw DiscordException(403, "Missing Permissions")
                val id = nextId()
                val token = UUID.randomUUID().toString()
                webhooks[id] = parts[1] to token
                JsonObject().apply { addProperty("id", id); addProperty("token", token) }
            }

            method == "POST" && parts.size == 3 && parts[0] == "webhooks" -> {
                val (channelId, token) = webhooks[parts[1]] ?: throw DiscordException(404, "Unknown Webhook")
                if (token != parts[2]) throw DiscordException(401, "Invalid Webhook Token")
                createMessage(channelId, payload, request.files)
            }

            else -> throw DiscordException(404, "Not Found")
        }
        request.answer = answer
        return answer
    }

    private fun createMessage(channelId: String, payload: JsonObject, files: List<File>): JsonObject {
        payload.getAsJsonObject("message_reference")?.let { reference ->
            val failIfNotExists = reference["fail_if_not_exists"]?.asBoolean ?: true
            if (failIfNotExists && messages[reference["message_id"].asString] != channelId) {
                throw DiscordException(400, "Unknown message reference")
            }
        }
        val flags = payload["flags"]?.asLong ?: 0
        if (flags and VOICE_MESSAGE_FLAG != 0L) {
            val attachment = payload.getAsJsonArray("attachments")?.singleOrNull()?.asJsonObject
            val valid = files.size == 1 && payload["content"]?.asString.isNullOrEmpty() &&
                attachment != null && attachment.has("duration_secs") && attachment.has("waveform")
            if (!valid) throw DiscordException(400, "Invalid voice message")
        }
        val id = nextId()
        messages[id] = channelId
        return JsonObject().apply { addProperty("id", id); addProperty("channel_id", channelId) }
    }

    private fun channel(id: String): Channel = channels[id] ?: throw DiscordException(404, "Unknown Channel")

    private fun read(route: String, contentType: String?, body: ByteArray): Request {
        val type = contentType?.toMediaType()
        if (type == null || type.type != "multipart") {
            return Request(route, body.takeIf { it.isNotEmpty() }?.decodeToString(), emptyList())
        }
        var payloadJson: String? = null
        val files = mutableListOf<File>()
        MultipartReader(Buffer().write(body), requireNotNull(type.parameter("boundary"))).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1).orEmpty()
                val filename = Regex("""\bfilename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                val bytes = part.body.readByteArray()
                if (name == "payload_json") payloadJson = bytes.decodeToString() else files += File(name, filename, bytes)
            }
        }
        return Request(route, payloadJson, files)
    }

    private companion object {
        /** Ids are unique across Discord stand-ins, as Discord's snowflakes are. */
        val ids = AtomicLong(1_100_000_000_000_000_000)

        fun nextId(): String = ids.incrementAndGet().toString()
    }
}
