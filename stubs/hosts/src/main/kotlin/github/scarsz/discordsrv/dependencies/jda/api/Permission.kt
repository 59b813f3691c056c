/*
 * Stand-in for JDA's Permission (relocated by DiscordSRV): the Discord permissions the addon checks.
 */
package github.scarsz.discordsrv.dependencies.jda.api

/** A Discord permission; the Discord stand-in grants them per channel by these names. */
enum class Permission {
    MANAGE_WEBHOOKS,
}
