/*
 * Bridges voice messages between Discord, through DiscordSRV, and in-game chat in both directions.
 * A Discord guild message carrying the voice-message flag and exactly one attachment is cancelled,
 * and its audio is downloaded, decoded into Opus frames, stored, and broadcast to Minecraft with
 * the attachment URL swapped for a chat placeholder. A game chat message containing the
 * placeholder is cancelled and sent to Discord, either through a webhook or as a text line
 * followed by a reply that carries the audio. load must run before any events are handled and
 * unload undoes it, with isSubscribed pairing the two calls.
 */
package dev.nortavo.voicemessages.integration.discordsrv

import dev.nortavo.voicemessages.api.VoiceMessage
import dev.nortavo.voicemessages.api.VoiceMessagesAPI
import dev.nortavo.voicemessages.api.VoiceMessagesAPIProvider
import dev.nortavo.voicemessages.integration.paper.VOICE_MESSAGE_PLACEHOLDER
import dev.nortavo.voicemessages.integration.paper.chatPlaceholder

import github.scarsz.discordsrv.DiscordSRV
import github.scarsz.discordsrv.api.Subscribe
import github.scarsz.discordsrv.api.events.DiscordGuildMessagePostProcessEvent
import github.scarsz.discordsrv.api.events.GameChatMessagePostProcessEvent
import github.scarsz.discordsrv.dependencies.jda.api.Permission
import github.scarsz.discordsrv.dependencies.kyori.adventure.text.Component
import github.scarsz.discordsrv.dependencies.kyori.adventure.text.TextReplacementConfig
import github.scarsz.discordsrv.util.DiscordUtil

import java.util.UUID
import java.util.concurrent.CompletableFuture

import org.bukkit.Bukkit
import org.bukkit.plugin.Plugin

import kotlin.collections.singleOrNull
import kotlin.io.use
import kotlin.lazy
import kotlin.text.removeRange
import kotlin.text.replaceRange
import kotlin.text.trim

