/*
 * Extension functions that unwrap the input holders and forward their event to the matching
 * GuiEventListener method, so widgets can take MouseInput, KeyInput or CharInput directly.
 */
package dev.nortavo.voicemessages.client.gui.widget

import net.minecraft.client.gui.components.events.GuiEventListener

/**
 * The double-click flag stored beside the mouse event is passed as the second argument.
 */
fun GuiEventListener.mouseClicked(input: MouseInput): Boolean =
    this.mouseClicked(input.event, input.doubled)

fun GuiEventListener.mouseReleased(input: MouseInput): Boolean = this.mouseReleased(input.event)

fun GuiEventListener.mouseDragged(input: MouseInput, dragX: Double, dragY: Double): Boolean =
    this.mouseDragged(input.event, dragX, dragY)

fun GuiEventListener.keyPressed(input: KeyInput): Boolean = this.keyPressed(input.event)

fun GuiEventListener.charTyped(input: CharInput): Boolean = this.charTyped(input.event)
