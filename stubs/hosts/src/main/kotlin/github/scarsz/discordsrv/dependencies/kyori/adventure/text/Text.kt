/*
 * Stand-in for Adventure as DiscordSRV relocates it (github.scarsz.discordsrv.dependencies.kyori):
 * the relocation is a packaging step, so the relocated names are the served Adventure types.
 */
package github.scarsz.discordsrv.dependencies.kyori.adventure.text

/** Adventure's text component, under DiscordSRV's relocated name. */
typealias Component = net.kyori.adventure.text.Component

/** Adventure's text replacement, under DiscordSRV's relocated name. */
typealias TextReplacementConfig = net.kyori.adventure.text.TextReplacementConfig
