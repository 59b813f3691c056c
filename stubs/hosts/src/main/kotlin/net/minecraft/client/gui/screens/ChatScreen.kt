/*
 * Stand-in for Minecraft's chat screen (not served by any registry): the chat input along the
 * bottom (4 pixels in, 12 high) on a dark strip, with the command suggestions, which get the first
 * look at clicks and the wheel and are drawn over the widgets. The in-bed chat is one kind of it.
 */
package net.minecraft.client.gui.screens

import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.CommandSuggestions
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.input.KeyEvent
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.network.chat.Component

open class ChatScreen(private val initial: String) : Screen(Component.translatable("chat_screen.title")) {
    /** The chat input. */
    protected lateinit var input: EditBox

    private lateinit var commandSuggestions: CommandSuggestions

    override fun init() {
        input = EditBox(font, 4, height - 12, width - 4, 12, Component.translatable("chat.editBox"))
        input.setMaxLength(256)
        input.setBordered(false)
        input.value = initial
        addWidget(input)
        commandSuggestions = CommandSuggestions()
        focused = input
    }

    /** The chat keeps nothing once closed. */
    override fun removed() = Unit

    override fun extractRenderState(guiGraphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, partialTick: Float) {
        guiGraphics.fill(2, height - 14, width - 2, height - 2, 0x80000000.toInt())
        input.extractRenderState(guiGraphics, mouseX, mouseY, partialTick)
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick)
        commandSuggestions.extractRenderState(guiGraphics)
    }

    override fun mouseClicked(event: MouseButtonEvent, doubled: Boolean): Boolean =
        commandSuggestions.mouseClicked(event) || super.mouseClicked(event, doubled)

    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean =
        commandSuggestions.mouseScrolled(scrollY) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)

    /** Escape closes the chat; other keys go to the input. */
    override fun keyPressed(event: KeyEvent): Boolean = super.keyPressed(event)
}

/** The chat screen shown while the player lies in bed. */
class InBedChatScreen : ChatScreen("")
