/*
 * Stand-in for Minecraft's command suggestions under the chat input (not served by any registry).
 * They come from the server's command tree, and this host's server sends none, so there is never a
 * list to draw, click or scroll: the calls are answered as the game answers them with no list open.
 */
package net.minecraft.client.gui.components

import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.input.MouseButtonEvent

class CommandSuggestions {
    /** Draws the open list; there is none. */
    fun extractRenderState(guiGraphics: GuiGraphicsExtractor) = Unit

    /** A click on the open list; with none open it is not taken. */
    fun mouseClicked(event: MouseButtonEvent): Boolean = false

    /** Scrolls the open list; with none open it is not taken. */
    fun mouseScrolled(scroll: Double): Boolean = false
}
