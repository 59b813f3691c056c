/*
 * Runs one voice message workflow built from a server handshake. It holds a recorder capped at the
 * server's maximum duration, a preview player for the draft, the senders offered, and the current
 * target. Uploads, suggestions and resolution run on the supplied coroutine scope, and their
 * callbacks are posted back to the client thread through Minecraft.execute. The recorder is
 * registered on the voice event bus when the session is built and stays there until close is
 * called.
 */
package dev.nortavo.voicemessages.client.session

import dev.nortavo.voicemessages.channel.codec.HandshakeResponse
import dev.nortavo.voicemessages.channel.codec.SendFailure
import dev.nortavo.voicemessages.channel.codec.SendResponse
import dev.nortavo.voicemessages.channel.codec.SenderInfo
import dev.nortavo.voicemessages.channel.codec.SuggestResponse
import dev.nortavo.voicemessages.client.ClientVoiceMessagesAddon
import dev.nortavo.voicemessages.client.channel.VoiceMessagesChannelClient
import dev.nortavo.voicemessages.client.record.VoiceMessageDraftPlayer
import dev.nortavo.voicemessages.client.record.VoiceMessageRecorder
import java.util.concurrent.CancellationException
import net.minecraft.client.Minecraft
import su.plo.lib.mod.client.chat.ClientChatUtil
import su.plo.voice.api.client.PlasmoVoiceClient
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch

public class VoiceMessageSession(
    private val addon: ClientVoiceMessagesAddon,
    private val voiceClient: PlasmoVoiceClient,
    private val channel: VoiceMessagesChannelClient,
    private val scope: CoroutineScope,
    handshake: HandshakeResponse,
) {
    public val recorder: VoiceMessageRecorder = VoiceMessageRecorder(
        voiceClient = voiceClient,
        maxDuration = handshake.maxDurationMs.toDuration(DurationUnit.MILLISECONDS),
    )

    public val preview: VoiceMessageDraftPlayer = VoiceMessageDraftPlayer(
        voiceClient = voiceClient,
        scope = scope,
    )

    public val senders: List<ClientSender> = handshake.senders.map(SenderInfo::toClientSender)

    /**
     * Current target. Starts from the default sender, but updated to whatever destination
     * the user actually delivered last — so the next voice message defaults to the most
     * recent target.
     */
    @Volatile
    public var target: SendTarget? =
        (senders.find { it.name == "default" && !it.hasArguments }
            ?: senders.find { !it.hasArguments })
            ?.let(::SendTarget)
        /**
         * The initial target prefers an argument-free sender named "default", then the first
         * argument-free sender. It is null when every sender needs arguments or there are none.
         * Only a successful send changes it.
         */
        private set

    private val uploader = VoiceMessageUploader(
        voiceClient = voiceClient,
        channel = channel,
    )

    @Volatile
    private var sending = false

    init {
        // Registering lets the recorder receive voice client events. close removes it again.
        voiceClient.eventBus.register(addon, recorder)
    }

    public val isActive: Boolean
        get() = recorder.isRecording || recorder.draft != null

    /**
     * With no senders there is nowhere to deliver a message, so recording is refused.
     */
    public fun canRecord(): Boolean = senders.isNotEmpty() && recorder.canRecord()

    public fun startRecording(): Boolean {
        // Draft playback is stopped before recording starts.
        preview.stop()
        return recorder.start()
    }

    public fun discard() {
        preview.stop()
        recorder.cancel()
    }

    /**
     * Uploads the draft to [target]. On success remembers the target, discards the draft and
     * runs [onSent] on the client thread; failures are reported in chat.
     */
    public fun send(target: SendTarget, onSent: () -> Unit) {
        val draft = recorder.draft ?: return
        if (sending) return
        sending = true
        preview.stop()
        scope.launch {
            try {
                when (val result = uploader.upload(draft, target)) {
                    UploadResult.Sent -> {
                        // The target is remembered only after the server accepts it.
                        this@VoiceMessageSession.target = target
                        // If the user re-recorded while the send was in flight, the fresh draft must
                        // not be thrown away along with the old one.
                        if (recorder.draft === draft) {
                            discard()
                            // onSent runs on the client thread, not on the coroutine.
                            Minecraft.getInstance().execute(onSent)
                        }
                    }
                    is UploadResult.Failed -> reportFailure(result.failure, result.message)
                }
            } finally {
                // The flag is cleared even when the upload throws or the coroutine is cancelled,
                // so later sends are not blocked.
                sending = false
            }
        }
    }

    public fun suggest(
        sender: ClientSender,
        arguments: String,
        onResult: (SuggestResponse) -> Unit,
    ): Job = scope.launch {
        val response = try {
            channel.suggest(sender.name, arguments)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the returned Job can be cancelled. Any other error ends
            // silently, and onResult is never called.
            throw e
        } catch (_: Throwable) {
            return@launch
        }
        Minecraft.getInstance().execute { onResult(response) }
    }

    public fun resolve(target: SendTarget, onResult: (SendResponse) -> Unit): Job = scope.launch {
        val response = try {
            channel.resolve(target.sender.name, target.arguments)
        } catch (_: TimeoutCancellationException) {
            SendResponse(failure = SendFailure.INTERNAL)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            // Unlike suggest, resolve always answers: a failed request is reported to onResult as
            // an internal failure.
            SendResponse(failure = SendFailure.INTERNAL)
        }
        Minecraft.getInstance().execute { onResult(response) }
    }

    public fun close() {
        // The draft is dropped before the recorder stops receiving voice events.
        discard()
        voiceClient.eventBus.unregister(addon, recorder)
    }

    private fun reportFailure(failure: SendFailure, message: String) {
        // Failures are shown to the user as a chat message built from the failure kind and the
        // server's message.
        ClientChatUtil.sendChatMessage(failureText(failure, message))
    }
}
