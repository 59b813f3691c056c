/*
 * Wires the voice-message request channel: it registers handlers for "handshake", "suggest",
 * "resolve" and "upload_chunk" on a ChannelServer. The upload handler also gets a chunk size limit
 * and an uploads tracker. The private helpers turn a sender name and an argument string into a
 * checked ChatContext. They also decrypt, decode, store and send uploaded frames. Each failure
 * maps to a SendFailure inside a SendResponse.
 */
package dev.nortavo.voicemessages.channel.server

import dev.nortavo.voicemessages.AddonConfig
import dev.nortavo.voicemessages.VoiceMessagesAddon
import dev.nortavo.voicemessages.api.VoiceMessagesAPI
import dev.nortavo.voicemessages.api.chat.ChatContext
import dev.nortavo.voicemessages.api.chat.ChatMessageSender
import dev.nortavo.voicemessages.channel.VoiceMessageUploads
import dev.nortavo.voicemessages.channel.codec.ArgumentInfo
import dev.nortavo.voicemessages.channel.codec.ClientRequestHandler
import dev.nortavo.voicemessages.channel.codec.HandshakeRequest
import dev.nortavo.voicemessages.channel.codec.HandshakeResponse
import dev.nortavo.voicemessages.channel.codec.MIN_PROTOCOL_VERSION
import dev.nortavo.voicemessages.channel.codec.PROTOCOL_VERSION
import dev.nortavo.voicemessages.channel.codec.ResolveRequest
import dev.nortavo.voicemessages.channel.codec.SuggestRequest
import dev.nortavo.voicemessages.channel.codec.SuggestResponse
import dev.nortavo.voicemessages.channel.codec.UploadRequest
import dev.nortavo.voicemessages.channel.codec.SendFailure
import dev.nortavo.voicemessages.channel.codec.SendParameters
import dev.nortavo.voicemessages.channel.codec.SendResponse
import dev.nortavo.voicemessages.channel.codec.SenderInfo
import dev.nortavo.voicemessages.command.dsl.ArgumentsParseResult
import dev.nortavo.voicemessages.command.dsl.parseArguments
import dev.nortavo.voicemessages.command.dsl.suggestArguments
import dev.nortavo.voicemessages.record.createVoiceMessage
import dev.nortavo.voicemessages.util.extension.toJson
import dev.nortavo.voicemessages.util.extension.canRecordWith

import su.plo.slib.api.server.entity.player.McServerPlayer
import su.plo.voice.api.server.PlasmoVoiceServer
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.future.await

/**
 * Passed to the uploads tracker created on each registration.
 */
private val UPLOAD_EXPIRE_AFTER = 30.toDuration(DurationUnit.SECONDS)

/**
 * Registers the voice message request handlers on this channel server.
 */
fun ChannelServer.registerVoiceMessagesHandler(
    voiceServer: PlasmoVoiceServer,
    api: VoiceMessagesAPI,
    config: () -> AddonConfig,
) {
    // Uses the voice server's MTU as the chunk limit; if the config or its voice section is null,
    // this falls back to 1024.
    val maxChunkSize = voiceServer.config?.voice()?.mtuSize() ?: 1024
    // One tracker is created per registration and is handed only to the upload_chunk handler.
    val uploads = VoiceMessageUploads(UPLOAD_EXPIRE_AFTER)

    registerRequestHandler(
        "handshake",
        HandshakeRequestHandler(config, api),
    )
    registerRequestHandler(
        "suggest",
        SuggestRequestHandler(api),
    )
    registerRequestHandler(
        "resolve",
        ResolveRequestHandler(api),
    )
    registerRequestHandler(
        "upload_chunk",
        UploadChunkRequestHandler(config, maxChunkSize, this, uploads, voiceServer, api),
    )
}

/**
 * A failed response carries no message id, only the failure and its optional text.
 */
private fun ResolveResult.Failed.toResponse(): SendResponse =
    SendResponse(failure = failure, message = message)

/** Builds a [SenderInfo] describing [sender] and its arguments. */
private fun senderInfo(player: McServerPlayer, name: String, sender: ChatMessageSender<*>): SenderInfo =
    SenderInfo(
        name = name,
        displayNameJson = sender.displayName(player)?.toJson(),
        arguments = sender.createArguments().map {
            // An argument whose display name is null gets a null JSON display name rather than
            // being dropped.
            ArgumentInfo(it.name, it.displayName(player)?.toJson())
        },
    )

