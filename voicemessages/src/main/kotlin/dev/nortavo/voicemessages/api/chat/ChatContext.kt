/*
 * What a sender knows about one message it is about to send: at least who records it.
 */
package dev.nortavo.voicemessages.api.chat

import su.plo.slib.api.server.entity.player.McServerPlayer

interface ChatContext {
    val player: McServerPlayer
}
