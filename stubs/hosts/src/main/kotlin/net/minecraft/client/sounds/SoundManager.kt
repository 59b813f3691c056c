/*
 * Stand-in for Minecraft's sound manager (not served by any registry): this host has no audio out
 * for UI sounds, so it keeps the names of the sounds played, in order.
 */
package net.minecraft.client.sounds

class SoundManager {
    /** The UI sounds played so far. */
    val played: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** Plays the sound [name]. */
    fun play(name: String) {
        played += name
    }
}
