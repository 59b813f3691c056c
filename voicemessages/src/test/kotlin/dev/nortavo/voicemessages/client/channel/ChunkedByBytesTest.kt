/*
 * The rules of chunkedByBytes, which splits an upload's frames into chunks the server accepts.
 */
package dev.nortavo.voicemessages.client.channel

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ChunkedByBytesTest {
    private fun sizes(maxBytes: Int, vararg frames: Int): List<List<Int>> =
        frames.map { ByteArray(it) }.chunkedByBytes(maxBytes).map { chunk -> chunk.map { it.size } }

    @Test
    fun `frames stay whole, fill a chunk up to the limit, and an oversized frame stands alone`() {
        assertEquals(emptyList<List<Int>>(), sizes(10))
        // 5 + 5 lands exactly on the limit of 10 and they share a chunk, so a chunk may reach the
        // limit; the 3 then starts the next chunk.
        assertEquals(listOf(listOf(5, 5), listOf(3)), sizes(10, 5, 5, 3))
        // With a limit of 10, 6 + 6 would be 12, so each 6 gets its own chunk. The 12 is kept
        // whole by itself, and the 1 goes into a new chunk rather than joining it.
        assertEquals(listOf(listOf(6), listOf(6), listOf(12), listOf(1)), sizes(10, 6, 6, 12, 1))
    }
}
