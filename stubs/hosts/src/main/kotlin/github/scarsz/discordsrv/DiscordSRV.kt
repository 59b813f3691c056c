/*
 * Stand-in for the DiscordSRV plugin: a Paper plugin (loaded by the Paper stand-in as "DiscordSRV")
 * that links game channels to channels of the Discord stand-in. It posts game chat to Discord
 * after firing GameChatMessagePostProcessEvent, and broadcasts Discord messages to the game after
 * firing DiscordGuildMessagePostProcessEvent; listeners that cancel an event take over its delivery.
 */
package github.scarsz.discordsrv

import github.scarsz.configuralize.DynamicConfig
import github.scarsz.discordsrv.api.ApiManager
import github.scarsz.discordsrv.api.events.DiscordGuildMessagePostProcessEvent
import github.scarsz.discordsrv.api.events.GameChatMessagePostProcessEvent
import github.scarsz.discordsrv.dependencies.jda.api.JDA
import github.scarsz.discordsrv.dependencies.jda.api.entities.Message
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel
import github.scarsz.discordsrv.dependencies.jda.api.entities.User
import github.scarsz.discordsrv.dependencies.kyori.adventure.text.Component
import github.scarsz.discordsrv.util.DiscordUtil
import github.scarsz.discordsrv.util.WebhookUtil
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.AsyncPlayerChatEvent
import org.bukkit.plugin.java.JavaPlugin
import stubs.discord.Discord
import stubs.paper.PaperServer

/**
 * Links the game channels [channels] (game channel name to Discord channel id, the first being
 * the main one) through the bot of [discord]; [options] are its config values.
 */
class DiscordSRV(
    private val discord: Discord,
    private val channels: Map<String, String>,
    options: Map<String, Any> = emptyMap(),
) : JavaPlugin(), Listener {
    private val config = DynamicConfig(options)
    private var jda: JDA? = null

    init {
        instance = this
    }

    override fun onEnable() {
        jda = JDA(discord).also { it.addMessageListener(::onDiscordMessage) }
        server.pluginManager.registerEvents(this, this)
    }

    override fun onDisable() {
        jda?.shutdown()
        jda = null
    }

    /** The game channel linked to [channel], or null. */
    fun getDestinationGameChannelNameForTextChannel(channel: TextChannel?): String? =
        channels.entries.firstOrNull { it.value == channel?.id }?.key

    /** [name] when it is a linked game channel, else the main one. */
    fun getOptionalChannel(name: String): String = name.takeIf { it in channels } ?: channels.keys.first()

    /** The Discord channel linked to the game channel [name], or null. */
    fun getDestinationTextChannelForGameChannelName(name: String?): TextChannel? =
        channels[name]?.let { jda?.getTextChannelById(it) }

    /** Shows [message] from the Discord user [author] to everyone in the game (one chat, so [channel] is only named). */
    fun broadcastMessageToMinecraftServer(channel: String?, message: Component, author: User) {
        (server as PaperServer).broadcast(PlainTextComponentSerializer.plainText().serialize(message))
    }

    /** Sends a game chat line on to Discord unless a listener of the post-process event takes it. */
    @EventHandler
    fun onChat(chat: AsyncPlayerChatEvent) {
        val event = api.callEvent(GameChatMessagePostProcessEvent(null, chat.message, chat.player))
        if (event.isCancelled) return
        val channel = getDestinationTextChannelForGameChannelName(getOptionalChannel(event.channel ?: "global")) ?: return
        if (config.getBoolean("Experiment_WebhookChatMessageDelivery")) {
            WebhookUtil.deliverMessage(channel, event.player, event.processedMessage, emptyList(), emptyMap(), null)
        } else {
            DiscordUtil.queueMessage(channel, "**${event.player.name}** » ${event.processedMessage}", null)
        }
    }

    private fun onDiscordMessage(message: Message) {
        val gameChannel = getDestinationGameChannelNameForTextChannel(message.channel) ?: return
        val text = (listOf(message.contentRaw) + message.attachments.map { it.url }).filter { it.isNotEmpty() }
        val event = api.callEvent(
            DiscordGuildMessagePostProcessEvent(message, Component.text("[Discord] ${message.author.name}: ${text.joinToString(" ")}")),
        )
        if (!event.isCancelled) broadcastMessageToMinecraftServer(gameChannel, event.minecraftMessage, message.author)
    }

    companion object {
        private var instance: DiscordSRV? = null

        /** DiscordSRV's API: listeners subscribe here for its events. */
        @JvmField
        val api = ApiManager()

        /** The plugin; throws before it was created. */
        @JvmStatic
        fun getPlugin(): DiscordSRV = checkNotNull(instance) { "DiscordSRV is not loaded" }

        /** The plugin's config. */
        @JvmStatic
        fun config(): DynamicConfig = getPlugin().config
    }
}
