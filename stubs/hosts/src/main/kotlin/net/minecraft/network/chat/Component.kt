/*
 * Stand-in for Minecraft's text components (not served by any registry): literal and translatable
 * text with appended siblings and an optional colour. Translations come from the language table,
 * with `%s` filled from the arguments.
 */
package net.minecraft.network.chat

import net.minecraft.locale.Language
import net.minecraft.util.FormattedCharSequence

interface Component {
    val siblings: List<Component>
    val color: Int?

    /** This component's own text, without its siblings. */
    fun ownText(): String

    fun getString(): String = ownText() + siblings.joinToString("") { it.getString() }

    /**
     * Only the root component's colour covers the whole text here, where the game keeps each
     * sibling's own style.
     */
    val visualOrderText: FormattedCharSequence get() = FormattedCharSequence(getString(), color)

    companion object {
        @JvmStatic
        fun literal(text: String): MutableComponent = MutableComponent(Contents.Literal(text))

        @JvmStatic
        fun empty(): MutableComponent = literal("")

        @JvmStatic
        fun translatable(key: String, vararg args: Any): MutableComponent =
            MutableComponent(Contents.Translatable(key, null, args.toList()))

        @JvmStatic
        fun translatableWithFallback(key: String, fallback: String?, vararg args: Any): MutableComponent =
            MutableComponent(Contents.Translatable(key, fallback, args.toList()))
    }
}

/** What a component says before its siblings. */
sealed interface Contents {
    fun resolve(): String

    data class Literal(val text: String) : Contents {
        override fun resolve(): String = text
    }

    data class Translatable(val key: String, val fallback: String?, val args: List<Any>) : Contents {
        override fun resolve(): String {
            val format = Language.getOrDefault(key, fallback ?: key)
            val values = args.map { if (it is Component) it.getString() else it.toString() }
            var next = 0
            // The game turns `%%` into a percent sign and shows the text unformatted when an
            // argument is missing; here `%%` stays and a missing argument becomes empty.
            return Regex("%(\\d+\\$)?s").replace(format) { match ->
                val index = match.groupValues[1].dropLast(1).toIntOrNull()?.minus(1) ?: next++
                values.getOrElse(index) { "" }
            }
        }
    }
}

class MutableComponent(val contents: Contents) : Component {
    override val siblings: MutableList<Component> = mutableListOf()
    override var color: Int? = null
        private set

    override fun ownText(): String = contents.resolve()

    fun append(text: String): MutableComponent = append(Component.literal(text))

    fun append(sibling: Component): MutableComponent = apply { siblings += sibling }

    fun withColor(rgb: Int): MutableComponent = apply { color = rgb }

    override fun toString(): String = getString()

    override fun equals(other: Any?): Boolean =
        other is MutableComponent && other.contents == contents && other.siblings == siblings && other.color == color

    override fun hashCode(): Int = contents.hashCode() * 31 + siblings.hashCode()
}
