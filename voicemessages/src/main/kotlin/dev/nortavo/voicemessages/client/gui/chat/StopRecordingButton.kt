/*
 * Renders the stop button as a pulsing waveform blob behind a stop glyph, and stops the recorder
 * when clicked. Before each draw, advance turns the recorder's latest level into a smoothed 0..1
 * amplitude, using the real time since the previous frame, and feeds it to the waveform shape. The
 * amplitude, the shape and the last frame time persist between frames, so each draw continues the
 * animation from the one before.
 */
package dev.nortavo.voicemessages.client.gui.chat

import dev.nortavo.voicemessages.client.VoiceMessagesClient
import dev.nortavo.voicemessages.client.gui.render.WaveformShape
import dev.nortavo.voicemessages.client.gui.render.renderCircleWaveform
import dev.nortavo.voicemessages.client.gui.widget.AbstractWidget

import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.narration.NarratedElementType
import net.minecraft.client.gui.narration.NarrationElementOutput
import net.minecraft.network.chat.Component

import su.plo.lib.mod.client.render.gui.GuiCursor
import su.plo.lib.mod.client.render.gui.GuiRenderContext
import kotlin.math.exp
import kotlin.math.roundToInt

class StopRecordingButton(x: Int, y: Int, size: Int) : AbstractWidget(
    x,
    y,
    size,
    size,
    Component.translatable(STOP_KEY),
) {
    private val shape = WaveformShape()
    private var amplitude = 0f
    /**
     * Zero means no frame has been drawn yet, and advance treats that as the first frame.
     */
    private var lastFrameNanos = 0L

    init {
        tooltip = Tooltip.create(Component.translatable(STOP_KEY))
    }

    override fun extractWidgetRenderState(
        guiGraphics: GuiGraphicsExtractor,
        mouseX: Int,
        mouseY: Int,
        partialTick: Float,
    ) {
        val context = GuiRenderContext(guiGraphics)
        if (isHovered) {
            context.requestCursor(GuiCursor.POINTING_HAND)
        }

        // rounded down to an even size so the blob stays centered on the button
        val diameter = (width * BLOB_SCALE).roundToInt() / 2 * 2

        // Runs before drawing so the blob uses this frame's amplitude.
        advance()

        // The diameter is 3.5 times the width: at width 15, 52.5 rounds to 53 and then drops to
        // the even 52.
        context.renderCircleWaveform(
            x + width / 2, y + height / 2, width, diameter,
            amplitude, shape, BLOB_COLOR, BLOB_ALPHA,
        )

        // Drawn after the blob so the glyph sits on top; at size 20, the 8-pixel sprite starts 6
        // pixels in.
        context.blit(
            STOP_TEXTURE,
            x + (width - STOP_GLYPH_SIZE) / 2,
            y + (height - STOP_GLYPH_SIZE) / 2,
            STOP_GLYPH_SIZE,
            STOP_GLYPH_SIZE,
            0f,
            0f,
            STOP_TEXTURE_SIZE,
            STOP_TEXTURE_SIZE,
            STOP_TEXTURE_SIZE,
            STOP_TEXTURE_SIZE,
        )
    }

    /**
     * Stops only the recorder and leaves the session in place; nothing happens without a session
     * or recorder.
     */
    override fun handleClick(mouseX: Double, mouseY: Double) {
        VoiceMessagesClient.session?.recorder?.stop()
    }

    override fun updateWidgetNarration(output: NarrationElementOutput) {
        output.add(NarratedElementType.TITLE, message)
    }

    private fun advance() {
        val now = System.nanoTime()
        // The first frame has no previous time, so its delta is zero and the amplitude stays
        // unchanged.
        val deltaSeconds =
            if (lastFrameNanos == 0L) 0f else (now - lastFrameNanos) / 1_000_000_000f
        lastFrameNanos = now

        val levels = VoiceMessagesClient.session?.recorder?.recentLevels(1)
        val level = levels?.lastOrNull()?.toFloat() ?: 0f
        // Maps the level linearly from NOISE_FLOOR..LEVEL_CEILING onto 0..1: a level of 0.7 gives
        // 0.5, and anything at or below 0.5 gives 0.
        val target = ((level - NOISE_FLOOR) / (LEVEL_CEILING - NOISE_FLOOR)).coerceIn(0f, 1f)

        // exponential smoothing: fast rise, slow decay
        val timeConstant = if (target > amplitude) ATTACK_SECONDS else RELEASE_SECONDS
        // Each frame closes 1 - e^(-dt/tau) of the gap, which keeps the speed independent of frame
        // rate. At 60 fps a rise covers about 24% of the gap per frame and a fall about 5%.
        amplitude += (target - amplitude) * (1f - exp(-deltaSeconds / timeConstant))
        shape.advance(amplitude, deltaSeconds)
    }
}
