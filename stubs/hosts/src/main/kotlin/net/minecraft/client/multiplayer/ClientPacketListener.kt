/*
 * Stand-in for Minecraft's client connection to a server (not served by any registry).
 */
package net.minecraft.client.multiplayer

import net.minecraft.core.RegistryAccess

class ClientPacketListener {
    private val registryAccess = RegistryAccess()

    fun registryAccess(): RegistryAccess = registryAccess
}
