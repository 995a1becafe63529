/*
 * Opens a .docx package: it finds the main part through the package relationships, feeds styles,
 * numbering, footnotes, comments and endnotes into a shared DocxContext, then parses the body with
 * that context. Images are not read up front; the returned provider reads them from the archive on
 * request.
 */
package app.docviewer.word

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

/** Modern Word (.docx). */
class DocxEngine : DocumentEngine {
    override val formats: Set<DocumentFormat> = setOf(DocumentFormat.DOCX)

    override fun open(
        source: ByteSource,
        format: DocumentFormat,
        password: CharArray?,
        cancel: CancelToken,
        limits: Limits,
    ): OpenedDocument {
        val zip = SafeZip(source, limits, cancel)
        val mainPart = findMainPart(zip)
        val mainXml = zip.readText(mainPart) ?: throw DocError.Corrupted("docx_no_document")
        // This is the main part's folder with a trailing slash, e.g. word/document.xml gives
        // word/.
        val dir = mainPart.substringBeforeLast('/', "") + "/"
        val mainRels = relsFor(zip, mainPart)
        val ctx = DocxContext(zip, cancel, limits)
        // Styles and numbering go into ctx before notes and the body; without a relationship the
        // fixed file name in that folder is tried, and a missing part is skipped.
        zip.readText(resolve(dir, mainRels.byType("styles") ?: "styles.xml"))?.let { ctx.parseStyles(it) }
        zip.readText(resolve(dir, mainRels.byType("numbering") ?: "numbering.xml"))?.let { ctx.parseNumbering(it) }
        // Each notes part is parsed with its own relationships; endnotes are put after footnotes,
        // so an equal key from endnotes replaces the footnote entry.
        mainRels.byType("footnotes")?.let { p ->
            zip.readText(resolve(dir, p))?.let {
                ctx.notes.putAll(ctx.parseNotes(it, "footnote", rels(zip, resolve(dir, p)), dir))
            }
        }
        mainRels.byType("comments")?.let { p ->
            zip.readText(resolve(dir, p))?.let { ctx.parseComments(it) }
        }
        mainRels.byType("endnotes")?.let { p ->
            zip.readText(resolve(dir, p))?.let {
                ctx.notes.putAll(ctx.parseNotes(it, "endnote", rels(zip, resolve(dir, p)), dir))
            }
        }

        val blocks = ctx.parseDocument(mainXml, mainRels, dir)

        // The closure keeps zip reachable so image targets can be read after open returns.
        val provider = ImageProvider { target -> zip.read(target) }
        val doc = FlowDocument(blocks, provider, ctx.warnings)
        return OpenedDocument.Flow(format, doc)
    }

    class Rels(
        /** id -> (type, target) */
        val byId: Map<String, Pair<String, String>>,
        val links: Map<String, String> = emptyMap(),
    ) {
        fun target(id: String?): String? = id?.let { byId[it]?.second }
        /**
         * This matches the type's last path segment, e.g. "styles" matches .../styles; when
         * several match, map iteration order decides.
         */
        fun byType(suffix: String): String? =
            byId.values.firstOrNull { it.first.endsWith("/$suffix") }?.second
    }

    companion object {
        /** Resolve the main document part from the package relationships. */
        fun findMainPart(zip: SafeZip): String {
            // The first Relationship whose Type ends in /officeDocument wins, with any leading
            // slash dropped; with no .rels or no match the default path is used, and a match
            // without Target throws.
            val rels = zip.readText("_rels/.rels")
            if (rels != null) {
                val x = XmlReader(rels)
                while (x.next() != XmlReader.Ev.EOF) {
                    if (x.event == XmlReader.Ev.START && x.name == "Relationship") {
                        if (x.attr("Type")?.endsWith("/officeDocument") == true) {
                            return x.attr("Target")!!.trimStart('/')
                        }
                    }
                }
            }
            return "word/document.xml"
        }

        /** `_rels/<name>.rels` for a part. */
        fun relsFor(zip: SafeZip, part: String): Rels = rels(zip, part)

        fun rels(zip: SafeZip, part: String): Rels {
            val dir = part.substringBeforeLast('/', "")
            val name = part.substringAfterLast('/')
            // For example, word/document.xml maps to word/_rels/document.xml.rels; a missing file
            // yields empty Rels, and targets are stored unresolved.
            val relsPath = (if (dir.isEmpty()) "" else "$dir/") + "_rels/$name.rels"
            val xml = zip.readText(relsPath) ?: return Rels(emptyMap())
            val m = HashMap<String, Pair<String, String>>()
            val links = HashMap<String, String>()
            val x = XmlReader(xml)
            while (x.next() != XmlReader.Ev.EOF) {
                if (x.event == XmlReader.Ev.START && x.name == "Relationship") {
                    // External hyperlinks go to links and other external relationships are
                    // dropped; entries without Id are skipped, and a repeated Id keeps the last
                    // one.
                    if (x.attr("TargetMode") == "External") {
                        if ((x.attr("Type") ?: "").endsWith("/hyperlink")) {
                            val id = x.attr("Id"); val t = x.attr("Target")
                            if (id != null && t != null) links[id] = t
                        }
                        continue
                    }
                    val id = x.attr("Id") ?: continue
                    m[id] = (x.attr("Type") ?: "") to (x.attr("Target") ?: "")
                }
            }
            return Rels(m, links)
        }

        /** Resolve a relative package target (`../media/x.png`, `media/y.png`) to an archive path. */
        fun resolve(base: String, target: String): String {
            // Absolute targets count from the archive root; otherwise segments walk from base,
            // e.g. word/ with ../media/x.png gives media/x.png, and a .. past the root is ignored.
            if (target.startsWith("/")) return target.trimStart('/')
            val parts = ArrayList(base.trimEnd('/').split('/').filter { it.isNotEmpty() })
            for (p in target.split('/')) {
                when (p) {
                    "", "." -> {}
                    ".." -> if (parts.isNotEmpty()) parts.removeAt(parts.size - 1)
                    else -> parts.add(p)
                }
            }
            return parts.joinToString("/")
        }

        /**
         * This divides by 20, so "240" gives 12.0; null or non-numeric input gives null.
         */
        fun twip(s: String?): Float? = s?.toFloatOrNull()?.div(20f)

        /**
         * A missing val counts as on; only 1, true and on are on, and anything else is off.
         */
        fun onOff(x: XmlReader): Boolean {
            val v = x.attr("val")
            return v == null || v == "1" || v == "true" || v == "on"
        }
    }
}
