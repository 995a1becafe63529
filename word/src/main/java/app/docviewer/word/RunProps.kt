package app.docviewer.word

import app.docviewer.api.CharStyle
import kotlin.math.round

/**
 * Набор свойств символов: null = «наследовать от нижнего уровня». [over] сливает их с базовыми
 * свойствами, [toStyle] разрешает в [CharStyle] с дефолтами.
 *
 * [bg] — заливка/выделение; [font] — имя шрифта. Локальные [sup]/[sub], если заданы (в том числе `false`),
 * побеждают значения [base][over]. [widthPct] — % ширины символов, [spacingPt] — межбуквенный сдвиг в pt.
 */
data class RunProps(
    val size: Float? = null,
    val bold: Boolean? = null,
    val italic: Boolean? = null,
    val underline: Boolean? = null,
    val strike: Boolean? = null,
    val color: Int? = null,
    val bg: Int? = null,
    val font: String? = null,
    val sup: Boolean? = null,
    val sub: Boolean? = null,
    val hidden: Boolean? = null,
    val widthPct: Int? = null,
    val spacingPt: Float? = null,
) {
    /** Сливает поверх [base]: non-null поля — локальные, null — наследованные. */
    infix fun over(base: RunProps) = RunProps(
        size = size ?: base.size,
        bold = bold ?: base.bold,
        italic = italic ?: base.italic,
        underline = underline ?: base.underline,
        strike = strike ?: base.strike,
        color = color ?: base.color,
        bg = bg ?: base.bg,
        font = font ?: base.font,
        sup = sup ?: base.sup,
        sub = sub ?: base.sub,
        hidden = hidden ?: base.hidden,
        widthPct = widthPct ?: base.widthPct,
        spacingPt = spacingPt ?: base.spacingPt,
    )

    /** Полное разрешение с дефолтами: size 10f, все флаги false, color=`0xFF000000`L.toInt(), bg=0, `font`=null,
     * `widthPct`→50..200 clamped (null→100), spacingPt→Int % от em, clamped -50..50 (null→0). */
    fun toStyle(): CharStyle = CharStyle(
        size = size ?: 10f,
        bold = bold ?: false,
        italic = italic ?: false,
        underline = underline ?: false,
        strike = strike ?: false,
        color = color ?: 0xFF000000.toInt(),
        bg = bg ?: 0,
        font = font,
        sup = sup ?: false,
        sub = sub ?: false,
        widthPct = widthPct?.coerceIn(50, 200) ?: 100,
        spacingPct = spacingPt?.let { pt ->
            // pt = pt/(size ?: 10f) em ⇒ % от em = pt/(size ?: 10f)*100.
            round(pt / (size ?: 10f) * 100f).toInt().coerceIn(-50, 50)
        } ?: 0,
    )
}
