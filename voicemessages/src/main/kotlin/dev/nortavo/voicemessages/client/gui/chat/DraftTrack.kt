/*
 * Renders the recorded draft as a rounded track with its waveform, trimmed and played regions, two
 * trim handles and a centred play/pause chip, and turns mouse input into trimming and preview
 * control. Every render and input call reads the session, draft and preview player afresh from
 * VoiceMessagesClient.session, so only the handle being dragged is kept between calls. frameX maps
 * frame indices to pixel columns inside the waveform area, and frameAt maps the mouse back to
 * frames. A press grabs a handle, toggles the chip or seeks the preview, a drag moves the grabbed
 * trim edge, and a release ends the drag.
 */
package dev.nortavo.voicemessages.client.gui.chat

import dev.nortavo.voicemessages.client.VoiceMessagesClient
import dev.nortavo.voicemessages.client.gui.render.ACCENT_COLOR
import dev.nortavo.voicemessages.client.gui.render.TEXT_HEIGHT
import dev.nortavo.voicemessages.client.gui.render.blitIcon
import dev.nortavo.voicemessages.client.gui.render.fillRounded
import dev.nortavo.voicemessages.client.gui.render.roundedInset
import dev.nortavo.voicemessages.client.gui.render.shade
import dev.nortavo.voicemessages.client.gui.render.tint
import dev.nortavo.voicemessages.client.gui.widget.AbstractWidget
import dev.nortavo.voicemessages.client.modResource
import dev.nortavo.voicemessages.client.record.VoiceMessageDraft
import dev.nortavo.voicemessages.client.record.VoiceMessageDraftPlayer
import su.plo.lib.mod.client.render.RenderUtil
import su.plo.lib.mod.client.render.gui.GuiCursor
import su.plo.lib.mod.client.render.gui.GuiRenderContext
import kotlin.time.Duration
import java.awt.Color
import kotlin.math.roundToInt
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.narration.NarratedElementType
import net.minecraft.client.gui.narration.NarrationElementOutput
import net.minecraft.network.chat.Component

private const val DRAFT_KEY = "pv.addon.voice_messages.chat.draft"

private val PLAY_ICON = modResource("textures/gui/sprites/play.png")
private val PAUSE_ICON = modResource("textures/gui/sprites/pause.png")

private const val HANDLE_WIDTH = 3
private const val HANDLE_GRAB = 2
private const val GRIP_INSET = 3

private const val BAR_WIDTH = 1
private const val BAR_PITCH = 2
private const val BAR_INSET = 1

private const val CHIP_PADDING = 3
private const val CHIP_GAP = 3
private const val GLYPH_WIDTH = 3
private const val GLYPH_HEIGHT = 5

private val TRACK_COLOR = ACCENT_COLOR.shade(0.35f)
private val TRIMMED_COLOR = TRACK_COLOR.shade(0.4f)
private val PLAYED_COLOR = ACCENT_COLOR

private val BAR_COLOR = Color(255, 255, 255, 140)
private val PLAYED_BAR_COLOR = Color.WHITE
private val TRIMMED_BAR_COLOR = Color(255, 255, 255, 60)

private val HANDLE_COLOR = ACCENT_COLOR.tint(0.45f)
private val GRIP_COLOR = Color(255, 255, 255, 210)

private val CHIP_COLOR = ACCENT_COLOR.tint(0.35f)
private val GLYPH_COLOR = Color.WHITE

