/*
 * The arguments a sender takes: each one reads its value from the argument string and can suggest
 * completions for a partly typed value.
 */
package dev.nortavo.voicemessages.command.dsl

import net.kyori.adventure.text.Component
import su.plo.slib.api.server.entity.player.McServerPlayer

interface Argument<T> {
    val name: String

    fun displayName(player: McServerPlayer): Component? = null

    /**
     * Parses one value from [input]; throws [IllegalArgumentException] with a message when it
     * can't.
     */
    fun parse(player: McServerPlayer, input: String): T

    /** Completions for the partly typed [input]. */
    fun suggest(player: McServerPlayer, input: String): List<String> = emptyList()
}

/** The parsed values of one argument string, by argument name. */
class ArgumentsContext(
    val player: McServerPlayer,
    val values: Map<String, Any?>,
) {
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(name: String): T = values[name] as T
}
