/*
 * Sizing and colour constants for the suggestion list, which shows at most eight rows.
 */
package dev.nortavo.voicemessages.client.gui.menu

import java.awt.Color

internal const val MAX_VISIBLE_SUGGESTIONS = 8

private const val SUGGESTION_LINE_START_OFFSET = 1

internal val SUGGESTION_COLOR = Color(0xAAAAAA)
internal val SELECTED_SUGGESTION_COLOR = CURRENT_TARGET_COLOR
