/*
 * Stand-in for Plasmo's mod library Vulkan check (not served by any registry): this host renders
 * through the plain GUI draw list, never Vulkan.
 */
package su.plo.lib.mod.client.compat.vulkan

object VulkanCompat {
    /** Whether the game renders with Vulkan. */
    @JvmStatic
    fun hasVulkan(): Boolean = false
}
