package app.docviewer.api

/** A section: its page setup and its block content (plus optional per-section
 *  header/footer blocks). */
data class Section(
    val page: PageSetup,
    val blocks: List<Block>,
    val header: List<Block> = emptyList(),
    val footer: List<Block> = emptyList(),
    /** Footnotes, id → their blocks. */
    val notes: List<Pair<String, List<Block>>> = emptyList(),
    /** Even-page and first-page variants; null when the document has none. */
    val headerEven: List<Block>? = null,
    val footerEven: List<Block>? = null,
    val headerFirst: List<Block>? = null,
    val footerFirst: List<Block>? = null,
)
