/*
 * Example caller of the library: opens the file named on the command line with the engine for its
 * extension and prints what the engine made of it, section by section.
 */
package app.docviewer.example

import app.docviewer.api.Block
import app.docviewer.api.CharStyle
import app.docviewer.api.DocError
import app.docviewer.api.DocumentFormat
import app.docviewer.api.FlowDocument
import app.docviewer.api.Inline
import app.docviewer.api.OpenedDocument
import app.docviewer.api.ParaStyle
import app.docviewer.api.TableCell
import app.docviewer.hwp.HwpxEngine
import app.docviewer.word.DocEngine
import app.docviewer.word.DocxEngine
import java.io.File
import kotlin.system.exitProcess

/**
 * Takes the path from the first argument only; exits with status 2 when it is missing or its
 * extension is not one of the three known ones, and with 1 when opening fails with a DocError.
 */
fun main(args: Array<String>) {
    val file = File(args.firstOrNull() ?: run { println("usage: <file.docx|.doc|.hwpx>"); exitProcess(2) })
    // The extension is lowercased before matching, so "REPORT.DOCX" picks the DOCX engine; each
    // engine is paired with its own format so open() is always given the format it handles.
    val (engine, format) = when (file.extension.lowercase()) {
        "docx" -> DocxEngine() to DocumentFormat.DOCX
        "doc" -> DocEngine() to DocumentFormat.DOC
        "hwpx" -> HwpxEngine() to DocumentFormat.HWPX
        else -> { println("unknown extension: ${file.name}"); exitProcess(2) }
    }
    // The lambda opens a new FileInputStream each time it is called. The result is cast to
    // OpenedDocument.Flow, and only DocError is caught around it.
    val doc = try {
        (engine.open({ file.inputStream() }, format) as OpenedDocument.Flow).doc
    } catch (e: DocError) {
        println("error: ${e.code}")
        exitProcess(1)
    }
    Printer(doc).print()
}

/**
 * Prints a FlowDocument as indented text, showing for each style or cell only the fields that
 * differ from a default instance.
 */
private class Printer(val doc: FlowDocument) {
    fun print() {
        doc.sections.forEachIndexed { i, s ->
            val p = s.page
            println("section ${i + 1}: page ${p.widthPt} x ${p.heightPt} pt, margins top ${p.marginTopPt} " +
                "bottom ${p.marginBottomPt} left ${p.marginLeftPt} right ${p.marginRightPt}, " +
                "header ${p.headerMarginPt} footer ${p.footerMarginPt}, columns ${p.columns}")
            // part() prints nothing for an empty list, so a section without a header or footer
            // shows no title for it.
            part("header", s.header); part("footer", s.footer)
            s.headerEven?.let { part("even header", it) }; s.footerEven?.let { part("even footer", it) }
            s.headerFirst?.let { part("first header", it) }; s.footerFirst?.let { part("first footer", it) }
            part("body", s.blocks)
            // Each note is a pair of its mark and its blocks, printed as its own part after the
            // body.
            for ((mark, blocks) in s.notes) part("note $mark", blocks)
        }
        println("warnings: ${doc.warnings.joinToString()}")
    }

    fun part(title: String, blocks: List<Block>) {
        if (blocks.isEmpty()) return
        println("  $title:")
        blocks(blocks, "    ")
    }

    /**
     * Calls itself for each table cell with six more spaces of indent, so nested tables print
     * deeper.
     */
    fun blocks(list: List<Block>, ind: String) {
        for (b in list) when (b) {
            is Block.Paragraph ->
                println("$ind¶ ${diff(b.style, ParaStyle()).let { if (it.isEmpty()) "" else "{$it} " }}" +
                    b.inlines.joinToString("") { inline(it) })
            is Block.PageBreak -> println("$ind--- page break ---")
            is Block.Table -> {
                println("${ind}table columns ${b.colWidths} indent ${b.indent} ${b.align}")
                b.rows.forEachIndexed { r, row ->
                    println("$ind  row ${r + 1} height ${row.heightPt}")
                    for (c in row.cells) {
                        // The cell is copied with no blocks and compared with
                        // TableCell(emptyList(), -1), so only its properties are listed and its
                        // content prints below. Because the default column is -1, a cell at column
                        // 0 still shows col=0.
                        println("$ind    cell {${diff(c.copy(blocks = emptyList()), TableCell(emptyList(), -1))}}")
                        blocks(c.blocks, "$ind      ")
                    }
                }
            }
            is Block.Image -> println("${ind}picture ${image(b.path, b.widthPt, b.heightPt)} ${b.align} ${b.place}")
            is Block.Shape -> println("${ind}shape ${b.kind} ${b.w} x ${b.h} text \"${b.text}\" ${b.place}")
            is Block.Notice -> println("${ind}notice ${b.text}")
        }
    }

    /**
     * Text in the default CharStyle prints bare; styled text is wrapped in «» and followed by its
     * differing fields.
     */
    fun inline(i: Inline): String = when (i) {
        is Inline.Text -> diff(i.style, CharStyle()).let { if (it.isEmpty()) i.text else "«${i.text}»{$it}" }
        is Inline.Tab -> "<tab>"
        is Inline.LineBreak -> "<br>"
        is Inline.Field -> "<${i.kind}>"
        is Inline.NoteRef -> "<note ${i.mark}>"
        is Inline.Placeholder -> "<${i.label} ${i.widthPt} x ${i.heightPt}${i.script?.let { ": $it" } ?: ""}>"
        is Inline.Image -> "<picture ${image(i.path, i.widthPt, i.heightPt)}>"
    }

    /**
     * Prints "no" in place of a byte count when the document's image store returns null for the
     * path.
     */
    fun image(path: String, w: Float, h: Float) = "$path $w x $h pt, ${doc.images.read(path)?.size ?: "no"} bytes"

    /** The fields of a data class that differ from a default one, colors in hex. */
    fun diff(a: Any, b: Any): String = (fields(a) - fields(b).toSet()).joinToString(", ")
        .replace(COLOR) { "${it.groupValues[1]}=#%08X".format(it.groupValues[2].toInt()) }

    /**
     * Splits a data class's toString, such as "CharStyle(bold=true, size=12.0)", into "bold=true"
     * and "size=12.0". It relies on the generated "Name(a=1, b=2)" form.
     */
    fun fields(x: Any): List<String> {
        val s = x.toString().substringAfter('(').dropLast(1)
        val out = ArrayList<String>()
        // depth counts open brackets so a comma inside a nested value, as in "w=[1, 2]", does not
        // split the field.
        var depth = 0; var from = 0
        for ((i, c) in s.withIndex()) when {
            // from = i + 2 skips the comma and the following space.
            c == '(' || c == '[' -> depth++
            c == ')' || c == ']' -> depth--
            c == ',' && depth == 0 -> { out += s.substring(from, i); from = i + 2 }
        }
        // The text after the last top-level comma is the final field.
        return out + s.substring(from)
    }

    companion object {
        /**
         * Matches whole field names whose value is a signed int, so diff can turn color=-65536
         * into color=#FFFF0000.
         */
        val COLOR = Regex("""\b(color|bg|shade|border)=(-?\d+)""")
    }
}
