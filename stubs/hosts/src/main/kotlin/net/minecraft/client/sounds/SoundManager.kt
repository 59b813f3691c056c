/*
 * Stand-in for Minecraft's sound manager (not served by any registry): this host has no audio out
 * for UI sounds, so playing one does nothing.
 */
package net.minecraft.client.sounds

class SoundManager {
    /** Plays the sound [name]; there is no audio out here. */
    fun play(name: String) = Unit
}
