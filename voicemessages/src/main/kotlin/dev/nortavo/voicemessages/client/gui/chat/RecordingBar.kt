/*
 * Lays out the recording controls in one row: the stop button, the elapsed time, and a cancel
 * button that discards the recording. All three are built at the bar's origin, and init then shifts
 * them rightwards. The bar is created with width zero, so init also sets the width to cover all
 * three.
 */
package dev.nortavo.voicemessages.client.gui.chat

import dev.nortavo.voicemessages.client.VoiceMessagesClient
import dev.nortavo.voicemessages.client.gui.widget.CompositeWidget
import dev.nortavo.voicemessages.client.gui.widget.TextButton

import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.network.chat.Component

class RecordingBar(x: Int, y: Int, height: Int) : CompositeWidget(x, y, 0, height, Component.empty()) {
    private val stop = StopRecordingButton(x, y, height)
    private val elapsed = ElapsedTimeWidget(x, y, height)
    private val cancel = TextButton(
        x, y, height,
        CANCEL_KEY,
        CANCEL_COLOR,
        CANCEL_HOVER_COLOR,
        { VoiceMessagesClient.session?.discard() },
    )

    override val children: List<AbstractWidget> = listOf(stop, elapsed, cancel)

    init {
        cancel.tooltip = Tooltip.create(Component.translatable(CANCEL_TOOLTIP_KEY))

        // Stop is as wide as the height, so at height 20 the timer starts at x + 26.
        elapsed.x = stop.x + stop.width + WIDGETS_GAP
        cancel.x = elapsed.x + elapsed.width + CANCEL_GAP

        // The width is measured from x, so it covers both gaps and all three widgets.
        width = cancel.x + cancel.width - x
    }
}