/** Looks up a [ChatMessageSender] by [name], but only if [player] may record with it. */
private fun findSender(
    api: VoiceMessagesAPI,
    player: McServerPlayer,
    name: String,
): ChatMessageSender<*>? =
    api.messageSenderRegistry.getSender(name)
        ?.takeIf { player.canRecordWith(name) }

/** Resolves the [ChatContext] for a send request, applying permission and argument checks. */
private suspend fun resolveContext(
    api: VoiceMessagesAPI,
    player: McServerPlayer,
    senderName: String,
    arguments: String,
): ResolveResult {
    // Permission is checked before the registry lookup. So a player who lacks permission gets
    // NO_PERMISSION even for a sender name that does not exist.
    if (!player.canRecordWith(senderName)) {
        return ResolveResult.Failed(SendFailure.NO_PERMISSION)
    }

    // The as? cast only checks the erased type, so in practice it fails only when the lookup
    // returns null, which yields UNKNOWN_SENDER.
    @Suppress("UNCHECKED_CAST")
    val sender = api.messageSenderRegistry.getSender(senderName) as? ChatMessageSender<ChatContext>
        ?: return ResolveResult.Failed(SendFailure.UNKNOWN_SENDER)

    // A parse failure and an exception from the asynchronous createContext both become
    // BAD_ARGUMENTS. The first carries the parser's message and the second the exception's
    // message.
    val context = when (val parsedArguments = player.parseArguments(sender.createArguments(), arguments)) {
        is ArgumentsParseResult.Parsed -> runCatching { sender.createContext(parsedArguments.context).await() }
            .getOrElse { error ->
                VoiceMessagesAddon.logger.debug("Failed to create context of \"{}\" for {}", senderName, player.name, error)
                // The non-local return leaves resolveContext entirely, so no later check runs.
                return ResolveResult.Failed(SendFailure.BAD_ARGUMENTS, error.message)
            }

        is ArgumentsParseResult.Failed -> return ResolveResult.Failed(
            SendFailure.BAD_ARGUMENTS,
            parsedArguments.message,
        )
    }

    // A second permission check runs against the built context, so a sender can refuse specific
    // targets or arguments.
    if (!sender.canSendMessage(context)) {
        return ResolveResult.Failed(SendFailure.NO_PERMISSION)
    }

    return ResolveResult.Resolved(sender, context)
}

/** Decrypts and decodes an uploaded voice message, stores it and sends it through the resolved sender. */
private suspend fun sendVoiceMessage(
    plasmoServer: PlasmoVoiceServer,
    api: VoiceMessagesAPI,
    player: McServerPlayer,
    send: SendParameters,
    frames: List<ByteArray>,
): SendResponse {
    // A resolve failure is returned as-is, before any frame is touched.
    val (sender, context) = when (val resolved = resolveContext(api, player, send.senderName, send.arguments)) {
        is ResolveResult.Resolved -> resolved
        is ResolveResult.Failed -> return resolved.toResponse()
    }

    // Frames arrive encrypted with the server's default encryption; decrypt them before decoding.
    val decrypted = try {
        // If any single frame fails to decrypt, the whole message is rejected.
        frames.map(plasmoServer.defaultEncryption::decrypt)
    } catch (error: Throwable) {
        VoiceMessagesAddon.logger.debug("Failed to decrypt a voice message from {}", player.name, error)
        // Decryption errors are treated as bad client input and logged only at debug level.
        return SendResponse(failure = SendFailure.BAD_REQUEST)
    }

    // Decode errors come after successful decryption, so they are reported as INTERNAL and logged
    // as warnings.
    val message = try {
        createVoiceMessage(plasmoServer, decrypted)
    } catch (error: Throwable) {
        VoiceMessagesAddon.logger.warn("Failed to decode a voice message from ${player.name}", error)
        return SendResponse(failure = SendFailure.INTERNAL)
    }

    // The save is awaited before sending, so the message is stored before it goes out. A failed
    // save future throws out of this function instead of returning a response.
    api.messageStorage.save(message).await()
    sender.sendVoiceMessage(context, message)

    // On success the response holds only the message id as a string.
    return SendResponse(message.id.toString())
}

