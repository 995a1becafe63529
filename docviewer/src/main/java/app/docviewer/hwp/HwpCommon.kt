package app.docviewer.hwp

import app.docviewer.api.Border

/** A header borderFill: the four sides (null = none) and the fill color (0 = none). */
internal data class HwpBorderFill(val left: Border?, val right: Border?, val top: Border?, val bottom: Border?, val fill: Int)

internal object HwpCommon {
    /**
     * Fills the columns still 0: each spanning cell (first column, span, width) gives what it
     * covers, less the known widths, to its unknown columns in equal shares; then what is left of
     * the table width is shared over the columns still 0.
     */
    fun fillColumnWidths(colW: FloatArray, spans: List<Triple<Int, Int, Float>>, tableW: Float) {
        for ((c, n, w) in spans) {
            val range = c until minOf(c + n, colW.size)
            val unknown = range.filter { colW[it] == 0f }
            if (unknown.isEmpty()) continue
            val share = (w - range.sumOf { colW[it].toDouble() }.toFloat()) / unknown.size
            if (share > 0f) for (i in unknown) colW[i] = share
        }
        val zeros = colW.count { it == 0f }
        val rest = tableW - colW.sum()
        if (zeros > 0 && rest > 0f) for (i in colW.indices) if (colW[i] == 0f) colW[i] = rest / zeros
    }
}
