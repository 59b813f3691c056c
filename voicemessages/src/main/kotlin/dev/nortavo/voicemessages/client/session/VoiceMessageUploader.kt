/*
 * Uploads a draft: its trimmed frames encoded with Plasmo Voice's Opus encoder, each frame
 * encrypted with the voice connection's encryption (which the server's default encryption
 * decrypts), sent in chunks to the target's sender. Whatever goes wrong, a refusal, a timeout or a
 * lost connection, comes back as a failed result, not as a thrown error.
 */
package dev.nortavo.voicemessages.client.session

import dev.nortavo.voicemessages.channel.codec.SendFailure
import dev.nortavo.voicemessages.channel.codec.SendParameters
import dev.nortavo.voicemessages.client.VoiceMessagesClient
import dev.nortavo.voicemessages.client.channel.VoiceMessagesChannelClient
import dev.nortavo.voicemessages.client.record.VoiceMessageDraft
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import su.plo.voice.api.client.PlasmoVoiceClient

/** How an upload ended. */
public sealed interface UploadResult {
    /** The server stored the message and sent it on. */
    public object Sent : UploadResult

    /** The message was not sent; [message] is the server's, empty when it gave none. */
    public data class Failed(val failure: SendFailure, val message: String) : UploadResult
}

public class VoiceMessageUploader(
    private val voiceClient: PlasmoVoiceClient,
    private val channel: VoiceMessagesChannelClient,
) {
    /** Uploads the trimmed part of [draft] to [target] and waits for the server's answer. */
    public suspend fun upload(draft: VoiceMessageDraft, target: SendTarget): UploadResult {
        val response = try {
            val server = voiceClient.serverInfo.orElseThrow { IllegalStateException("Voice is not connected") }
            val encoder = voiceClient.createOpusEncoder()
            val frames = try {
                draft.encode(encoder)
            } finally {
                encoder.close()
            }
            channel.sendVoiceMessage(
                frames.map(server.encryption::encrypt),
                SendParameters(target.sender.name, target.arguments),
            )
        } catch (e: TimeoutCancellationException) {
            VoiceMessagesClient.logger.warn("The server did not answer a voice message upload in time")
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            VoiceMessagesClient.logger.warn("Failed to upload a voice message", e)
            null
        }

        return if (response?.messageId != null) {
            UploadResult.Sent
        } else {
            UploadResult.Failed(response?.failure ?: SendFailure.INTERNAL, response?.message.orEmpty())
        }
    }
}
