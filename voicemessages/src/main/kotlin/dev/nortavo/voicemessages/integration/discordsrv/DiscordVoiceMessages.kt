/*
 * Builds raw Discord requests for voice messages. isVoiceMessage tests one bit of a message's
 * flags. sendVoiceMessage sends a multipart request whose JSON part describes the attachment's
 * duration and waveform, with the Ogg bytes in the files[0] part, and returns an unsent RestAction
 * that the caller must submit or queue. deliverWebhookVoiceMessage passes the same bytes to
 * DiscordSRV's webhook helper.
 */
package dev.nortavo.voicemessages.integration.discordsrv

import dev.nortavo.voicemessages.api.VoiceMessage

import github.scarsz.discordsrv.dependencies.jda.api.entities.Message
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel
import github.scarsz.discordsrv.dependencies.jda.api.requests.RestAction
import github.scarsz.discordsrv.dependencies.jda.api.utils.data.DataArray
import github.scarsz.discordsrv.dependencies.jda.api.utils.data.DataObject
import github.scarsz.discordsrv.dependencies.jda.internal.requests.RestActionImpl
import github.scarsz.discordsrv.dependencies.jda.internal.requests.Route
import github.scarsz.discordsrv.dependencies.okhttp3.MediaType
import github.scarsz.discordsrv.dependencies.okhttp3.MultipartBody
import github.scarsz.discordsrv.dependencies.okhttp3.RequestBody
import github.scarsz.discordsrv.util.WebhookUtil

import java.io.ByteArrayInputStream
import java.util.Base64

import org.bukkit.entity.Player

import kotlin.collections.toByteArray
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * 1 shl 13 is 8192; the same bit is used both for detection and as the outgoing payload flag.
 */
private const val IS_VOICE_MESSAGE_FLAG = 1L shl 13
private const val VOICE_MESSAGE_FILE_NAME = "voice-message.ogg"

fun Message.isVoiceMessage(): Boolean =
    (flagsRaw and IS_VOICE_MESSAGE_FLAG) != 0L

/**
 * Sends a Discord voice message into this channel, as a reply to [replyTo] when it is provided.
 */
fun TextChannel.sendVoiceMessage(
    voiceMessage: VoiceMessage,
    ogg: ByteArray,
    replyTo: Message?,
): RestAction<Void> {
    // The id 0 matches the files[0] form part below; duration 2500 ms gives duration_secs 2.5.
    val attachment = DataObject.empty()
        .put("id", 0)
        .put("filename", VOICE_MESSAGE_FILE_NAME)
        .put("duration_secs", voiceMessage.duration.toMillis() / 1000.0)
        .put("waveform", voiceMessage.discordWaveform())

    val payload = DataObject.empty()
        .put("flags", IS_VOICE_MESSAGE_FLAG)
        .put("attachments", DataArray.empty().add(attachment))

    // fail_if_not_exists false lets the message still be sent if the replied-to message has been
    // deleted.
    replyTo?.let { message ->
        payload.put(
            "message_reference",
            DataObject.empty()
                .put("message_id", message.id)
                .put("fail_if_not_exists", false)
        )
    }

    val body = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("payload_json", payload.toString())
        .addFormDataPart(
            "files[0]",
            VOICE_MESSAGE_FILE_NAME,
            RequestBody.create(MediaType.get("audio/ogg"), ogg),
        )
        .build()

    // The request targets this channel's id through the compiled SEND_MESSAGE route, and nothing
    // is sent until the action is queued or submitted.
    return RestActionImpl<Void>(jda, Route.Messages.SEND_MESSAGE.compile(id), body)
}

/**
 * Delivers a voice message into this channel through a DiscordSRV webhook,
 * with [content] as the message text.
 */
fun TextChannel.deliverWebhookVoiceMessage(player: Player, content: String, ogg: ByteArray) {
    WebhookUtil.deliverMessage(
        this,
        player,
        content,
        emptyList(),
        mapOf(VOICE_MESSAGE_FILE_NAME to ByteArrayInputStream(ogg)),
        null,
    )
}

/**
 * Each sample is scaled to 0..255, rounded and clamped, so 0.5 gives 128 and 1.2 is clamped to
 * 255, and the bytes are then Base64-encoded.
 */
private fun VoiceMessage.discordWaveform(): String =
    Base64.getEncoder().encodeToString(
        waveform.map { (it * 255).roundToInt().coerceIn(0, 255).toByte() }.toByteArray()
    )
