/*
 * Stand-in for JDA's entities (relocated by DiscordSRV): a text channel, a user and a message with
 * its flags and attachments, as the bot sees them.
 */
package github.scarsz.discordsrv.dependencies.jda.api.entities

import github.scarsz.discordsrv.dependencies.jda.api.JDA
import java.io.InputStream
import java.util.concurrent.CompletableFuture

/** A guild text channel, reached through [jda]. */
class TextChannel(val jda: JDA, val id: String, val name: String)

/** A Discord user. */
class User(val name: String)

/** A message; [flagsRaw] holds Discord's message flag bits. */
class Message(
    val id: String,
    val channel: TextChannel,
    val author: User,
    val contentRaw: String,
    val flagsRaw: Long,
    val attachments: List<Attachment>,
) {
    /** A file attached to a message, kept by Discord at [url]. */
    class Attachment(private val jda: JDA, val url: String) {
        /** Downloads the file; the future fails when Discord does not serve it. */
        fun retrieveInputStream(): CompletableFuture<InputStream> =
            CompletableFuture.supplyAsync { jda.download(url) }
    }
}
