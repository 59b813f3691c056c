/*
 * The mod's widget base: Minecraft's widget with hooks that take the mouse position of a press,
 * release or drag, and the input holders of a click, key or typed character, so each widget
 * overrides only what it handles. By default each hook does what Minecraft's widget does.
 */
package dev.nortavo.voicemessages.client.gui.widget

import net.minecraft.client.input.CharacterEvent
import net.minecraft.client.input.KeyEvent
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.network.chat.Component

abstract class AbstractWidget(x: Int, y: Int, width: Int, height: Int, message: Component) :
    net.minecraft.client.gui.components.AbstractWidget(x, y, width, height, message) {

    /** A left press on the widget at ([mouseX], [mouseY]). */
    protected open fun handleClick(mouseX: Double, mouseY: Double) = Unit

    /** The release that ends a press on the widget. */
    protected open fun handleRelease(mouseX: Double, mouseY: Double) = Unit

    /** A drag, by ([dragX], [dragY]) to ([mouseX], [mouseY]), after a press on the widget. */
    protected open fun handleDrag(mouseX: Double, mouseY: Double, dragX: Double, dragY: Double) = Unit

    /** Any click; by default a left press on the widget reaches [handleClick] and is taken. */
    protected open fun handleMouseClicked(input: MouseInput): Boolean = super.mouseClicked(input.event, input.doubled)

    /** A key; by default not taken. */
    protected open fun handleKeyPressed(input: KeyInput): Boolean = super.keyPressed(input.event)

    /** A typed character; by default not taken. */
    protected open fun handleCharTyped(input: CharInput): Boolean = super.charTyped(input.event)

    final override fun onClick(event: MouseButtonEvent, doubled: Boolean) = handleClick(event.x, event.y)

    final override fun onRelease(event: MouseButtonEvent) = handleRelease(event.x, event.y)

    final override fun onDrag(event: MouseButtonEvent, dragX: Double, dragY: Double) =
        handleDrag(event.x, event.y, dragX, dragY)

    final override fun mouseClicked(event: MouseButtonEvent, doubled: Boolean): Boolean =
        handleMouseClicked(MouseInput(event, doubled))

    final override fun keyPressed(event: KeyEvent): Boolean = handleKeyPressed(KeyInput(event))

    final override fun charTyped(event: CharacterEvent): Boolean = handleCharTyped(CharInput(event))
}
