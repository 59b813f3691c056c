/*
 * Stand-in for Plasmo Voice's client chat helper (not served by any registry): shows a line in the
 * player's chat, which the host keeps in `stubs.minecraft.ClientChat`.
 */
package su.plo.lib.mod.client.chat

import net.minecraft.network.chat.Component
import stubs.minecraft.ClientChat

object ClientChatUtil {
    @JvmStatic
    fun sendChatMessage(message: Component) {
        ClientChat.add(message)
    }
}
