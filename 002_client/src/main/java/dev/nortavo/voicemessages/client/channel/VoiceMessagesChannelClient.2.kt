/*
 * Declares the upload timeout, the pause between chunks and a logger, and groups a list of
 * byte-array frames into chunks bounded by a byte limit, keeping each frame whole.
 */
package dev.nortavo.voicemessages.client.channel

import su.plo.slib.api.logging.McLoggerFactory
import kotlin.time.DurationUnit
import kotlin.time.toDuration

private val UPLOAD_TIMEOUT = 15.toDuration(DurationUnit.SECONDS)

private val CHUNK_INTERVAL = 10.toDuration(DurationUnit.MILLISECONDS)

private val logger = McLoggerFactory.createLogger("pv-addon-voice-messages")

/**
 * Groups frames into chunks of at most [maxBytes] bytes without splitting any frame;
 * a frame larger than [maxBytes] gets a chunk of its own.
 */
private fun List<ByteArray>.chunkedByBytes(maxBytes: Int): List<List<ByteArray>> {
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
