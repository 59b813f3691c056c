/*
 * Reads the Opus packets out of an Ogg Opus file (RFC 3533 pages, RFC 7845 headers), as
 * DiscordSrvIntegration does with the audio of a Discord voice message.
 */
package dev.nortavo.voicemessages.integration.discordsrv

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream

/**
 * The Opus packets of the Ogg Opus stream in this input, in order, without the OpusHead and
 * OpusTags header packets; a packet may span segments and pages. Throws when the input is not Ogg
 * Opus.
 */
fun InputStream.readOpusFrames(): List<ByteArray> {
    val input = DataInputStream(this)
    val packets = mutableListOf<ByteArray>()
    val packet = ByteArrayOutputStream()
    val header = ByteArray(27)
    while (true) {
        val read = input.readNBytes(header, 0, header.size)
        if (read == 0) break
        if (read < header.size) throw EOFException("Truncated Ogg page header")
        check(header.decodeToString(0, 4) == "OggS") { "Not an Ogg page" }
        val lacing = ByteArray(header[26].toInt() and 0xff).also(input::readFully)
        for (size in lacing.map { it.toInt() and 0xff }) {
            packet.write(ByteArray(size).also(input::readFully))
            if (size < 255) {
                packets += packet.toByteArray()
                packet.reset()
            }
        }
    }
    check(packets.firstOrNull()?.decodeToString(0, 8) == "OpusHead") { "Not an Ogg Opus stream" }
    return packets.drop(2)
}
