/*
 * Holds the recording bar's cancel text keys, the pixel gaps between its widgets, and its danger
 * colours, with the hover colour being a 0.5 tint of the normal one.
 */
package dev.nortavo.voicemessages.client.gui.chat

import dev.nortavo.voicemessages.client.gui.render.DANGER_COLOR
import dev.nortavo.voicemessages.client.gui.render.tint

internal const val CANCEL_KEY = "pv.addon.voice_messages.chat.cancel"
internal const val CANCEL_TOOLTIP_KEY = "pv.addon.voice_messages.chat.cancel.tooltip"

internal const val WIDGETS_GAP = 6

internal const val CANCEL_GAP = 12

internal val CANCEL_COLOR = DANGER_COLOR
internal val CANCEL_HOVER_COLOR = CANCEL_COLOR.tint(0.5f)
