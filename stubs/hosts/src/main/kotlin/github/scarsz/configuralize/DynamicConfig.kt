/*
 * Stand-in for DiscordSRV's configuration (configuralize's DynamicConfig): option values by key.
 */
package github.scarsz.configuralize

class DynamicConfig(private val options: Map<String, Any>) {
    /** The option [key] as a boolean; false when it is not set. */
    fun getBoolean(key: String): Boolean = options[key] as? Boolean ?: false
}
