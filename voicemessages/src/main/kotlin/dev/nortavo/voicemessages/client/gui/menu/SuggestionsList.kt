/*
 * Shows a scrollable list of suggestions from a SuggestResponse, at most eight rows at a time,
 * tracking a scroll offset and a selected index. Rendering selects the hovered row when the mouse
 * moves, a click selects a row and reports it through onUse, and cycle moves the selection from
 * the keyboard. The selection feeds applied and cursorAfterUse, which splice the choice into
 * originalContents.
 */
package dev.nortavo.voicemessages.client.gui.menu

import dev.nortavo.voicemessages.channel.codec.SuggestResponse
import dev.nortavo.voicemessages.client.gui.widget.AbstractWidget
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.narration.NarratedElementType
import net.minecraft.client.gui.narration.NarrationElementOutput
import net.minecraft.client.sounds.SoundManager
import net.minecraft.network.chat.Component
import su.plo.lib.mod.client.render.gui.GuiCursor
import su.plo.lib.mod.client.render.gui.GuiRenderContext
import kotlin.math.max
import kotlin.math.min

class SuggestionsList(
    private val originalContents: String,
    private val response: SuggestResponse,
    private val onHover: () -> Unit,
    private val onUse: (SuggestionsList) -> Unit,
) : AbstractWidget(0, 0, 0, 0, Component.empty()) {

    private var offset = 0
    private var current = 0

    var tabCycles: Boolean = false
        private set

    val items: List<String>
        get() = response.suggestions

    val visibleCount: Int
        get() = min(items.size, MAX_VISIBLE_SUGGESTIONS)

    /**
     * Keeps originalContents up to replaceFrom and appends the selection, e.g. "/vm he" with
     * replaceFrom 4 and "hello" gives "/vm hello", and cursorAfterUse is then 4 + 5 = 9.
     */
    val applied: String
        get() = originalContents.take(response.replaceFrom) + items[current]

    val cursorAfterUse: Int
        get() = response.replaceFrom + items[current].length

    private val canScrollUp: Boolean
        get() = offset > 0

    private val canScrollDown: Boolean
        get() = items.size > offset + visibleCount

    /**
     * Largest offset that still fills the window, e.g. 12 items give 4 and fewer than eight give
     * 0.
     */
    private val maxOffset: Int
        get() = max(items.size - MAX_VISIBLE_SUGGESTIONS, 0)

    override fun extractWidgetRenderState(
        guiGraphics: GuiGraphicsExtractor,
        mouseX: Int,
        mouseY: Int,
        partialTick: Float,
    ) {
        val ctx = GuiRenderContext(guiGraphics)

        val hovered = rowAt(mouseY.toDouble()).takeIf { isHovered }
        if (hover(hovered, mouseX, mouseY)) onHover()
        if (hovered != null) ctx.requestCursor(GuiCursor.POINTING_HAND)

        repeat(visibleCount) { row ->
            val index = offset + row
            val top = y + row * ITEM_HEIGHT
            ctx.fillRow(x, top, right, false)
            ctx.drawString(
                items[index],
                x + TEXT_PADDING,
                textY(top),
                if (index == current) SELECTED_SUGGESTION_COLOR else SUGGESTION_COLOR,
            )
        }

        if (canScrollUp) ctx.fillScrollMarker(x, right, y - 1)
        if (canScrollDown) ctx.fillScrollMarker(x, right, bottom - 1)
    }

    override fun handleClick(mouseX: Double, mouseY: Double) {
        use(mouseY)
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        // scrollY is clamped to ±1, so one event moves at most one row, and upward scroll lowers
        // the offset; toInt truncates, so offset 3 with scrollY -0.5 gives 3.5, which stays 3.
        offset = (offset - scrollY.coerceIn(-1.0, 1.0)).toInt().coerceIn(0, maxOffset)
        return true
    }

    override fun playDownSound(soundManager: SoundManager) = Unit

    override fun updateWidgetNarration(output: NarrationElementOutput) {
        output.add(NarratedElementType.TITLE, Component.literal(items[current]))
    }

    fun cycle(delta: Int, tabCycles: Boolean = this.tabCycles) {
        this.tabCycles = tabCycles

        select(current + delta)

        // Keeps the selection in view: with 10 items and offset 0, delta -1 from 0 wraps to 9,
        // past the window, so offset becomes 9 + 1 - 8 = 2.
        if (current < offset) offset = current.coerceIn(0, maxOffset)
        else if (current > offset + MAX_VISIBLE_SUGGESTIONS - 1) offset = (current + 1 - MAX_VISIBLE_SUGGESTIONS).coerceIn(0, maxOffset)
    }

    fun markUsed() {
        tabCycles = true
    }

    /**
     * Selects the hovered row only if the pointer moved since the last frame, so a still mouse
     * does not undo keyboard cycling; the Int.MIN_VALUE start makes the first frame count as a
     * move.
     */
    private fun hover(index: Int?, mouseX: Int, mouseY: Int): Boolean {
        val moved = mouseX != lastMouseX || mouseY != lastMouseY
        lastMouseX = mouseX
        lastMouseY = mouseY

        if (moved && index != null) {
            select(offset + index)
            return true
        }

        return false
    }

    private fun use(mouseY: Double) {
        select(offset + rowAt(mouseY))
        onUse(this)
    }

    /**
     * Wraps with mod, so -1 becomes the last item; items must not be empty.
     */
    private fun select(index: Int) {
        current = index.mod(items.size)
    }

    private fun rowAt(mouseY: Double) =
        ((mouseY - y) / ITEM_HEIGHT).toInt()

    private var lastMouseX = Int.MIN_VALUE
    private var lastMouseY = Int.MIN_VALUE
}
