/*
 * Turns the server's sender descriptions into display data for the client: a display name and an
 * optional hint listing the arguments. Display names arrive as optional JSON text components. Any
 * name that is missing or fails to parse falls back to plain text.
 * A SendTarget is a sender with the arguments typed for it, and failureText is how a refused send
 * reads in chat and in the menu.
 */
package dev.nortavo.voicemessages.client.session

import com.google.gson.JsonParser
import com.mojang.serialization.JsonOps
import dev.nortavo.voicemessages.channel.codec.SendFailure
import dev.nortavo.voicemessages.channel.codec.SenderInfo
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.ComponentSerialization

/**
 * Converts the wire form into UI text; the sender name falls back to a translation key,
 * argument names fall back to plain text.
 */
public fun SenderInfo.toClientSender(): ClientSender {
    val displayName = displayNameJson?.parseComponent()
        ?: Component.translatableWithFallback("pv.addon.voice_messages.sender.$name", name)
    val argumentsHint = arguments
        .map { argument ->
            val argumentName = argument.displayNameJson?.parseComponent()
                ?: Component.literal(argument.name)
            // Each argument is wrapped in angle brackets and joined with spaces. Arguments
            // "player" and "time" give "<player> <time>", and no arguments give a null hint.
            Component.literal("<").append(argumentName).append(">")
        }
        .reduceOrNull { all, next -> all.append(" ").append(next) }
    return ClientSender(
        name = name,
        displayName = displayName,
        argumentsHint = argumentsHint,
    )
}

private fun String.parseComponent(): Component? {
    val connection = Minecraft.getInstance().connection
    // While connected, the connection's registry access supplies the serialization context.
    // Otherwise plain JsonOps is used.
    val ops = connection?.registryAccess()?.createSerializationContext(JsonOps.INSTANCE)
        ?: JsonOps.INSTANCE
    return try {
        ComponentSerialization.CODEC.parse(ops, JsonParser.parseString(this))
            .result()
            .orElse(null)
    } catch (_: Exception) {
        // Malformed JSON throws from JsonParser, and a codec error gives an empty result. Both
        // become null, so the caller's fallback applies.
        null
    }
}

/** A sender the player may record with, as the menu shows it. */
public class ClientSender(
    public val name: String,
    public val displayName: Component,
    /** The sender's arguments as `<name>` hints, null when it takes none. */
    public val argumentsHint: Component?,
) {
    public val hasArguments: Boolean
        get() = argumentsHint != null
}

/** Where a voice message goes: a sender and the arguments typed for it. */
public data class SendTarget(
    public val sender: ClientSender,
    public val arguments: String = "",
)

/**
 * The text of a refused send: `pv.addon.voice_messages.failure.<failure>`, followed by the server's
 * [message] when there is one.
 */
public fun failureText(failure: SendFailure, message: String?): Component =
    Component.translatable("pv.addon.voice_messages.failure.${failure.name.lowercase()}")
        .apply { if (!message.isNullOrEmpty()) append(" ").append(message) }
