/*
 * Stand-in for Minecraft's chat display (not served by any registry): the client's chat as the host
 * sees it, every line shown to the player, in order.
 */
package stubs.minecraft

import net.minecraft.network.chat.Component
import java.util.concurrent.CopyOnWriteArrayList

object ClientChat {
    private val shown = CopyOnWriteArrayList<Component>()

    /** The lines shown so far. */
    val lines: List<Component>
        get() = shown.toList()

    fun add(line: Component) {
        shown += line
    }
}
