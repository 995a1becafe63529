package app.docviewer.api.layout

/** Wide (CJK/fullwidth) characters. */
fun isWide(ch: Char): Boolean {
    // Tests one UTF-16 unit, so characters outside the basic plane arrive as surrogates and never
    // match.
    val c = ch.code
    return c in 0x1100..0x11FF ||      // Hangul Jamo
        c in 0x2E80..0x9FFF ||          // CJK radicals/symbols, kana, ideographs
        c in 0xAC00..0xD7A3 ||          // Hangul syllables
        c in 0xF900..0xFAFF ||          // CJK compatibility ideographs
        c in 0xFF00..0xFF60 ||          // fullwidth forms
        c in 0x3130..0x318F             // Hangul compatibility jamo
}

/** CJK radicals/symbols, kana and ideographs (without Hangul compatibility
 *  jamo), plus CJK compatibility ideographs. */
private fun isIdeographic(ch: Char): Boolean {
    val c = ch.code
    // Hangul compatibility jamo lie inside the 0x2E80..0x9FFF span, so they are cut out here.
    return (c in 0x2E80..0x9FFF && c !in 0x3130..0x318F) ||
        c in 0xF900..0xFAFF
}
