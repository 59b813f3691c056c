/*
 * Shared icon-button drawing constants: an 8-pixel icon size, a light grey idle tint, and the
 * default button sprites for normal and hovered states.
 */
package dev.nortavo.voicemessages.client.gui.widget

import net.minecraft.resources.Identifier
import java.awt.Color

private const val ICON_SIZE = 8
internal val ICON_IDLE_COLOR = Color(187, 187, 187)

internal val BUTTON_SPRITE: Identifier = Identifier.withDefaultNamespace("widget/button")
internal val BUTTON_HOVER_SPRITE: Identifier =
    Identifier.withDefaultNamespace("widget/button_highlighted")
