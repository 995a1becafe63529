package app.docviewer.word

/** A style's own direct properties; basedOn names its parent. */
data class StyleDef(val id: String, val type: String, val basedOn: String?, val p: ParaProps, val r: RunProps)

/** One level of a list definition: number format, label text with %1.., start and indents in pt. */
data class NumLevel(
    val fmt: String, val text: String, val start: Int,
    val left: Float?, val hanging: Float?, val rp: RunProps,
)

/** Word highlight name → ARGB. */
val HIGHLIGHT: Map<String?, Int> = mapOf(
    "black" to 0x000000, "blue" to 0x0000FF, "cyan" to 0x00FFFF, "green" to 0x00FF00,
    "magenta" to 0xFF00FF, "red" to 0xFF0000, "yellow" to 0xFFFF00, "white" to 0xFFFFFF,
    "darkBlue" to 0x000080, "darkCyan" to 0x008080, "darkGreen" to 0x008000, "darkMagenta" to 0x800080,
    "darkRed" to 0x800000, "darkYellow" to 0x808000, "darkGray" to 0x808080, "lightGray" to 0xC0C0C0,
).mapValues { it.value or 0xFF000000.toInt() }

/** "RRGGBB" → opaque ARGB; "auto" or anything unreadable → null. */
fun parseHexColor(s: String?): Int? =
    s?.takeIf { it.length == 6 }?.toIntOrNull(16)?.let { it or 0xFF000000.toInt() }

/** A list counter in a numbering format: decimal, letters or roman; "none" gives "". */
fun formatNumber(n: Int, numFmt: String): String = when (numFmt) {
    "none" -> ""
    "upperLetter", "lowerLetter" -> {
        // A, B, .. Z, then AA, BB, ..
        val s = ('A' + (n - 1).mod(26)).toString().repeat((n - 1) / 26 + 1)
        if (numFmt == "lowerLetter") s.lowercase() else s
    }
    "upperRoman", "lowerRoman" -> {
        var v = n
        val sb = StringBuilder()
        for ((k, r) in ROMAN) while (v >= k) { sb.append(r); v -= k }
        if (numFmt == "lowerRoman") sb.toString().lowercase() else sb.toString()
    }
    else -> n.toString()
}

private val ROMAN = listOf(
    1000 to "M", 900 to "CM", 500 to "D", 400 to "CD", 100 to "C", 90 to "XC",
    50 to "L", 40 to "XL", 10 to "X", 9 to "IX", 5 to "V", 4 to "IV", 1 to "I",
)
