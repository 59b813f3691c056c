/*
 * Small extensions the server side uses: text components as JSON for the client, and the permission
 * a player needs to record with a sender.
 */
package dev.nortavo.voicemessages.util.extension

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer
import su.plo.slib.api.server.entity.player.McServerPlayer

/** The permission to record with sender `<name>` is `pv.addon.voice_messages.sender.<name>`. */
const val SENDER_PERMISSION_PREFIX = "pv.addon.voice_messages.sender."

/** This component as Minecraft's JSON text. */
fun Component.toJson(): String = GsonComponentSerializer.gson().serialize(this)

/** Whether this player may record messages for the sender registered as [senderName]. */
fun McServerPlayer.canRecordWith(senderName: String): Boolean =
    hasPermission(SENDER_PERMISSION_PREFIX + senderName)
