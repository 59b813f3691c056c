/*
 * Holds the sizes, colours and icons shared by the draft track, plus two helpers it draws and
 * labels with. The track, handle and chip colours derive from ACCENT_COLOR, and the bar colours
 * differ only in white alpha.
 */
@file:JvmName("DraftTrackKt")

package dev.nortavo.voicemessages.client.gui.chat

import dev.nortavo.voicemessages.client.modResource
import dev.nortavo.voicemessages.client.gui.render.ACCENT_COLOR
import dev.nortavo.voicemessages.client.gui.render.shade
import dev.nortavo.voicemessages.client.gui.render.tint
import su.plo.lib.mod.client.render.gui.GuiRenderContext
import kotlin.time.Duration
import java.awt.Color
import kotlin.math.max
import kotlin.math.min

internal const val DRAFT_KEY = "pv.addon.voice_messages.chat.draft"

internal val PLAY_ICON = modResource("textures/gui/sprites/play.png")
internal val PAUSE_ICON = modResource("textures/gui/sprites/pause.png")

internal const val TRIM_HANDLE_WIDTH = 3
internal const val HANDLE_GRAB = 2
internal const val GRIP_INSET = 3

internal const val BAR_WIDTH = 1
internal const val BAR_PITCH = 2
internal const val BAR_INSET = 1

internal const val CHIP_PADDING = 3
internal const val CHIP_GAP = 3
internal const val GLYPH_WIDTH = 3
internal const val GLYPH_HEIGHT = 5

internal val TRACK_COLOR = ACCENT_COLOR.shade(0.35f)
/**
 * Derived from TRACK_COLOR, so it follows any change to the track colour.
 */
internal val TRIMMED_COLOR = TRACK_COLOR.shade(0.4f)
internal val PLAYED_COLOR = ACCENT_COLOR
internal val BAR_COLOR = Color(255, 255, 255, 140)
internal val PLAYED_BAR_COLOR = Color.WHITE
internal val TRIMMED_BAR_COLOR = Color(255, 255, 255, 60)
internal val HANDLE_COLOR = ACCENT_COLOR.tint(0.45f)
internal val GRIP_COLOR = Color(255, 255, 255, 210)
internal val CHIP_COLOR = ACCENT_COLOR.tint(0.35f)
internal val GLYPH_COLOR = Color.WHITE

internal fun fillSpan(
    context: GuiRenderContext,
    rowLeft: Int,
    rowRight: Int,
    rowTop: Int,
    left: Int,
    right: Int,
    color: Color
) {
    val from = max(rowLeft, left)
    val to = min(rowRight, right)
    // An empty or inverted span after clipping draws nothing, so callers may pass spans lying
    // partly or wholly outside the rounded row.
    if (from >= to) return
    context.fill(from, rowTop, to, rowTop + 1, color)
}

internal fun formatDuration(duration: Duration): String =
    "%d:%02d".format(duration.inWholeMinutes, duration.inWholeSeconds % 60)
