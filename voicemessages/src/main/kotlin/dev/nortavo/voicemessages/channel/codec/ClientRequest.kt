/*
 * The two ends of one route: the client's request object that sends a request and waits for its
 * reply, and the server's handler that answers it.
 */
package dev.nortavo.voicemessages.channel.codec

import su.plo.slib.api.server.entity.player.McServerPlayer

/** Sends [Request] on its route and returns the server's reply. */
fun interface ClientRequest<Request, Response> {
    suspend operator fun invoke(request: Request): Response
}

/** Answers a [Request] from [player]; a null result sends no reply. */
fun interface ClientRequestHandler<Request, Response> {
    suspend operator fun invoke(player: McServerPlayer, request: Request): Response?
}
