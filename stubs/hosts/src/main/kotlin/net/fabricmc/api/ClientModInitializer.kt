/*
 * Stand-in for Fabric Loader's client entrypoint interface (not served by any registry).
 */
package net.fabricmc.api

/** A mod's `client` entrypoint, called once while the client starts. */
fun interface ClientModInitializer {
    /** Sets the mod up on the client. */
    fun onInitializeClient()
}
