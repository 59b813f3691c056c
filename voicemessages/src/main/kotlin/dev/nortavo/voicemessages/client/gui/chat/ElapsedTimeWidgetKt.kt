/*
 * Reads the recorder's elapsed time, which is zero without a session or recorder, and formats it
 * as zero-padded minutes and seconds, so 125 seconds becomes 02:05.
 */
package dev.nortavo.voicemessages.client.gui.chat

import dev.nortavo.voicemessages.client.VoiceMessagesClient
import kotlin.time.Duration

internal const val WIDEST_ELAPSED = "00:00"

internal fun elapsed(): Duration = VoiceMessagesClient.session?.recorder?.elapsed ?: Duration.ZERO

internal fun formatted(elapsed: Duration): String =
    "%02d:%02d".format(elapsed.inWholeMinutes, elapsed.inWholeSeconds % 60)
