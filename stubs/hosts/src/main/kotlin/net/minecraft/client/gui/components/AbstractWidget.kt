/*
 * Stand-in for Minecraft's widget base class and the renderable interface (not served by any
 * registry): a rectangle with a message that draws itself while visible, takes left clicks while
 * active and under the mouse (playing the click sound), and hands presses, releases and drags to
 * its subclass. Its tooltip shows while the mouse rests on it.
 */
package net.minecraft.client.gui.components

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.events.GuiEventListener
import net.minecraft.client.gui.narration.NarrationElementOutput
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.client.sounds.SoundManager
import net.minecraft.network.chat.Component

/** Something drawn each frame. */
interface Renderable {
    /** Draws this for the frame, the mouse being at ([mouseX], [mouseY]). */
    fun extractRenderState(guiGraphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, partialTick: Float)
}

abstract class AbstractWidget(
    var x: Int,
    var y: Int,
    var width: Int,
    var height: Int,
    var message: Component,
) : GuiEventListener, Renderable {
    /** Hidden widgets are neither drawn nor clicked. */
    var visible: Boolean = true

    /** Inactive widgets are drawn but not clicked. */
    var active: Boolean = true

    /** Whether the mouse was on this widget when it was last drawn. */
    var isHovered: Boolean = false
        protected set

    override var isFocused: Boolean = false

    /** Shown beside the mouse while it rests on this widget. */
    var tooltip: Tooltip? = null

    /** The right edge. */
    val right: Int get() = x + width

    /** The bottom edge. */
    val bottom: Int get() = y + height

    /** Whether this is drawn. */
    fun isVisible(): Boolean = visible

    /** Moves and sizes the widget at once. */
    fun setRectangle(width: Int, height: Int, x: Int, y: Int) {
        this.width = width
        this.height = height
        this.x = x
        this.y = y
    }

    override fun extractRenderState(guiGraphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, partialTick: Float) {
        if (!visible) return
        isHovered = mouseX >= x && mouseY >= y && mouseX < right && mouseY < bottom
        extractWidgetRenderState(guiGraphics, mouseX, mouseY, partialTick)
        tooltip?.takeIf { isHovered }?.let { guiGraphics.setTooltipForNextFrame(it.message, mouseX, mouseY) }
    }

    /** Draws the widget itself; called only while visible. */
    protected abstract fun extractWidgetRenderState(guiGraphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, partialTick: Float)

    /** Tells the narrator about this widget. */
    fun updateNarration(output: NarrationElementOutput) = updateWidgetNarration(output)

    /** What the narrator says of this widget. */
    protected abstract fun updateWidgetNarration(output: NarrationElementOutput)

    /** A press of a valid button on the widget. */
    protected open fun onClick(event: MouseButtonEvent, doubled: Boolean) = Unit

    /** A release of a valid button after a press on the widget. */
    protected open fun onRelease(event: MouseButtonEvent) = Unit

    /** A drag with a valid button held after a press on the widget. */
    protected open fun onDrag(event: MouseButtonEvent, dragX: Double, dragY: Double) = Unit

    /** Which buttons the widget takes: the left one. */
    protected open fun isValidClickButton(button: Int): Boolean = button == 0

    /** Plays the click sound of a press. */
    open fun playDownSound(soundManager: SoundManager) = soundManager.play("ui.button.click")

    override fun mouseClicked(event: MouseButtonEvent, doubled: Boolean): Boolean {
        if (!isValidClickButton(event.button) || !isMouseOver(event.x, event.y)) return false
        playDownSound(Minecraft.getInstance().soundManager)
        onClick(event, doubled)
        return true
    }

    override fun mouseReleased(event: MouseButtonEvent): Boolean =
        isValidClickButton(event.button).also { if (it) onRelease(event) }

    override fun mouseDragged(event: MouseButtonEvent, dragX: Double, dragY: Double): Boolean =
        isValidClickButton(event.button).also { if (it) onDrag(event, dragX, dragY) }

    override fun isMouseOver(mouseX: Double, mouseY: Double): Boolean =
        active && visible && mouseX >= x && mouseY >= y && mouseX < right && mouseY < bottom
}
