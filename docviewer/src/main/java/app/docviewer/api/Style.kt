package app.docviewer.api

enum class Align { LEFT, CENTER, RIGHT, JUSTIFY, DISTRIBUTE }

enum class VAlign { TOP, CENTER, BOTTOM }

/** A line: width in pt and ARGB color. */
data class Border(val width: Float, val color: Int) {
    companion object {
        /** A thin black line (0.5 pt). */
        val THIN = Border(0.5f, 0xFF000000.toInt())
    }
}

/** Line spacing: PERCENT of a single line, PERCENT_OF_FONT of the font size, or pt. */
data class LineSpacing(val kind: Kind, val value: Float) {
    enum class Kind { PERCENT, PERCENT_OF_FONT, FIXED, AT_LEAST }
}

/** Resolved character formatting; colors are ARGB, bg 0 = none. */
data class CharStyle(
    val size: Float = 10f,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val strike: Boolean = false,
    val color: Int = 0xFF000000.toInt(),
    val bg: Int = 0,
    val font: String? = null,
    val sup: Boolean = false,
    val sub: Boolean = false,
    /** Character width in percent. */
    val widthPct: Int = 100,
    /** Letter spacing in percent of the em. */
    val spacingPct: Int = 0,
    val url: String? = null,
    /** Comment text over this run. */
    val memo: String? = null,
    /** Content control (click-here field) name and its guide text. */
    val click: String? = null,
    val clickGuide: String? = null,
    /** Auto field kind: DATE, FILE or PATH. */
    val autoField: String? = null,
    val bookmark: String? = null,
    val insertion: Boolean = false,
    val deletion: Boolean = false,
)

/** Resolved paragraph formatting; lengths in pt. */
data class ParaStyle(
    val align: Align = Align.LEFT,
    val left: Float = 0f,
    val right: Float = 0f,
    /** First-line indent; negative hangs. */
    val first: Float = 0f,
    val before: Float = 0f,
    val after: Float = 0f,
    val line: LineSpacing = LineSpacing(LineSpacing.Kind.PERCENT, 100f),
    val pageBreakBefore: Boolean = false,
    val keepNext: Boolean = false,
    /** Border color, 0 = none. */
    val border: Int = 0,
    val shade: Int = 0,
    val widow: Boolean = false,
    /** 0 none, 1 bullet, 2 numbered. */
    val listKind: Int = 0,
    val listLevel: Int = 0,
    /** Style name shown to the user, "" for the plain style. */
    val name: String = "",
    /** Outline level 1–7, 0 for body text. */
    val outline: Int = 0,
    val columnBreak: Boolean = false,
)

/** Page size and margins in pt. */
data class PageSetup(
    val widthPt: Float = 595.3f,
    val heightPt: Float = 841.9f,
    val marginTopPt: Float = 72f,
    val marginBottomPt: Float = 72f,
    val marginLeftPt: Float = 72f,
    val marginRightPt: Float = 72f,
    val headerMarginPt: Float = 36f,
    val footerMarginPt: Float = 36f,
    val columns: Int = 1,
    val pgBorder: Border? = null,
    /** Archive path of the page background picture. */
    val background: String? = null,
)

object StyleNames {
    private val heading = Regex("""^(heading|제목|개요)\s*([1-7])$""", RegexOption.IGNORE_CASE)

    /** Outline level 1–7 named by a style's display name ("heading 2", "제목 2"), else 0. */
    fun outlineOf(name: String): Int = heading.find(name.trim())?.groupValues?.get(2)?.toInt() ?: 0
}

object ListMarks {
    private const val HANGUL = "가나다라마바사아자차카타파하"

    /** Marker of the n-th item at level 0–6: 1. 가. 1) 가) (1) (가) ①, then a space. */
    fun number(level: Int, n: Int): String {
        val h = HANGUL[(n - 1).mod(HANGUL.length)]
        return when (level) {
            0 -> "$n."
            1 -> "$h."
            2 -> "$n)"
            3 -> "$h)"
            4 -> "($n)"
            5 -> "($h)"
            else -> if (n in 1..20) (0x245F + n).toChar().toString() else "($n)"
        } + " "
    }
}
