/*
 * Stand-in for DiscordSRV's DiscordUtil: the bot's permission check and sending a text message.
 */
package github.scarsz.discordsrv.util

import github.scarsz.discordsrv.DiscordSRV
import github.scarsz.discordsrv.dependencies.jda.api.Permission
import github.scarsz.discordsrv.dependencies.jda.api.entities.Message
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel
import github.scarsz.discordsrv.dependencies.jda.api.utils.data.DataObject
import github.scarsz.discordsrv.dependencies.jda.internal.requests.Route
import github.scarsz.discordsrv.dependencies.okhttp3.MediaType
import github.scarsz.discordsrv.dependencies.okhttp3.RequestBody
import java.util.concurrent.CompletableFuture
import java.util.function.Consumer

object DiscordUtil {
    private val logger get() = DiscordSRV.getPlugin().slF4JLogger

    /** Whether the bot has [permission] in [channel]. */
    @JvmStatic
    fun checkPermission(channel: TextChannel, permission: Permission): Boolean =
        channel.jda.hasPermission(channel.id, permission)

    /**
     * Sends [message] into [channel] in the background and calls [consumer] with the sent message;
     * a failure is logged.
     */
    @JvmStatic
    fun queueMessage(channel: TextChannel, message: String, consumer: Consumer<Message>?) {
        CompletableFuture.runAsync {
            val body = RequestBody.create(MediaType.get("application/json"), DataObject.empty().put("content", message).toString().toByteArray())
            val answer = channel.jda.execute(Route.Messages.SEND_MESSAGE.compile(channel.id), body)
            consumer?.accept(Message(answer["id"].asString, channel, channel.jda.selfUser, message, 0, emptyList()))
        }.exceptionally {
            logger.error("Failed to send a message to #{}", channel.name, it)
            null
        }
    }
}
