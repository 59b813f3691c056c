/*
 * Writes a voice message as an Ogg Opus file (RFC 7845 in an Ogg stream, RFC 3533): a page with the
 * OpusHead header, a page with the OpusTags comments, then the audio packets, as many to a page as
 * its 255 lacing values hold (at most a second), each page's granule position counting the 48 kHz
 * samples of the packets that end on it, and the last page marked end of stream.
 */
package dev.nortavo.voicemessages.record

import dev.nortavo.voicemessages.api.VoiceMessage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

private const val VENDOR = "pv-addon-voice-messages"
private const val FLAG_BEGIN = 0x02
private const val FLAG_END = 0x04
private const val MAX_SEGMENTS = 255
/** At most one second of 20 ms packets on a page, so that a player needs little to start. */
private const val MAX_PAGE_PACKETS = 50
/**
 * The Opus encoder's delay at 48 kHz, which a player skips at the start (RFC 7845, section 4.2).
 */
private const val PRE_SKIP: Short = 312

/** The message's frames in an Ogg Opus file, mono at 48 kHz. */
fun wrapInOgg(message: VoiceMessage): ByteArray {
    val out = ByteArrayOutputStream()
    val serial = message.id.hashCode()
    var sequence = 0

    val head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
        .put("OpusHead".toByteArray()).put(1).put(1) // version 1, one channel
        .putShort(PRE_SKIP).putInt(48_000).putShort(0).put(0) // input rate, no gain, mapping family 0
    out.writeOggPage(serial, sequence++, FLAG_BEGIN, 0, listOf(head.array()))
    val vendor = VENDOR.toByteArray()
    val tags = ByteBuffer.allocate(16 + vendor.size).order(ByteOrder.LITTLE_ENDIAN)
        .put("OpusTags".toByteArray()).putInt(vendor.size).put(vendor).putInt(0) // no user comments
    out.writeOggPage(serial, sequence++, 0, 0, listOf(tags.array()))

    var granule = 0L
    var page = mutableListOf<ByteArray>()
    var segments = 0
    message.frames.forEachIndexed { index, frame ->
        page += frame
        segments += frame.size / 255 + 1
        granule += opusPacketSamples(frame)
        val next = message.frames.getOrNull(index + 1)
        if (next == null || segments + next.size / 255 + 1 > MAX_SEGMENTS || page.size == MAX_PAGE_PACKETS) {
            out.writeOggPage(serial, sequence++, if (next == null) FLAG_END else 0, granule, page)
            page = mutableListOf()
            segments = 0
        }
    }
    if (message.frames.isEmpty()) out.writeOggPage(serial, sequence, FLAG_END, 0, emptyList())
    return out.toByteArray()
}

/** The samples at 48 kHz in one Opus packet, from its TOC byte (RFC 6716, section 3.1). */
private fun opusPacketSamples(packet: ByteArray): Int {
    val toc = packet[0].toInt() and 0xFF
    val config = toc shr 3
    val frameSamples = when {
        config < 12 -> intArrayOf(480, 960, 1920, 2880)[config and 3] // SILK: 10, 20, 40, 60 ms
        config < 16 -> intArrayOf(480, 960)[config and 1] // hybrid: 10, 20 ms
        else -> intArrayOf(120, 240, 480, 960)[config and 3] // CELT: 2.5, 5, 10, 20 ms
    }
    val frameCount = when (toc and 3) {
        0 -> 1
        3 -> packet[1].toInt() and 0x3F
        else -> 2
    }
    return frameSamples * frameCount
}

/** One Ogg page holding whole [packets], with its lacing values and CRC. */
private fun ByteArrayOutputStream.writeOggPage(
    serial: Int,
    sequence: Int,
    flags: Int,
    granule: Long,
    packets: List<ByteArray>,
) {
    val lacing = packets.flatMap { packet -> List(packet.size / 255) { 255 } + packet.size % 255 }
    val page = ByteBuffer.allocate(27 + lacing.size + packets.sumOf { it.size }).order(ByteOrder.LITTLE_ENDIAN)
        .put("OggS".toByteArray()).put(0).put(flags.toByte())
        .putLong(granule).putInt(serial).putInt(sequence).putInt(0).put(lacing.size.toByte())
    lacing.forEach { page.put(it.toByte()) }
    packets.forEach(page::put)
    val bytes = page.array()
    ByteBuffer.wrap(bytes, 22, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(oggCrc(bytes))
    write(bytes)
}

/**
 * The Ogg page checksum: CRC-32 with polynomial 0x04C11DB7, no reflection, initial and final
 * value 0.
 */
private fun oggCrc(data: ByteArray): Int {
    var crc = 0
    for (byte in data) {
        crc = crc xor ((byte.toInt() and 0xFF) shl 24)
        repeat(8) {
            crc = if (crc and 0x80000000.toInt() != 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1
        }
    }
    return crc
}
