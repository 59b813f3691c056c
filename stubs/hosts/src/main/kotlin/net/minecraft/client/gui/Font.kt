/*
 * Stand-in for Minecraft's font (not served by any registry): a fixed bitmap font of 3x5 pixel
 * glyphs (letters drawn as capitals), each character 4 pixels wide including the gap.
 * Characters it has no glyph for are drawn as a filled block.
 */
package net.minecraft.client.gui

import net.minecraft.network.chat.Component

class Font {
    /** The width of [text] in pixels. */
    fun width(text: String): Int = text.codePointCount(0, text.length) * ADVANCE

    /** The width of [text] in pixels. */
    fun width(text: Component): Int = width(text.getString())

    /**
     * The glyph of [char]: five rows, top first, each three bits with the left column highest;
     * null for a space.
     */
    internal fun glyph(char: Char): IntArray? {
        if (char == ' ') return null
        val index = CHARS.indexOf(char.uppercaseChar())
        if (index < 0) return intArrayOf(7, 7, 7, 7, 7)
        return IntArray(5) { ROWS[index * 5 + it] - '0' }
    }

    companion object {
        /** Horizontal advance of every character. */
        const val ADVANCE = 4

        private const val CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,:;!?-_+=/\\()[]<>'\"#%*@&|"
        private const val ROWS =
            "25755" + "65656" + "34443" + "65556" + "74647" + "74644" + "34553" + "55755" + "72227" +
                "11152" + "55655" + "44447" + "57755" + "65555" + "25552" + "65644" + "25563" + "65655" +
                "34216" + "72222" + "55557" + "55552" + "55775" + "55255" + "55222" + "71247" +
                "75557" + "26227" + "61247" + "61216" + "55711" + "74616" + "34757" + "71222" + "75757" +
                "75716" + "00002" + "00024" + "02020" + "02024" + "22202" + "61202" + "00700" + "00007" +
                "02720" + "07070" + "11244" + "44211" + "12221" + "42224" + "32223" + "62226" + "12421" +
                "42124" + "22000" + "55000" + "57575" + "51245" + "52725" + "75743" + "25253" + "22222"
    }
}
