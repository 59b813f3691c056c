/*
 * Derives lighter or darker variants of a color by moving each RGB channel part of the way toward
 * white (255) or black (0), keeping alpha.
 */
package dev.nortavo.voicemessages.client.gui.render

import java.awt.Color
import kotlin.math.roundToInt

val ACCENT_COLOR: Color = Color(0x186EF0)

val DANGER_COLOR: Color = Color(0xFF5555)

fun Color.tint(factor: Float): Color = mix(this, 255, factor)

fun Color.shade(factor: Float): Color = mix(this, 0, factor)

/**
 * Each channel moves factor of the distance to target. For example, red 24 tinted by 0.5 gives 24
 * + round(231 × 0.5) = 140.
 */
private fun mix(
    color: Color,
    target: Int,
    factor: Float,
): Color =
    Color(
        color.red + ((target - color.red) * factor).roundToInt(),
        color.green + ((target - color.green) * factor).roundToInt(),
        color.blue + ((target - color.blue) * factor).roundToInt(),
        color.alpha,
    )
