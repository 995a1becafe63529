package app.docviewer.word

import app.docviewer.api.Align
import app.docviewer.api.LineSpacing
import app.docviewer.api.ParaStyle

/** Свойства абзаца. null = унаследовать. */
data class ParaProps(
    val align: Align? = null,
    val left: Float? = null,
    val right: Float? = null,
    val first: Float? = null,
    val before: Float? = null,
    val after: Float? = null,
    val line: LineSpacing? = null,
    val pageBreakBefore: Boolean? = null,
    val keepNext: Boolean? = null,
    val numId: String? = null,
    val ilvl: Int? = null,
    val border: Int? = null,
    val shade: Int? = null,
    val widow: Boolean? = null,
) {
    /** Объединить: [this] поверх [b]. */
    fun over(b: ParaProps) = ParaProps(
        align = align ?: b.align,
        left = left ?: b.left,
        right = right ?: b.right,
        first = first ?: b.first,
        before = before ?: b.before,
        after = after ?: b.after,
        line = line ?: b.line,
        pageBreakBefore = pageBreakBefore ?: b.pageBreakBefore,
        keepNext = keepNext ?: b.keepNext,
        numId = numId ?: b.numId,
        ilvl = ilvl ?: b.ilvl,
        border = border ?: b.border,
        shade = shade ?: b.shade,
        widow = widow ?: b.widow,
    )

    /** Итоговый стиль: незаданные свойства получают значения по умолчанию. */
    fun toStyle(): ParaStyle = ParaStyle(
        align = align ?: Align.LEFT,
        left = left ?: 0f,
        right = right ?: 0f,
        first = first ?: 0f,
        before = before ?: 0f,
        after = after ?: 0f,
        line = line ?: LineSpacing(LineSpacing.Kind.PERCENT, 100f),
        pageBreakBefore = pageBreakBefore ?: false,
        keepNext = keepNext ?: false,
        border = border ?: 0,
        shade = shade ?: 0,
        widow = widow ?: false,
    )
}
