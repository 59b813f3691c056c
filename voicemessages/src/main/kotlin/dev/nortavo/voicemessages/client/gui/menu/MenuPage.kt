/*
 * Serves as the base for menu pages, which a container sizes through measure() and then positions
 * through arrange(). Key presses reach the page's handleKey first and go to the composite widget's
 * own handling only when it returns false.
 */
package dev.nortavo.voicemessages.client.gui.menu

import dev.nortavo.voicemessages.client.gui.widget.CompositeWidget
import dev.nortavo.voicemessages.client.gui.widget.KeyInput

import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.network.chat.Component

internal abstract class MenuPage : CompositeWidget(0, 0, 0, 0, Component.empty()) {
    abstract fun measure(): MenuSize

    abstract fun arrange()

    open fun removed() = Unit

    protected abstract fun handleKey(keyCode: Int, modifiers: Int): Boolean

    protected fun rowTop(row: Int): Int {
        // Rows start 1 px below the page top; row 2 of a page at y = 10 begins at 10 + 34 + 1 =
        // 45.
        return y + row * ITEM_HEIGHT + 1
    }

    protected fun placeRow(widget: AbstractWidget, row: Int) {
        widget.setRectangle(width, ITEM_HEIGHT, x, rowTop(row))
    }

    override fun handleKeyPressed(input: KeyInput): Boolean {
        return handleKey(input.key, input.modifiers) || super.handleKeyPressed(input)
    }
}
