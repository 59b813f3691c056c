/*
 * Stand-in for Plasmo Voice's server settings (not served by any registry): only the voice
 * section's MTU.
 */
package su.plo.voice.api.server.config

interface ServerConfig {
    fun voice(): Voice

    interface Voice {
        /** The largest voice packet, in bytes. */
        fun mtuSize(): Int
    }
}
