package app.docviewer.api

/** A block of the flow. */
sealed class Block {
    data class Paragraph(val inlines: List<Inline>, val style: ParaStyle) : Block()
    object PageBreak : Block()
    /** Rows of cells; colWidths and indent in pt. */
    data class Table(val rows: List<TableRow>, val colWidths: List<Float>, val indent: Float, val align: Align) : Block()
    /** A picture by its image path or id; rot in degrees. */
    data class Image(
        val path: String, val widthPt: Float, val heightPt: Float, val align: Align,
        val place: Place = Place.BLOCK, val crop: Crop? = null, val rim: Border? = null, val rot: Float = 0f,
    ) : Block()
    /** A drawn shape with optional text inside; shade 0 = no fill. */
    data class Shape(
        val kind: ShapeKind, val w: Float, val h: Float, val border: Border?, val shade: Int,
        val text: String, val textStyle: CharStyle, val textAlign: Align, val place: Place,
        val flipped: Boolean, val rot: Float, val flipH: Boolean, val flipV: Boolean, val shadow: Boolean,
        val align: Align = Align.LEFT,
    ) : Block()
    /** A note to the reader about content that is not shown as it is. */
    data class Notice(val text: String) : Block()
}

/** A piece of a paragraph. */
sealed class Inline {
    data class Text(val text: String, val style: CharStyle) : Inline()
    object Tab : Inline()
    object LineBreak : Inline()
    data class Field(val kind: FieldKind, val style: CharStyle) : Inline()
    data class NoteRef(val mark: String, val style: CharStyle) : Inline()
    /** Box for what is not shown; script is its hidden text, e.g. an equation's. */
    data class Placeholder(val label: String, val widthPt: Float, val heightPt: Float, val script: String? = null) : Inline()
    data class Image(val path: String, val widthPt: Float, val heightPt: Float) : Inline()
}

data class TableRow(val cells: List<TableCell>, val heightPt: Float = 0f)

/** A cell at grid column col; shade 0 = none, a null side has no border. */
data class TableCell(
    val blocks: List<Block>,
    val col: Int,
    val colSpan: Int = 1,
    val rowSpan: Int = 1,
    val shade: Int = 0,
    val top: Border? = null,
    val bottom: Border? = null,
    val left: Border? = null,
    val right: Border? = null,
    val paddingPt: Float = 0f,
    val valign: VAlign = VAlign.TOP,
)

/** Crop fractions of each edge. */
data class Crop(val l: Float, val t: Float, val r: Float, val b: Float) {
    val none get() = l == 0f && t == 0f && r == 0f && b == 0f
}

enum class Wrap { SQUARE, FRONT, BEHIND }

/** Where an object sits: in the flow (BLOCK) or floating at an offset in pt. */
data class Place(val wrap: Wrap, val x: Float, val y: Float) {
    val floating get() = this !== BLOCK

    companion object {
        val BLOCK = Place(Wrap.SQUARE, 0f, 0f)
    }
}

enum class ShapeKind { RECT, ROUND_RECT, ELLIPSE, LINE, ARROW, STAR, TRIANGLE, DIAMOND }

/** Line kinds have no inside. */
val ShapeKind.open get() = this == ShapeKind.LINE || this == ShapeKind.ARROW

enum class FieldKind { PAGE_NUMBER, TOTAL_PAGES }

enum class DocWarning { PARTIAL_FORMAT, UNSUPPORTED_OBJECTS, FOOTNOTES_AT_END }