class DiscordSrvIntegration(
    pluginName: String,
    private val voiceMessageLabel: () -> String,
) {

    /**
     * The `!!` throws during construction if pluginName is not a loaded plugin.
     */
    private val plugin: Plugin = Bukkit.getPluginManager().getPlugin(pluginName)!!
    /**
     * Checked once at construction, so if DiscordSRV is missing load never subscribes.
     */
    private val isDiscordSrvInstalled = plugin.server.pluginManager.getPlugin("DiscordSRV") != null
    private var isSubscribed = false

    /**
     * Lazy, so the provider is only asked for the API when an event first needs it.
     */
    private val voiceMessages: VoiceMessagesAPI by lazy {
        VoiceMessagesAPIProvider.getInstance()
    }

    private val logger by lazy { plugin.slF4JLogger }

    fun load() {
        if (!isDiscordSrvInstalled) {
            return
        }

        DiscordSRV.api.subscribe(this)
        isSubscribed = true

        logger.info("DiscordSRV integration loaded")
    }

    /**
     * The early return makes unload without a prior load, or a repeated unload, a no-op.
     */
    fun unload() {
        if (!isSubscribed) {
            return
        }

        DiscordSRV.api.unsubscribe(this)
        isSubscribed = false
    }

    @Subscribe
    fun onGuildMessage(event: DiscordGuildMessagePostProcessEvent) {
        if (event.isCancelled || !event.message.isVoiceMessage()) {
            return
        }

        // singleOrNull gives null for zero or several attachments, and this return comes before
        // cancellation, so such messages pass through unchanged.
        val attachment = event.message.attachments.singleOrNull() ?: return
        // Cancelled before the async work so DiscordSRV does not broadcast the raw message; the
        // handle stage below always broadcasts instead.
        event.isCancelled = true

        // The channel, author and message are read from the event now, and the async callbacks use
        // only these copies.
        val gameChannel = DiscordSRV.getPlugin()
            .getDestinationGameChannelNameForTextChannel(event.channel)
        val author = event.author
        val originalMessage = event.minecraftMessage

        // Any exception in download, decoding, URL replacement or storage skips straight to handle
        // with a null component.
        attachment.retrieveInputStream()
            .thenApply { inputStream ->
                voiceMessages.createVoiceMessage(inputStream.use { it.readOpusFrames() })
            }
            .thenCompose { voiceMessage ->
                val component = replaceUrlWithPlaceholder(
                    originalMessage,
                    attachment.url,
                    voiceMessage
                )

                // The component is passed on only after saving completes, so players see the
                // placeholder only once the voice message is stored.
                voiceMessages.messageStorage.save(voiceMessage)
                    .thenApply { component }
            }
            .handle { component, error ->
                if (error != null) {
                    logger.warn(
                        "Failed to convert Discord voice message {}, sending it as a link",
                        attachment.url,
                        error
                    )
                }

                // component is null whenever an earlier stage failed, so the original message with
                // its plain URL is broadcast instead.
                DiscordSRV.getPlugin().broadcastMessageToMinecraftServer(
                    gameChannel,
                    component ?: originalMessage,
                    author
                )
            }
    }

    @Subscribe
    fun onGameChatMessage(event: GameChatMessagePostProcessEvent) {
        if (event.isCancelled) {
            return
        }

        // Only the first placeholder is handled; its first capture group is parsed as a UUID, and
        // UUID.fromString throws on a malformed value.
        val placeholder = VOICE_MESSAGE_PLACEHOLDER.find(event.processedMessage) ?: return
        val voiceMessageId = UUID.fromString(placeholder.groupValues[1])

        val discordSrv = DiscordSRV.getPlugin()
        // A null game channel falls back to the channel named "global".
        val channel = event.channel ?: discordSrv.getOptionalChannel("global")
        // With no linked Discord channel the event is left uncancelled for DiscordSRV to handle
        // normally.
        val textChannel = discordSrv.getDestinationTextChannelForGameChannelName(channel)
            ?: return

        if (DiscordSRV.config().getBoolean("Experiment_WebhookChatMessageDelivery")) {
            // Without Manage Webhooks permission the event stays uncancelled, leaving DiscordSRV's
            // own delivery in place.
            if (!DiscordUtil.checkPermission(textChannel, Permission.MANAGE_WEBHOOKS)) {
                return
            }

            event.isCancelled = true

            val player = event.player
            // The placeholder is cut out and the text trimmed, so "hi <placeholder>" becomes "hi".
            val content = event.processedMessage
                .removeRange(placeholder.range)
                .toString()
                .trim()

            findVoiceMessage(voiceMessageId)
                .thenAccept { voiceMessage ->
                    textChannel.deliverWebhookVoiceMessage(
                        player,
                        content,
                        voiceMessages.wrapVoiceMessageInOgg(voiceMessage)
                    )
                }
                .warnOnFailure(voiceMessageId)
        } else {
            event.isCancelled = true

            // The placeholder is replaced in place by the label text, and the rest of the line is
            // kept.
            val message = event.processedMessage
                .replaceRange(placeholder.range, voiceMessageLabel())
                .toString()

            // The voice message is sent as a reply to the text line once that line is delivered
            DiscordUtil.queueMessage(textChannel, message) { sentMessage ->
                findVoiceMessage(voiceMessageId)
                    .thenCompose { voiceMessage ->
                        textChannel.sendVoiceMessage(
                            voiceMessage,
                            voiceMessages.wrapVoiceMessageInOgg(voiceMessage),
                            sentMessage
                        ).submit()
                    }
                    .warnOnFailure(voiceMessageId)
            }
        }
    }

    /**
     * Storage resolves to null for an unknown id, and turning that into an exception sends the
     * failure to warnOnFailure.
     */
    private fun findVoiceMessage(id: UUID): CompletableFuture<VoiceMessage> =
        voiceMessages.messageStorage.getById(id)
            .thenApply {
                it ?: throw IllegalStateException("Voice message $id has expired")
            }

    /**
     * Only attaches logging: the returned future is discarded, so failures are logged and not
     * propagated.
     */
    private fun CompletableFuture<*>.warnOnFailure(voiceMessageId: UUID) {
        whenComplete { _, error ->
            if (error != null) {
                logger.warn("Failed to send voice message {} to Discord", voiceMessageId, error)
            }
        }
    }

    private fun replaceUrlWithPlaceholder(
        component: Component,
        url: String,
        voiceMessage: VoiceMessage,
    ): Component {
        // Only the first literal occurrence of the URL is replaced.
        val result = component.replaceText(
            TextReplacementConfig.builder()
                .matchLiteral(url)
                .once()
                .replacement(voiceMessage.chatPlaceholder())
                .build()
        )

        // If nothing matched, replaceText yields an equal component, and this check throws,
        // failing the future chain and triggering the fallback broadcast.
        check(result != component) { "DiscordSRV message doesn't contain attachment url" }
        return result
    }
}
