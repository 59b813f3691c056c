/*
 * The uploads in progress: the chunks of one upload per player and upload id, in index order. An
 * upload that saw no chunk for `expireAfter` is dropped; the chunk that ends it hands back all its
 * frames.
 */
package dev.nortavo.voicemessages.channel

import kotlin.time.Duration
import kotlin.time.TimeMark
import kotlin.time.TimeSource

class VoiceMessageUploads(private val expireAfter: Duration) {
    /** What one chunk did to its upload. */
    sealed interface Progress {
        /** The chunk was added; more are to come. */
        object Pending : Progress

        /** The last chunk: [frames] are all the upload's frames in order. */
        class Complete(val frames: List<ByteArray>) : Progress

        /**
         * The upload is unknown or has expired, or the index is not the next one; the upload is
         * dropped.
         */
        object Invalid : Progress
    }

    private class Upload(var lastChunkAt: TimeMark) {
        val frames = mutableListOf<ByteArray>()
        var nextIndex = 0
    }

    private val uploads = HashMap<Pair<String, String>, Upload>()

    /** Adds chunk [index] of upload [uploadId] from [playerName]; [last] ends the upload. */
    @Synchronized
    fun add(playerName: String, uploadId: String, index: Int, frames: List<ByteArray>, last: Boolean): Progress {
        uploads.values.removeIf { it.lastChunkAt.elapsedNow() >= expireAfter }
        val key = playerName to uploadId
        val upload = if (index == 0 && key !in uploads) {
            Upload(TimeSource.Monotonic.markNow()).also { uploads[key] = it }
        } else {
            uploads[key]
        }
        if (upload == null || index != upload.nextIndex) {
            uploads.remove(key)
            return Progress.Invalid
        }
        upload.frames += frames
        upload.nextIndex++
        upload.lastChunkAt = TimeSource.Monotonic.markNow()
        if (!last) return Progress.Pending
        uploads.remove(key)
        return Progress.Complete(upload.frames)
    }

    /** Drops upload [uploadId] of [playerName], if there is one. */
    @Synchronized
    fun discard(playerName: String, uploadId: String) {
        uploads.remove(playerName to uploadId)
    }
}
