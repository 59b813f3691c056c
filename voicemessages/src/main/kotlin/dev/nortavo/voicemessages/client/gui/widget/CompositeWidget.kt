/*
 * A widget made of child widgets: it draws them in order, and hands a click to the topmost child
 * under the mouse that takes it, the release and drags that follow to that same child, the wheel to
 * the child under the mouse, and keys and typed characters to the focused children.
 */
package dev.nortavo.voicemessages.client.gui.widget

import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.narration.NarrationElementOutput
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.network.chat.Component
import net.minecraft.client.gui.components.AbstractWidget as MinecraftWidget

abstract class CompositeWidget(x: Int, y: Int, width: Int, height: Int, message: Component) :
    AbstractWidget(x, y, width, height, message) {

    /** The children, bottom first. */
    abstract val children: List<MinecraftWidget>

    /** The child that took the last press, until its release. */
    private var pressed: MinecraftWidget? = null

    override fun extractWidgetRenderState(guiGraphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, partialTick: Float) =
        children.forEach { it.extractRenderState(guiGraphics, mouseX, mouseY, partialTick) }

    override fun handleMouseClicked(input: MouseInput): Boolean {
        if (!active || !visible) return false
        pressed = children.asReversed().firstOrNull { it.mouseClicked(input) }
        return pressed != null
    }

    override fun mouseReleased(event: MouseButtonEvent): Boolean =
        (pressed?.mouseReleased(event) ?: false).also { pressed = null }

    override fun mouseDragged(event: MouseButtonEvent, dragX: Double, dragY: Double): Boolean =
        pressed?.mouseDragged(event, dragX, dragY) ?: false

    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean =
        visible && children.asReversed().any { it.isMouseOver(mouseX, mouseY) && it.mouseScrolled(mouseX, mouseY, scrollX, scrollY) }

    override fun handleKeyPressed(input: KeyInput): Boolean = children.any { it.isFocused && it.keyPressed(input) }

    override fun handleCharTyped(input: CharInput): Boolean = children.any { it.isFocused && it.charTyped(input) }

    override fun updateWidgetNarration(output: NarrationElementOutput) =
        children.filter { it.visible }.forEach { it.updateNarration(output) }
}
