/*
 * The addon's settings, read from `voice-messages.properties` in the plugin's folder. The plugin
 * ships the file with its defaults and copies it there on first start; a key missing from the
 * file keeps its default.
 */
package dev.nortavo.voicemessages

import java.io.File
import java.util.Properties
import kotlin.time.Duration

data class AddonConfig(
    /** The longest voice message a player may send (`max-duration`). */
    val maxDuration: Duration,
    /**
     * The most frame bytes in one upload chunk, as the handshake tells the client
     * (`max-chunk-bytes`).
     */
    val maxChunkBytes: Int,
    /** How long a sent message stays in the storage (`message-expire-after`). */
    val messageExpireAfter: Duration,
    /**
     * The text that stands for a voice message in lines sent to Discord
     * (`discordsrv-voice-message-label`).
     */
    val discordSrvVoiceMessageLabel: String,
) {
    companion object {
        const val FILE_NAME = "voice-messages.properties"

        /** Reads the settings in [folder], writing the default file there first if it has none. */
        fun load(folder: File): AddonConfig {
            val file = File(folder, FILE_NAME)
            if (!file.exists()) {
                folder.mkdirs()
                defaults().use { input -> file.outputStream().use(input::copyTo) }
            }
            val properties = Properties()
            defaults().bufferedReader().use(properties::load)
            file.bufferedReader().use(properties::load)
            val value = { key: String -> properties.getProperty(key).trim() }
            return AddonConfig(
                maxDuration = Duration.parse(value("max-duration")),
                maxChunkBytes = value("max-chunk-bytes").toInt(),
                messageExpireAfter = Duration.parse(value("message-expire-after")),
                discordSrvVoiceMessageLabel = value("discordsrv-voice-message-label"),
            )
        }

        private fun defaults() = checkNotNull(AddonConfig::class.java.getResourceAsStream("/$FILE_NAME"))
    }
}
