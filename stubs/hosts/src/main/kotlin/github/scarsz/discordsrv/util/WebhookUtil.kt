/*
 * Stand-in for DiscordSRV's WebhookUtil: posts a message in a player's name through the channel's
 * webhook, which it creates on first use.
 */
package github.scarsz.discordsrv.util

import github.scarsz.discordsrv.DiscordSRV
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel
import github.scarsz.discordsrv.dependencies.jda.api.utils.data.DataObject
import github.scarsz.discordsrv.dependencies.jda.internal.requests.Route
import github.scarsz.discordsrv.dependencies.okhttp3.MediaType
import github.scarsz.discordsrv.dependencies.okhttp3.MultipartBody
import github.scarsz.discordsrv.dependencies.okhttp3.RequestBody
import org.bukkit.entity.Player
import java.io.InputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

object WebhookUtil {
    private val logger get() = DiscordSRV.getPlugin().slF4JLogger
    private val webhooks = ConcurrentHashMap<String, Route.CompiledRoute>()

    /**
     * Posts [message] with the files [attachments] (file name to content) into [channel] under
     * [player]'s name, in the background; a failure is logged. Embeds and components are not sent.
     */
    @JvmStatic
    fun deliverMessage(
        channel: TextChannel,
        player: Player,
        message: String,
        embeds: Collection<Any>?,
        attachments: Map<String, InputStream>?,
        components: Collection<Any>?,
    ) {
        CompletableFuture.runAsync {
            val route = webhooks.computeIfAbsent(channel.id) {
                val body = RequestBody.create(MediaType.get("application/json"), DataObject.empty().put("name", "DiscordSRV").toString().toByteArray())
                val webhook = channel.jda.execute(Route.Channels.CREATE_WEBHOOK.compile(channel.id), body)
                Route.Webhooks.EXECUTE_WEBHOOK.compile(webhook["id"].asString, webhook["token"].asString)
            }
            val payload = DataObject.empty().put("content", message).put("username", player.name)
            val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("payload_json", payload.toString())
            attachments.orEmpty().entries.forEachIndexed { index, (name, content) ->
                body.addFormDataPart("files[$index]", name, RequestBody.create(MediaType.get("application/octet-stream"), content.use { it.readBytes() }))
            }
            channel.jda.execute(route, body.build())
        }.exceptionally {
            logger.error("Failed to deliver a webhook message to #{}", channel.name, it)
            null
        }
    }
}
