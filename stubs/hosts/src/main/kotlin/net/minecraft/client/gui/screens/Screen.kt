/*
 * Stand-in for Minecraft's screen base class (not served by any registry): its size, its children
 * (the widgets that take input) and renderables (those drawn each frame, in the order added), and
 * the event routing the game does: a click goes to the first child that takes it, which gets focus
 * and the drag that follows; releases and drags go to the focused child, keys and typed characters
 * too; Escape closes the screen; the wheel goes to the child under the mouse.
 */
package net.minecraft.client.gui.screens

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.Renderable
import net.minecraft.client.gui.components.events.GuiEventListener
import net.minecraft.client.input.CharacterEvent
import net.minecraft.client.input.KeyEvent
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW

/** A screen named [title], which this host shows nowhere. */
abstract class Screen(title: Component) {
    @JvmField
    protected val minecraft: Minecraft = Minecraft.getInstance()

    @JvmField
    protected val font: Font = minecraft.font

    /** The width in GUI pixels. */
    @JvmField
    var width: Int = 0

    /** The height in GUI pixels. */
    @JvmField
    var height: Int = 0

    private val children = mutableListOf<GuiEventListener>()
    private val renderables = mutableListOf<Renderable>()
    private var dragging = false

    /** The child that keys, typed characters, releases and drags go to. */
    var focused: GuiEventListener? = null
        set(listener) {
            field?.isFocused = false
            listener?.isFocused = true
            field = listener
        }

    /** The widgets taking input, in the order added. */
    fun children(): List<GuiEventListener> = children

    /** Sizes the screen and builds its widgets afresh. */
    fun init(width: Int, height: Int) {
        this.width = width
        this.height = height
        children.clear()
        renderables.clear()
        focused = null
        init()
    }

    /** Builds the widgets. */
    protected open fun init() = Unit

    /** Called when the screen is replaced or closed. */
    open fun removed() = Unit

    /** Closes the screen. */
    open fun onClose() = minecraft.setScreen(null)

    /** Adds [widget] as a child that is also drawn each frame. */
    protected fun <T : AbstractWidget> addRenderableWidget(widget: T): T {
        renderables += widget
        return addWidget(widget)
    }

    /** Adds [widget] as a child only; the screen draws it itself. */
    protected fun <T : GuiEventListener> addWidget(widget: T): T {
        children += widget
        return widget
    }

    /** Draws the renderables, then the tooltip a widget asked for. */
    open fun extractRenderState(guiGraphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, partialTick: Float) {
        renderables.forEach { it.extractRenderState(guiGraphics, mouseX, mouseY, partialTick) }
    }

    open fun mouseClicked(event: MouseButtonEvent, doubled: Boolean): Boolean {
        val child = children.firstOrNull { it.mouseClicked(event, doubled) } ?: return false
        focused = child
        if (event.button == 0) dragging = true
        return true
    }

    open fun mouseReleased(event: MouseButtonEvent): Boolean {
        dragging = false
        return focused?.mouseReleased(event) ?: false
    }

    open fun mouseDragged(event: MouseButtonEvent, dragX: Double, dragY: Double): Boolean =
        dragging && event.button == 0 && focused?.mouseDragged(event, dragX, dragY) == true

    open fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean =
        children.any { it.isMouseOver(mouseX, mouseY) && it.mouseScrolled(mouseX, mouseY, scrollX, scrollY) }

    open fun keyPressed(event: KeyEvent): Boolean {
        if (event.key == GLFW.GLFW_KEY_ESCAPE) {
            onClose()
            return true
        }
        return focused?.keyPressed(event) ?: false
    }

    open fun charTyped(event: CharacterEvent): Boolean = focused?.charTyped(event) ?: false
}
