/*
 * Builds identifiers under the addon's shared namespace, such as the channel key.
 */
package dev.nortavo.voicemessages.client

import net.minecraft.resources.Identifier

internal const val NAMESPACE = "pv_addon_voice_messages"

internal fun modResource(path: String): Identifier = Identifier.fromNamespaceAndPath(NAMESPACE, path)