class DraftTrack(x: Int, y: Int, width: Int, height: Int) :
    AbstractWidget(x, y, width, height, Component.empty()) {

    /**
     * Set by press and cleared by release. Drags change the trim only while this is non-null, and
     * it keeps the resize cursor showing even after the mouse leaves the handle.
     */
    private var dragging: Handle? = null

    /**
     * The waveform area leaves HANDLE_WIDTH free at each side, so handles drawn just outside the
     * trim edges still fit inside the widget. A width of 72 gives a waveform area 66 wide.
     */
    private val waveLeft: Int get() = x + HANDLE_WIDTH

    private val waveWidth: Int get() = width - 2 * HANDLE_WIDTH

    private val radius: Int get() = height / 2

    override fun handleClick(mouseX: Double, mouseY: Double) = press(mouseX)

    override fun handleRelease(mouseX: Double, mouseY: Double) = release()

    override fun handleDrag(mouseX: Double, mouseY: Double, dragX: Double, dragY: Double) = drag(mouseX)

    override fun updateWidgetNarration(output: NarrationElementOutput) {
        // With no session or draft the narration reads a zero duration.
        val duration = VoiceMessagesClient.session?.recorder?.draft?.trimmedDuration ?: Duration.ZERO

        return output.add(
            NarratedElementType.TITLE,
            Component.translatable(DRAFT_KEY, duration.formatted()),
        )
    }

    override fun extractWidgetRenderState(guiGraphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, partialTick: Float) {
        val session = VoiceMessagesClient.session ?: return
        val draft = session.recorder.draft ?: return
        val preview = session.preview

        val g = GuiRenderContext(guiGraphics)

        cursor(draft, mouseX)?.let { g.requestCursor(it) }

        // These pixel positions are computed once and shared by every pass. The passes draw in
        // order: background, bars, handles over the bars, then the chip on top.
        val trimLeft = frameX(draft, draft.trimStart)
        val trimRight = frameX(draft, draft.trimEnd)
        val playhead = frameX(draft, playheadFrame(draft, preview))

        renderTrack(g, trimLeft, trimRight, playhead)
        renderBars(g, draft, trimLeft, trimRight, playhead)
        // The start handle occupies the HANDLE_WIDTH pixels left of trimLeft and the end handle
        // those right of trimRight, so neither covers the kept region.
        renderHandle(g, trimLeft - HANDLE_WIDTH)
        renderHandle(g, trimRight)
        renderChip(g, draft, preview)
    }

    private fun press(mouseX: Double) {
        val session = VoiceMessagesClient.session ?: return
        val draft = session.recorder.draft ?: return
        val preview = session.preview

        // Handles are tested before the chip and the seek, so a press near a trim edge always
        // starts trimming. The preview is stopped whenever a handle is grabbed.
        dragging = handleAt(draft, mouseX)
        if (dragging != null) {
            preview.stop()
            return
        }

        val chip = chip(draft, preview)
        if (chip != null && mouseX >= chip.left && mouseX < chip.left + chip.width) {
            preview.toggle(draft)
            return
        }

        // The seek is clamped to the kept range and passed relative to trimStart. With trimStart
        // 20, a click that maps to frame 5 plays from 0.
        val frame = frameAt(draft, mouseX).coerceIn(draft.trimStart, draft.trimEnd)
        preview.play(draft, fromFrame = frame - draft.trimStart)
    }

    private fun drag(mouseX: Double) {
        val draft = VoiceMessagesClient.session?.recorder?.draft ?: return

        // frameAt already limits the frame to 0..frames.size, and the draft's trim methods receive
        // it unchanged.
        val frame = frameAt(draft, mouseX)
        when (dragging) {
            Handle.START -> draft.trimStartTo(frame)
            Handle.END -> draft.trimEndTo(frame)
            null -> {}
        }
    }

    private fun release() {
        dragging = null
    }

    /**
     * Cursor priority runs: an active drag, then no cursor when not hovered, then a handle under
     * the mouse, then the pointing hand.
     */
    private fun cursor(draft: VoiceMessageDraft, mouseX: Int): GuiCursor? = when {
        dragging != null -> GuiCursor.RESIZE_EW
        !isHovered -> null
        handleAt(draft, mouseX.toDouble()) != null -> GuiCursor.RESIZE_EW
        else -> GuiCursor.POINTING_HAND
    }

    private fun renderTrack(g: GuiRenderContext, trimLeft: Int, trimRight: Int, playhead: Int) {
        // Each row is narrowed by roundedInset so the track has rounded ends. Three layers are
        // painted: the whole row in the trimmed colour, the kept span over it, then the played
        // span up to the playhead, capped at trimRight.
        for (row in 0 until height) {
            val inset = roundedInset(row, height, radius)
            val rowLeft = x + inset
            val rowRight = x + width - inset

            g.fill(rowLeft, y + row, rowRight, y + row + 1, TRIMMED_COLOR)
            g.fillSpan(rowLeft, rowRight, y + row, trimLeft, trimRight, TRACK_COLOR)
            g.fillSpan(rowLeft, rowRight, y + row, trimLeft, minOf(playhead, trimRight), PLAYED_COLOR)
        }
    }

    private fun renderBars(
        g: GuiRenderContext,
        draft: VoiceMessageDraft,
        trimLeft: Int,
        trimRight: Int,
        playhead: Int,
    ) {
        // There is one bar every BAR_PITCH pixels, each BAR_WIDTH wide, so a 66-pixel area asks
        // the draft for 33 amplitudes.
        val bars = waveWidth / BAR_PITCH
        if (bars <= 0) return

        val center = y + height / 2
        val maxReach = (height - BAR_INSET * 2) / 2

        draft.waveform(bars).forEachIndexed { index, amplitude ->
            val barLeft = waveLeft + index * BAR_PITCH

            // The reach is capped at maxReach and never below 1, so a silent bar still draws a
            // 2-pixel line. A height of 12 gives a maxReach of 5 and bars up to 10 pixels tall
            // around the centre.
            val reach = (amplitude * maxReach).roundToInt().coerceIn(1, maxReach)
            val color = when {
                // The colour follows the bar's left pixel: dim outside the trim, solid white
                // before the playhead, translucent after it.
                barLeft < trimLeft || barLeft >= trimRight -> TRIMMED_BAR_COLOR
                barLeft < playhead -> PLAYED_BAR_COLOR
                else -> BAR_COLOR
            }

            g.fill(barLeft, center - reach, barLeft + BAR_WIDTH, center + reach, color)
        }
    }

    private fun renderHandle(g: GuiRenderContext, handleX: Int) {
        // The handle is clipped to each rounded row, so a handle at the track's end follows the
        // curve. The 1-pixel grip runs down the middle column of the 3-pixel handle.
        for (row in 0 until height) {
            val inset = roundedInset(row, height, radius)
            g.fillSpan(
                x + inset,
                x + width - inset,
                y + row,
                handleX,
                handleX + HANDLE_WIDTH,
                HANDLE_COLOR
            )
        }

        val gripLeft = handleX + 1
        g.fill(gripLeft, y + GRIP_INSET, gripLeft + 1, y + height - GRIP_INSET, GRIP_COLOR)
    }

    private fun renderChip(g: GuiRenderContext, draft: VoiceMessageDraft, preview: VoiceMessageDraftPlayer) {
        val chip = chip(draft, preview) ?: return

        val chipHeight = height - 2
        val chipTop = y + 1

        g.fillRounded(
            chip.left,
            chipTop,
            chip.left + chip.width,
            chipTop + chipHeight,
            radius = chipHeight / 2,
            color = CHIP_COLOR,
        )

        // The glyph shows pause while the preview plays and play otherwise.
        val icon = if (preview.isPlaying) PAUSE_ICON else PLAY_ICON

        val iconX = chip.left + CHIP_PADDING
        val iconY = chipTop + (chipHeight - GLYPH_HEIGHT) / 2

        g.blitIcon(icon, iconX, iconY, GLYPH_WIDTH, GLYPH_HEIGHT, GLYPH_COLOR)

        val label = chip.label ?: return

        val labelLeft = iconX + GLYPH_WIDTH + CHIP_GAP
        val labelTop = chipTop + (chipHeight - TEXT_HEIGHT) / 2

        g.drawString(label, labelLeft, labelTop, Color.WHITE)
    }

    /**
     * Proportional mapping from frame to column. With waveWidth 66 and 100 frames, frame 50 lands
     * at waveLeft + 33.
     */
    private fun frameX(draft: VoiceMessageDraft, frame: Int): Int =
        waveLeft + (waveWidth.toDouble() * frame / draft.frames.size).roundToInt()

    /**
     * The inverse of frameX, rounded and clamped to 0..frames.size inclusive. A mouse at waveLeft
     * + 33 over 66 pixels and 100 frames gives frame 50, and points left of the area give 0.
     */
    private fun frameAt(draft: VoiceMessageDraft, mouseX: Double): Int =
        ((mouseX - waveLeft) / waveWidth * draft.frames.size)
            .roundToInt()
            .coerceIn(0, draft.frames.size)

    /**
     * Progress is scaled over the kept range only. trimStart 20, trimEnd 80 and progress 0.5 give
     * frame 50.
     */
    private fun playheadFrame(draft: VoiceMessageDraft, preview: VoiceMessageDraftPlayer): Int =
        draft.trimStart + ((draft.trimEnd - draft.trimStart) * preview.progress(draft)).roundToInt()

    /**
     * Each grab zone is the handle plus HANDLE_GRAB pixels on both sides. With trimLeft 20, START
     * covers 15 ≤ x < 22. START is tested first, so it wins when the two zones overlap on a very
     * short trim.
     */
    private fun handleAt(draft: VoiceMessageDraft, mouseX: Double): Handle? {
        val trimLeft = frameX(draft, draft.trimStart)
        val trimRight = frameX(draft, draft.trimEnd)

        return when {
            mouseX >= trimLeft - HANDLE_WIDTH - HANDLE_GRAB && mouseX < trimLeft + HANDLE_GRAB -> Handle.START
            mouseX >= trimRight - HANDLE_GRAB && mouseX < trimRight + HANDLE_WIDTH + HANDLE_GRAB -> Handle.END
            else -> null
        }
    }

    /**
     * The room is the kept span less 1 pixel per side. The chip takes its labelled width if that
     * fits, otherwise the 9-pixel icon-only width, otherwise it is not shown, and it is centred in
     * the room. With room 40 and a 20-pixel label, the width is 32 and left is trimLeft + 5.
     */
    private fun chip(draft: VoiceMessageDraft, preview: VoiceMessageDraftPlayer): Chip? {
        val trimLeft = frameX(draft, draft.trimStart)
        val trimRight = frameX(draft, draft.trimEnd)
        val room = trimRight - trimLeft - 2

        val label = chipLabel(draft, preview)
        val labelledWidth = CHIP_PADDING + GLYPH_WIDTH + CHIP_GAP + RenderUtil.getStringWidth(label) + CHIP_PADDING
        val iconOnlyWidth = CHIP_PADDING + GLYPH_WIDTH + CHIP_PADDING

        val withLabel = room >= labelledWidth

        val width = if (withLabel) {
            labelledWidth
        } else if (room >= iconOnlyWidth) {
            iconOnlyWidth
        } else return null

        return Chip(
            left = trimLeft + 1 + (room - width) / 2,
            width = width,
            label = if (withLabel) label else null,
        )
    }

    /**
     * While playing, the label shows the elapsed part of the trimmed duration; otherwise it shows
     * the whole trimmed duration.
     */
    private fun chipLabel(draft: VoiceMessageDraft, preview: VoiceMessageDraftPlayer): String {
        val length = if (preview.isPlaying)
            draft.trimmedDuration * preview.progress(draft)
        else
            draft.trimmedDuration

        return length.formatted()
    }

    /**
     * A null label means the chip is drawn with its icon only.
     */
    private data class Chip(val left: Int, val width: Int, val label: String?)

    private enum class Handle { START, END }

}

/**
 * Fills one pixel row of the part of [left, right) that lies inside the row bounds, and draws
 * nothing when they do not overlap.
 */
private fun GuiRenderContext.fillSpan(
    rowLeft: Int,
    rowRight: Int,
    top: Int,
    left: Int,
    right: Int,
    color: Color,
) {
    val from = maxOf(rowLeft, left)
    val to = minOf(rowRight, right)

    if (from >= to) return

    fill(from, top, to, top + 1, color)
}

/**
 * Formats as minutes and zero-padded seconds, so 75 seconds gives "1:15" and 3700 seconds gives
 * "61:40".
 */
private fun Duration.formatted(): String = "%d:%02d".format(inWholeMinutes, inWholeSeconds % 60)
