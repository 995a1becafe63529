package app.docviewer.api.layout

/** A laid-out, measured unit: the page-local ops to paint, its total height,
 *  and page-break control for the paginator. */
private class Item(
    val height: Float,
    val ops: List<DrawOp>,
    val breakBefore: Boolean = false,
    val keepWithNext: Boolean = false,
)
