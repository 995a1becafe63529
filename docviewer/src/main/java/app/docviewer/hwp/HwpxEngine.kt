/*
 * Opens an .hwpx package: it reads the manifest and spine of Contents/content.hpf, feeds the
 * header part into a HwpxContext, then parses each section part in spine order with that context.
 * Images are not read up front; the returned provider reads them from the archive on request.
 */
package app.docviewer.hwp

import app.docviewer.api.ByteSource
import app.docviewer.api.CancelToken
import app.docviewer.api.DocError
import app.docviewer.api.DocumentEngine
import app.docviewer.api.DocumentFormat
import app.docviewer.api.FlowDocument
import app.docviewer.api.ImageProvider
import app.docviewer.api.Limits
import app.docviewer.api.OpenedDocument
import app.docviewer.file.SafeZip
import app.docviewer.file.XmlReader

/** Hangul word processor XML package (.hwpx). */
class HwpxEngine : DocumentEngine {
    override val formats: Set<DocumentFormat> = setOf(DocumentFormat.HWPX)

    override fun open(
        source: ByteSource,
        format: DocumentFormat,
        password: CharArray?,
        cancel: CancelToken,
        limits: Limits,
    ): OpenedDocument {
        val zip = SafeZip(source, limits, cancel)
        // Manifest id → href, and the spine's ids in order.
        val items = LinkedHashMap<String, String>()
        val spine = ArrayList<String>()
        val x = XmlReader(zip.readText("Contents/content.hpf") ?: throw DocError.Corrupted("hwpx_no_content"))
        while (x.next() != XmlReader.Ev.EOF) {
            if (x.event != XmlReader.Ev.START) continue
            when (x.name) {
                "item" -> { val id = x.attr("id"); val href = x.attr("href"); if (id != null && href != null) items[id] = href }
                "itemref" -> x.attr("idref")?.let { spine += it }
            }
        }
        val header = items["header"] ?: items.values.firstOrNull { it.endsWith("header.xml") }
        val ctx = HwpxContext(cancel)
        header?.let { zip.readText(it) }?.let { ctx.parseHeader(it) }
        // A picture's binaryItemIDRef names a manifest item; it has a path only when the entry is there.
        ctx.imagePath = { id -> items[id]?.takeIf { zip.has(it) } }
        val sections = spine.mapNotNull { items[it] }.filter { it != header }
            .mapNotNull { zip.readText(it) }.map { ctx.parseSection(it) }
        if (sections.isEmpty()) throw DocError.Corrupted("hwpx_no_section")
        // The closure keeps zip reachable so images can be read after open returns.
        val provider = ImageProvider { path -> zip.read(path) }
        return OpenedDocument.Flow(format, FlowDocument(sections, provider, ctx.warnings))
    }
}
