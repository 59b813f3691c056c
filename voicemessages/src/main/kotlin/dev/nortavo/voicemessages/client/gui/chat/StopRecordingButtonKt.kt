/*
 * Tunes the stop button: an 8-pixel stop sprite drawn at full size, an accent-coloured blob at
 * 0.75 alpha and 3.5 times the button width, and the level range plus attack and release times
 * that shape its amplitude.
 */
package dev.nortavo.voicemessages.client.gui.chat

import dev.nortavo.voicemessages.client.gui.render.ACCENT_COLOR
import dev.nortavo.voicemessages.client.modResource

import java.awt.Color

import net.minecraft.resources.Identifier

internal val STOP_TEXTURE: Identifier = modResource("textures/gui/sprites/stop.png")
internal const val STOP_TEXTURE_SIZE = 8
internal const val STOP_GLYPH_SIZE = 8
internal const val STOP_KEY = "pv.addon.voice_messages.chat.stop"

internal val BLOB_COLOR: Color = ACCENT_COLOR

internal const val BLOB_ALPHA = 0.75f
internal const val BLOB_SCALE = 3.5f

internal const val NOISE_FLOOR = 0.5f
internal const val LEVEL_CEILING = 0.9f
internal const val ATTACK_SECONDS = 0.06f
internal const val RELEASE_SECONDS = 0.3f
