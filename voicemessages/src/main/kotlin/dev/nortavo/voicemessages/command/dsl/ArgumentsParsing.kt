/*
 * Reads a sender's argument string: the values are separated by spaces, one per argument in order.
 * Parsing gives the values by name or the reason they don't fit; suggesting completes the value
 * being typed last.
 */
package dev.nortavo.voicemessages.command.dsl

import dev.nortavo.voicemessages.channel.codec.SuggestResponse
import su.plo.slib.api.server.entity.player.McServerPlayer

sealed interface ArgumentsParseResult {
    class Parsed(val context: ArgumentsContext) : ArgumentsParseResult

    /** [message] tells the player what is wrong with the arguments. */
    class Failed(val message: String?) : ArgumentsParseResult
}

/** Parses [input] into one value per argument of [arguments]. */
fun McServerPlayer.parseArguments(arguments: List<Argument<*>>, input: String): ArgumentsParseResult {
    val words = input.split(' ').filter(String::isNotEmpty)
    if (words.size > arguments.size) {
        return ArgumentsParseResult.Failed("Too many arguments: ${words.drop(arguments.size).joinToString(" ")}")
    }
    val values = LinkedHashMap<String, Any?>()
    arguments.forEachIndexed { index, argument ->
        val word = words.getOrNull(index) ?: return ArgumentsParseResult.Failed("Missing ${argument.name}")
        values[argument.name] = try {
            argument.parse(this, word)
        } catch (e: IllegalArgumentException) {
            return ArgumentsParseResult.Failed(e.message)
        }
    }
    return ArgumentsParseResult.Parsed(ArgumentsContext(this, values))
}

/**
 * Completions for the word [input] ends with (empty after a space): they replace [input] from that
 * word's start; none once every argument has its value.
 */
fun McServerPlayer.suggestArguments(arguments: List<Argument<*>>, input: String): SuggestResponse {
    val wordStart = input.lastIndexOf(' ') + 1
    val index = input.substring(0, wordStart).split(' ').count(String::isNotEmpty)
    val suggestions = arguments.getOrNull(index)?.suggest(this, input.substring(wordStart)).orEmpty()
    return SuggestResponse(wordStart, suggestions)
}
