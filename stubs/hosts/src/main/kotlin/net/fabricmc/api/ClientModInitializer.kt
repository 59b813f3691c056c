/*
 * Stand-in for Fabric Loader's client entrypoint interface (not served by any registry): the class
 * named under the `client` entrypoint of `fabric.mod.json` is created and called once at start.
 */
package net.fabricmc.api

fun interface ClientModInitializer {
    fun onInitializeClient()
}
