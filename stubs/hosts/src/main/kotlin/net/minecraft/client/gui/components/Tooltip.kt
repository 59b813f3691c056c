/*
 * Stand-in for Minecraft's widget tooltip (not served by any registry): the text shown beside the
 * mouse while it rests on a widget.
 */
package net.minecraft.client.gui.components

import net.minecraft.network.chat.Component

class Tooltip private constructor(val message: Component) {
    companion object {
        /** A tooltip showing [message]. */
        @JvmStatic
        fun create(message: Component): Tooltip = Tooltip(message)
    }
}
