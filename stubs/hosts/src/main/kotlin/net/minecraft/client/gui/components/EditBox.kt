/*
 * Stand-in for Minecraft's one-line text field (not served by any registry): a value with a cursor
 * and a selection end, typing and the editing keys while focused and editable, a responder told of
 * every change, a grey suggestion drawn after the text, and a view that scrolls to keep the cursor
 * in sight.
 */
package net.minecraft.client.gui.components

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.narration.NarratedElementType
import net.minecraft.client.gui.narration.NarrationElementOutput
import net.minecraft.client.input.CharacterEvent
import net.minecraft.client.input.KeyEvent
import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW

class EditBox(
    private val font: Font,
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    message: Component,
) : AbstractWidget(x, y, width, height, message) {
    private var bordered = true
    private var editable = true
    private var maxLength = 32
    private var responder: ((String) -> Unit)? = null
    private var suggestion: String? = null
    private var highlightPos = 0
    private var displayPos = 0

    /** The text; setting it moves the cursor to the end and tells the responder. */
    var value: String = ""
        set(text) {
            field = text.take(maxLength)
            moveCursorToEnd(false)
            responder?.invoke(field)
        }

    /** Where typing goes, 0..length. */
    var cursorPosition: Int = 0
        set(position) {
            field = position.coerceIn(0, value.length)
            scrollToCursor()
        }

    /** Draws a frame around the field when true (the default). */
    fun setBordered(bordered: Boolean) {
        this.bordered = bordered
    }

    /** Whether typing changes the value. */
    fun setEditable(editable: Boolean) {
        this.editable = editable
    }

    /** Caps the value at [length] characters. */
    fun setMaxLength(length: Int) {
        maxLength = length
        if (value.length > length) value = value.take(length)
    }

    /** Called with the new value after every change. */
    fun setResponder(responder: (String) -> Unit) {
        this.responder = responder
    }

    /** Grey text drawn after the value, or none. */
    fun setSuggestion(suggestion: String?) {
        this.suggestion = suggestion
    }

    /** Sets the other end of the selection; the cursor's own position means nothing is selected. */
    fun setHighlightPos(position: Int) {
        highlightPos = position.coerceIn(0, value.length)
    }

    /** Moves the cursor to the end; [extendSelection] keeps the selection's other end where it is. */
    fun moveCursorToEnd(extendSelection: Boolean) {
        cursorPosition = value.length
        if (!extendSelection) highlightPos = cursorPosition
    }

    override fun charTyped(event: CharacterEvent): Boolean {
        if (!canConsumeInput()) return false
        val char = event.codepointAsString()
        if (char.any { it < ' ' || it == '\u007f' }) return false
        if (editable) insert(char)
        return true
    }

    override fun keyPressed(event: KeyEvent): Boolean {
        if (!canConsumeInput()) return false
        when (event.key) {
            GLFW.GLFW_KEY_BACKSPACE -> if (editable) deleteFrom(if (hasSelection()) cursorPosition else cursorPosition - 1)
            GLFW.GLFW_KEY_DELETE -> if (editable) deleteFrom(if (hasSelection()) cursorPosition else cursorPosition + 1)
            GLFW.GLFW_KEY_LEFT -> moveTo(cursorPosition - 1)
            GLFW.GLFW_KEY_RIGHT -> moveTo(cursorPosition + 1)
            GLFW.GLFW_KEY_HOME -> moveTo(0)
            GLFW.GLFW_KEY_END -> moveTo(value.length)
            else -> return false
        }
        return true
    }

    override fun extractWidgetRenderState(guiGraphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, partialTick: Float) {
        val textX = if (bordered) x + 4 else x
        val textY = if (bordered) y + (height - 8) / 2 else y
        if (bordered) {
            guiGraphics.fill(x, y, right, bottom, if (isFocused) -1 else 0xFFA0A0A0.toInt())
            guiGraphics.fill(x + 1, y + 1, right - 1, bottom - 1, 0xFF000000.toInt())
        }
        val room = (if (bordered) width - 8 else width) / Font.ADVANCE
        val shown = value.drop(displayPos).take(room)
        guiGraphics.text(font, shown, textX, textY, if (editable) 0xFFE0E0E0.toInt() else 0xFF707070.toInt())
        val cursorX = textX + font.width(value.substring(displayPos, cursorPosition))
        suggestion?.takeIf { cursorPosition == value.length }?.let {
            guiGraphics.text(font, it, textX + font.width(shown), textY, 0xFF808080.toInt())
        }
        if (isFocused && editable) guiGraphics.fill(cursorX, textY, cursorX + 1, textY + 8, 0xFFD0D0D0.toInt())
    }

    override fun updateWidgetNarration(output: NarrationElementOutput) =
        output.add(NarratedElementType.TITLE, Component.literal(value))

    private fun canConsumeInput() = visible && isFocused && editable

    private fun hasSelection() = highlightPos != cursorPosition

    /** Replaces the selection with [text], within the length cap. */
    private fun insert(text: String) {
        val from = minOf(cursorPosition, highlightPos)
        val to = maxOf(cursorPosition, highlightPos)
        val fitting = text.take(maxLength - (value.length - (to - from)))
        replace(from, to, fitting, from + fitting.length)
    }

    /** Deletes between the cursor (or the selection) and [position]. */
    private fun deleteFrom(position: Int) {
        val from = minOf(position.coerceIn(0, value.length), cursorPosition, highlightPos)
        val to = maxOf(position.coerceIn(0, value.length), cursorPosition, highlightPos)
        replace(from, to, "", from)
    }

    private fun replace(from: Int, to: Int, text: String, cursor: Int) {
        val changed = value.substring(0, from) + text + value.substring(to)
        val responder = responder
        this.responder = null
        value = changed
        this.responder = responder
        moveTo(cursor)
        responder?.invoke(value)
    }

    private fun moveTo(position: Int) {
        cursorPosition = position
        highlightPos = cursorPosition
    }

    private fun scrollToCursor() {
        val room = ((if (bordered) width - 8 else width) / Font.ADVANCE).coerceAtLeast(1)
        displayPos = displayPos.coerceIn(0, value.length)
        if (cursorPosition < displayPos) displayPos = cursorPosition
        if (cursorPosition > displayPos + room) displayPos = cursorPosition - room
    }
}
