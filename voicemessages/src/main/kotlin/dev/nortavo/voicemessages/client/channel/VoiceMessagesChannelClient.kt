/*
 * Runs the voice-message protocol over a ChannelClient. A handshake sets up a session, and
 * uploads, suggestions and resolves each go through a request object that waits for one reply. The
 * session is shared state: sendVoiceMessage reads its maxChunkBytes and will not run without it,
 * while reset or a new handshake clears it. An upload splits frames into chunks and pushes all but
 * the last straight over the channel. It sends the last chunk through the upload request, and that
 * response is the result.
 * The file also declares the upload timeout, the pause between chunks and a logger, and groups
 * a list of byte-array frames into chunks bounded by a byte limit, keeping each frame whole.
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
import kotlinx.coroutines.delay
import java.util.UUID
import su.plo.slib.api.logging.McLoggerFactory
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class VoiceMessagesChannelClient(private val channel: ChannelClient) {
    private val handshakeRequest: ClientRequest<HandshakeRequest, HandshakeResponse> =
        HandshakeClientRequest(channel, "handshake", DEFAULT_TIMEOUT)
    /**
     * Only the final chunk of an upload goes through this request, and it waits for the server's
     * SendResponse using UPLOAD_TIMEOUT instead of DEFAULT_TIMEOUT.
     */
    private val uploadRequest: ClientRequest<UploadRequest, SendResponse> =
        UploadClientRequest(channel, "upload_chunk", UPLOAD_TIMEOUT)
    private val suggestRequest: ClientRequest<SuggestRequest, SuggestResponse> =
        SuggestClientRequest(channel, "suggest", DEFAULT_TIMEOUT)
    private val resolveRequest: ClientRequest<ResolveRequest, SendResponse> =
        ResolveClientRequest(channel, "resolve", DEFAULT_TIMEOUT)

    /**
     * Volatile so that a read from another thread sees the latest value written by handshake or
     * reset.
     */
    @Volatile
    var session: HandshakeResponse? = null
        private set

    suspend fun handshake(): HandshakeResponse? {
        // Cleared first so that, if the request below throws (for example on timeout), no old
        // session survives and sendVoiceMessage fails fast.
        session = null
        val response = handshakeRequest(HandshakeRequest(MIN_PROTOCOL_VERSION, PROTOCOL_VERSION))

        // The session is kept only when isProtocolCompatible accepts the server's version range;
        // otherwise the warning is logged and both the session and the return value are null.
        session = response.takeIf {
            isProtocolCompatible(it.protocolVersion, it.minProtocolVersion)
        } ?: run {
            logger.warn(
                "Voice messages protocol mismatch: server supports {}..{}, this mod supports {}..{}",
                response.minProtocolVersion,
                response.protocolVersion,
                MIN_PROTOCOL_VERSION,
                PROTOCOL_VERSION,
            )
            null
        }

        return session
    }

    suspend fun sendVoiceMessage(frames: List<ByteArray>, send: SendParameters): SendResponse? {
        if (frames.isEmpty()) {
            throw IllegalArgumentException("No frames to send")
        }

        // handshake must have succeeded first; after reset or a failed handshake this throws.
        val current = session ?: throw IllegalStateException("No voice messages session")
        // One id is shared by every chunk of this message, and each chunk carries its own index.
        val uploadId = UUID.randomUUID().toString()
        // Example: three chunks send indices 0 and 1 without a reply, then index 2 goes through
        // uploadRequest with the send parameters. A single chunk skips the loop entirely.
        val chunks = frames.chunkedByBytes(current.maxChunkBytes)

        // every chunk but the last is sent without waiting for a response
        chunks.dropLast(1).forEachIndexed { index, chunk ->
            channel.send(
                ChannelMessageRequest(
                    channel = "upload_chunk",
                    payload = channelMsgPack.encodeToByteArray(
                        UploadRequest.serializer(),
                        UploadRequest(uploadId = uploadId, index = index, frames = chunk),
                    ),
                ),
            )
            // This pause also follows the last unacknowledged chunk, so the final request waits
            // one interval too.
            delay(CHUNK_INTERVAL)
        }

        return uploadRequest(
            UploadRequest(
                uploadId = uploadId,
                index = chunks.lastIndex,
                frames = chunks.last(),
                send = send,
            ),
        )
    }

    suspend fun suggest(senderName: String, arguments: String): SuggestResponse {
        return suggestRequest(SuggestRequest(senderName, arguments))
    }

    suspend fun resolve(senderName: String, arguments: String): SendResponse {
        return resolveRequest(ResolveRequest(senderName, arguments))
    }

    /**
     * Until the next handshake, sendVoiceMessage throws because no session is left.
     */
    fun reset() {
        session = null
        channel.reset()
    }
}

private val UPLOAD_TIMEOUT = 15.toDuration(DurationUnit.SECONDS)

private val CHUNK_INTERVAL = 10.toDuration(DurationUnit.MILLISECONDS)

private val logger = McLoggerFactory.createLogger("pv-addon-voice-messages")

/**
 * Groups frames into chunks of at most [maxBytes] bytes without splitting any frame;
 * a frame larger than [maxBytes] gets a chunk of its own.
 */
internal fun List<ByteArray>.chunkedByBytes(maxBytes: Int): List<List<ByteArray>> {
    val chunks = mutableListOf<List<ByteArray>>()
    var chunk = mutableListOf<ByteArray>()
    var bytes = 0

    for (frame in this) {
        // A frame starts a new chunk only when the current one already holds something and would
        // overflow. With maxBytes 10 and frames of 6, 6 and 12 bytes the result is [[6], [6],
        // [12]]. An empty input yields an empty list.
        if (chunk.isNotEmpty() && bytes + frame.size > maxBytes) {
            chunks += chunk
            chunk = mutableListOf()
            bytes = 0
        }

        chunk += frame
        bytes += frame.size
    }

    if (chunk.isNotEmpty()) {
        chunks += chunk
    }

    return chunks
}