/** Each uploaded frame holds 20 ms of audio. */
private const val FRAME_DURATION_MS = 20L

/** The outcome of [resolveContext]: the sender with its context, or the failure to reply with. */
private sealed interface ResolveResult {
    data class Resolved(val sender: ChatMessageSender<ChatContext>, val context: ChatContext) : ResolveResult

    class Failed(val failure: SendFailure, val message: String? = null) : ResolveResult
}

/** Answers with the protocol versions, the limits and the senders the player may record with. */
private class HandshakeRequestHandler(
    private val config: () -> AddonConfig,
    private val api: VoiceMessagesAPI,
) : ClientRequestHandler<HandshakeRequest, HandshakeResponse> {
    override suspend fun invoke(player: McServerPlayer, request: HandshakeRequest): HandshakeResponse {
        val settings = config()
        return HandshakeResponse(
            minProtocolVersion = MIN_PROTOCOL_VERSION,
            protocolVersion = PROTOCOL_VERSION,
            maxChunkBytes = settings.maxChunkBytes,
            maxDurationMs = settings.maxDuration.inWholeMilliseconds,
            senders = api.messageSenderRegistry.getSenderNames().mapNotNull { name ->
                findSender(api, player, name)?.let { senderInfo(player, name, it) }
            },
        )
    }
}

/** Suggests completions for the argument being typed; none for a sender the player may not use. */
private class SuggestRequestHandler(
    private val api: VoiceMessagesAPI,
) : ClientRequestHandler<SuggestRequest, SuggestResponse> {
    override suspend fun invoke(player: McServerPlayer, request: SuggestRequest): SuggestResponse {
        val sender = findSender(api, player, request.senderName)
            ?: return SuggestResponse(request.arguments.length, emptyList())
        return player.suggestArguments(sender.createArguments(), request.arguments)
    }
}

/** Checks a target before the upload; an empty response means it resolves. */
private class ResolveRequestHandler(
    private val api: VoiceMessagesAPI,
) : ClientRequestHandler<ResolveRequest, SendResponse> {
    override suspend fun invoke(player: McServerPlayer, request: ResolveRequest): SendResponse =
        when (val resolved = resolveContext(api, player, request.senderName, request.arguments)) {
            is ResolveResult.Resolved -> SendResponse()
            is ResolveResult.Failed -> resolved.toResponse()
        }
}

/**
 * Collects the chunks of an upload; the chunk that carries the send parameters stores and sends the
 * message. A chunk over [maxChunkSize] bytes of frames drops its upload.
 */
private class UploadChunkRequestHandler(
    private val config: () -> AddonConfig,
    private val maxChunkSize: Int,
    private val channelServer: ChannelServer,
    private val uploads: VoiceMessageUploads,
    private val voiceServer: PlasmoVoiceServer,
    private val api: VoiceMessagesAPI,
) : ClientRequestHandler<UploadRequest, SendResponse> {
    override suspend fun invoke(player: McServerPlayer, request: UploadRequest): SendResponse? {
        if (request.frames.sumOf { it.size } > maxChunkSize) {
            VoiceMessagesAddon.logger.debug("Refused an upload chunk over {} bytes on {}", maxChunkSize, channelServer.channelKey)
            uploads.discard(player.name, request.uploadId)
            return SendResponse(failure = SendFailure.BAD_REQUEST)
        }
        val send = request.send
        val frames = when (val progress = uploads.add(player.name, request.uploadId, request.index, request.frames, send != null)) {
            VoiceMessageUploads.Progress.Pending -> return null
            VoiceMessageUploads.Progress.Invalid -> return SendResponse(failure = SendFailure.BAD_REQUEST)
            is VoiceMessageUploads.Progress.Complete -> progress.frames
        }
        if (frames.size * FRAME_DURATION_MS > config().maxDuration.inWholeMilliseconds) {
            return SendResponse(failure = SendFailure.BAD_REQUEST)
        }
        return sendVoiceMessage(voiceServer, api, player, send!!, frames)
    }
}
