/*
 * Hands the running addon's API to other plugins; the addon sets it on start and clears it on
 * shutdown.
 */
package dev.nortavo.voicemessages.api

object VoiceMessagesAPIProvider {
    @Volatile
    private var instance: VoiceMessagesAPI? = null

    /** Throws while the addon is not running. */
    @JvmStatic
    fun getInstance(): VoiceMessagesAPI =
        checkNotNull(instance) { "Voice messages addon is not running" }

    internal fun set(api: VoiceMessagesAPI?) {
        instance = api
    }
}
