/*
 * Shared GUI colours, plus helpers that move each RGB channel a fraction toward white (tint) or
 * black (shade) and keep alpha.
 */
package dev.nortavo.voicemessages.client.gui.render

import java.awt.Color
import kotlin.math.roundToInt

val ACCENT_COLOR = Color(24, 110, 240)

val DANGER_COLOR = Color(255, 85, 85)

fun Color.tint(factor: Float) = mix(this, 255, factor)

fun Color.shade(factor: Float) = mix(this, 0, factor)

/**
 * Each step is rounded, e.g. tinting a channel of 24 by 0.5 adds round(115.5) = 116.
 */
private fun mix(color: Color, target: Int, factor: Float) = Color(
    /* r = */ color.red + ((target - color.red) * factor).roundToInt(),
    /* g = */ color.green + ((target - color.green) * factor).roundToInt(),
    /* b = */ color.blue + ((target - color.blue) * factor).roundToInt(),
    /* a = */ color.alpha,
)
