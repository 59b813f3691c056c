/*
 * The wire form of the voice-message plugin channel. Every message is MessagePack: the client sends
 * a ChannelMessageRequest naming a route (its `channel`), with the route's request encoded again as
 * its payload; the server answers a request that carries a request id with a ChannelMessage holding
 * the same id and the encoded response.
 */
package dev.nortavo.voicemessages.channel.codec

import com.ensarsarajcic.kotlinx.serialization.msgpack.MsgPack
import kotlinx.serialization.Serializable

/** The newest protocol version this build speaks. */
const val PROTOCOL_VERSION = 1

/** The oldest protocol version this build still speaks. */
const val MIN_PROTOCOL_VERSION = 1

/** The format of every message on the channel, outer envelopes and payloads alike. */
val channelMsgPack: MsgPack = MsgPack()

/**
 * Whether a peer that speaks [minProtocolVersion]..[protocolVersion] shares a version with this
 * build's [MIN_PROTOCOL_VERSION]..[PROTOCOL_VERSION].
 */
fun isProtocolCompatible(protocolVersion: Int, minProtocolVersion: Int): Boolean =
    minProtocolVersion <= PROTOCOL_VERSION && protocolVersion >= MIN_PROTOCOL_VERSION

/**
 * Client to server: [payload] is the encoded request of route [channel]; without [requestId] no
 * reply comes.
 */
@Serializable
class ChannelMessageRequest(
    val channel: String,
    val requestId: String? = null,
    val payload: ByteArray,
)

/** Server to client: the encoded response to the request that carried [requestId]. */
@Serializable
class ChannelMessage(
    val requestId: String,
    val payload: ByteArray,
)

@Serializable
data class HandshakeRequest(
    val minProtocolVersion: Int,
    val protocolVersion: Int,
)

/** The server's protocol versions, its upload limits and the senders the player may record with. */
@Serializable
data class HandshakeResponse(
    val minProtocolVersion: Int,
    val protocolVersion: Int,
    val maxChunkBytes: Int,
    val maxDurationMs: Long,
    val senders: List<SenderInfo>,
)

/** A sender as the client shows it; display names are JSON text components. */
@Serializable
data class SenderInfo(
    val name: String,
    val displayNameJson: String?,
    val arguments: List<ArgumentInfo>,
)

@Serializable
data class ArgumentInfo(
    val name: String,
    val displayNameJson: String?,
)

/** Asks for suggestions for the partly typed [arguments] of sender [senderName]. */
@Serializable
data class SuggestRequest(
    val senderName: String,
    val arguments: String,
)

/** [suggestions] replace the arguments text from index [replaceFrom] on. */
@Serializable
data class SuggestResponse(
    val replaceFrom: Int,
    val suggestions: List<String>,
)

/** Checks that [arguments] name a target that sender [senderName] can send to. */
@Serializable
data class ResolveRequest(
    val senderName: String,
    val arguments: String,
)

/** Where an uploaded message goes. */
@Serializable
data class SendParameters(
    val senderName: String,
    val arguments: String,
)

/**
 * One chunk of upload [uploadId]: chunks come with [index] 0, 1, 2, ..., and the last one carries
 * [send].
 */
@Serializable
class UploadRequest(
    val uploadId: String,
    val index: Int,
    val frames: List<ByteArray>,
    val send: SendParameters? = null,
)

/** Either the stored message's id, or the [failure] with the server's optional [message]. */
@Serializable
data class SendResponse(
    val messageId: String? = null,
    val failure: SendFailure? = null,
    val message: String? = null,
)

@Serializable
enum class SendFailure {
    NO_PERMISSION,
    UNKNOWN_SENDER,
    BAD_ARGUMENTS,
    BAD_REQUEST,
    INTERNAL,
}
