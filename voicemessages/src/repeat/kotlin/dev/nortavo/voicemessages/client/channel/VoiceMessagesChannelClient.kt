/*
 * Typed request layer over one plugin channel. Each route is bound once to a ClientRequest. The
 * handshake stores the server's reply as the session, and uploads split audio frames into chunks
 * sized by that session's limit. Sending needs a successful handshake first; reset, or a failed
 * protocol check, clears the session.
 */
package dev.nortavo.voicemessages.client.channel

import dev.nortavo.voicemessages.channel.codec.ChannelMessageRequest
import dev.nortavo.voicemessages.channel.codec.ClientRequest
import dev.nortavo.voicemessages.channel.codec.HandshakeRequest
import dev.nortavo.voicemessages.channel.codec.HandshakeResponse
import dev.nortavo.voicemessages.channel.codec.MIN_PROTOCOL_VERSION
import dev.nortavo.voicemessages.channel.codec.PROTOCOL_VERSION
import dev.nortavo.voicemessages.channel.codec.ResolveRequest
import dev.nortavo.voicemessages.channel.codec.SendParameters
import dev.nortavo.voicemessages.channel.codec.SendResponse
import dev.nortavo.voicemessages.channel.codec.SuggestRequest
import dev.nortavo.voicemessages.channel.codec.SuggestResponse
import dev.nortavo.voicemessages.channel.codec.UploadRequest
import dev.nortavo.voicemessages.channel.codec.channelMsgPack
import dev.nortavo.voicemessages.channel.codec.isProtocolCompatible

import java.util.UUID

import kotlinx.coroutines.delay

class VoiceMessagesChannelClient internal constructor(
    private val channel: ChannelClient,
) {
    private val handshakeRequest: ClientRequest<HandshakeRequest, HandshakeResponse> =
        channel.request(route = "handshake", timeout = DEFAULT_TIMEOUT)
    private val uploadRequest: ClientRequest<UploadRequest, SendResponse> =
        channel.request(route = "upload_chunk", timeout = UPLOAD_TIMEOUT)
    private val suggestRequest: ClientRequest<SuggestRequest, SuggestResponse> =
        channel.request(route = "suggest", timeout = DEFAULT_TIMEOUT)
    private val resolveRequest: ClientRequest<ResolveRequest, SendResponse> =
        channel.request(route = "resolve", timeout = DEFAULT_TIMEOUT)

    @Volatile
    var session: HandshakeResponse? = null
        private set

    suspend fun handshake(): HandshakeResponse? {
        // Cleared first, so that a send during the handshake fails fast instead of using limits
        // from an earlier connection.
        session = null

        val handshakeResponse =
            handshakeRequest(
                HandshakeRequest(
                    minProtocolVersion = MIN_PROTOCOL_VERSION,
                    protocolVersion = PROTOCOL_VERSION
                )
            )

        val response =
            if (isProtocolCompatible(handshakeResponse.protocolVersion, handshakeResponse.minProtocolVersion)) {
                handshakeResponse
            } else {
                logger.warn(
                    "Voice messages protocol mismatch: server supports {}..{}, this mod supports {}..{}",
                    handshakeResponse.minProtocolVersion, handshakeResponse.protocolVersion,
                    MIN_PROTOCOL_VERSION, PROTOCOL_VERSION,
                )
                null
            }

        session = response
        return session
    }

    suspend fun sendVoiceMessage(
        frames: List<ByteArray>,
        send: SendParameters,
    ): SendResponse {
        require(frames.isNotEmpty()) { "No frames to send" }
        // Reads the volatile field once, so a concurrent reset cannot change the chunk size
        // partway through an upload.
        val session = checkNotNull(session) { "No voice messages session" }
        val uploadId = UUID.randomUUID().toString()

        // Groups frames by maxChunkBytes. For example, with three chunks, indices 0 and 1 are sent
        // without waiting for a reply. Index 2 carries the send parameters and waits for the
        // SendResponse.
        val chunks = frames.chunkedByBytes(session.maxChunkBytes)

        // Send all but the last chunk without expecting a response...
        chunks.dropLast(1).forEachIndexed { index, chunk ->
            val chunkRequest = UploadRequest(uploadId, index, chunk)
            val body = channelMsgPack.encodeToByteArray(UploadRequest.serializer(), chunkRequest)
            // Sent with the route name as requestId, and no reply is awaited for these
            // intermediate chunks.
            channel.send(ChannelMessageRequest(requestId = "upload_chunk", body = body))
            // Spaces out intermediate sends by CHUNK_INTERVAL instead of sending them back to
            // back.
            delay(CHUNK_INTERVAL)
        }

        // The last chunk waits for the response...
        val uploadRequest =
            UploadRequest(
                uploadId = uploadId,
                chunkIndex = chunks.lastIndex,
                bytes = chunks.last(),
                send = send
            )
        // Bound with UPLOAD_TIMEOUT rather than DEFAULT_TIMEOUT, and its response stands for the
        // whole upload.
        return this.uploadRequest(uploadRequest)
    }

    suspend fun suggest(senderName: String, arguments: String): SuggestResponse =
        suggestRequest(SuggestRequest(senderName, arguments))

    suspend fun resolve(senderName: String, arguments: String): SendResponse =
        resolveRequest(ResolveRequest(senderName, arguments))

    /**
     * Clears the handshake session and the channel's own state; handshake must succeed again
     * before anything can be sent.
     */
    fun reset() {
        session = null
        channel.reset()
    }
}
