/*
 * Builds small .hwpx packages in memory with ZipOutputStream and opens them through HwpxEngine
 * with default password, cancel token and limits. Each test then checks one part of the resulting
 * sections: page setup, header and footer, table column widths, note numbering, pictures and
 * shapes, or errors. The hwpx helper writes the manifest, spine, header, one image entry and one
 * section part per argument. The sample resource test covers a full file with two sections.
 */
package app.docviewer.hwp

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.DocError
import app.docviewer.api.DocumentFormat
import app.docviewer.api.FieldKind
import app.docviewer.api.FlowDocument
import app.docviewer.api.Inline
import app.docviewer.api.OpenedDocument
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class HwpxEngineTest {
    /**
     * The lambda serves as the ByteSource, so every open() call gives a fresh stream. The cast
     * fails if the engine returns anything but a Flow document.
     */
    private fun open(bytes: ByteArray): FlowDocument =
        (HwpxEngine().open({ bytes.inputStream() }, DocumentFormat.HWPX) as OpenedDocument.Flow).doc

    /** A package of the given sections, with the manifest and spine that name them, and one image; "gone" names no entry. */
    private fun hwpx(vararg sections: String): FlowDocument {
        // Sections become ids section0, section1 and so on, each stored at Contents/<id>.xml.
        val ids = sections.indices.map { "section$it" }
        val items = ids.joinToString("") { "<opf:item id=\"$it\" href=\"Contents/$it.xml\"/>" }
        // The spine also names the header, so these tests rely on the engine dropping the header
        // href from the section list. The "gone" item has no zip entry.
        val hpf = "<opf:package><opf:manifest><opf:item id=\"header\" href=\"Contents/header.xml\"/>$items" +
            "<opf:item id=\"img\" href=\"BinData/img.png\"/><opf:item id=\"gone\" href=\"BinData/gone.png\"/></opf:manifest><opf:spine><opf:itemref idref=\"header\"/>" +
            ids.joinToString("") { "<opf:itemref idref=\"$it\"/>" } + "</opf:spine></opf:package>"
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            val parts = listOf("Contents/content.hpf" to hpf, "Contents/header.xml" to "<hh:head/>", "BinData/img.png" to "PNG") +
                ids.zip(sections.map { "<hs:sec>$it</hs:sec>" }) { id, s -> "Contents/$id.xml" to s }
            // content.hpf is written first. The image entry holds only three bytes, so tests check
            // its path and never decode it.
            for ((name, text) in parts) { z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()) }
        }
        return open(out.toByteArray())
    }

    /**
     * Each paragraph holds one run. attrs is inserted as-is, so it must begin with a space.
     */
    private fun p(inner: String, attrs: String = "") = "<hp:p$attrs><hp:run>$inner</hp:run></hp:p>"
    private fun t(text: String) = "<hp:t>$text</hp:t>"
    /**
     * Only Text inlines count, and non-paragraph blocks are dropped. A paragraph holding just a
     * Field therefore yields "".
     */
    private fun texts(blocks: List<Block>) = blocks.filterIsInstance<Block.Paragraph>()
        .map { b -> b.inlines.joinToString("") { (it as? Inline.Text)?.text ?: "" } }

    @Test
    fun opensSampleHwpx() {
        val doc = open(javaClass.getResourceAsStream("/sample.hwpx")!!.readBytes())
        val (a, b) = doc.sections
        // HWP lengths here are in 1/100 pt, so a page width of 59528 becomes 595.28 pt.
        assertEquals(595.28f, a.page.widthPt, 0.01f)
        assertEquals(listOf("머리말 text"), texts(a.header))
        assertEquals(listOf("- ", " -"), (a.footer.single() as Block.Paragraph).inlines.filterIsInstance<Inline.Text>().map { it.text })
        assertEquals("제목 Title", texts(a.blocks)[0])
        val title = (a.blocks[0] as Block.Paragraph).inlines[0] as Inline.Text
        // The title run expects 16 pt size, 90% character width and -5% letter spacing.
        assertEquals(listOf(16f, 90f, -5f), listOf(title.style.size, title.style.widthPct.toFloat(), title.style.spacingPct.toFloat()))
        // A bullet list item is expected to start with the marker text "• ".
        assertEquals("• Bullet item", texts(a.blocks)[2])
        val table = a.blocks.filterIsInstance<Block.Table>().single()
        assertEquals(listOf(150f, 250f), table.colWidths)
        assertEquals(0xFFFFFF00.toInt(), table.rows[0].cells[0].shade)
        val pic = a.blocks.filterIsInstance<Block.Paragraph>().flatMap { it.inlines }.filterIsInstance<Inline.Image>().single()
        assertEquals(75, doc.images.read(pic.path)?.size)
        // notes pairs each note mark with the blocks of that note.
        assertEquals(listOf("각주 내용"), texts(a.notes.single().second))
        // A later section is expected to open with a PageBreak.
        assertEquals(Block.PageBreak, b.blocks[0])
        assertEquals(listOf("Second section"), texts(b.blocks))
    }

    @Test
    fun columnWidthsComeFromSpanningCellsThenTheTableWidth() {
        // The helper builds one cell at column col spanning span columns, with width w in 1/100
        // pt.
        fun tc(col: Int, span: Int, w: Int) = "<hp:tc><hp:subList>${p(t("x"))}</hp:subList><hp:cellAddr colAddr=\"$col\"/>" +
            "<hp:cellSpan colSpan=\"$span\" rowSpan=\"1\"/><hp:cellSz width=\"$w\" height=\"100\"/></hp:tc>"
        // Column 0 is known as 5000 from its one-column cell. The three-column cell's 30000 then
        // leaves 25000 for columns 1 and 2, 12500 each, giving 50, 125 and 125 pt.
        val spans = "<hp:tbl colCnt=\"3\"><hp:sz width=\"30000\"/><hp:tr>${tc(0, 3, 30000)}</hp:tr>" +
            "<hp:tr>${tc(0, 1, 5000)}${tc(1, 2, 25000)}</hp:tr></hp:tbl>"
        // Only column 0 is known (10000). The remaining 20000 of the table width is split over the
        // two unknown columns, giving 100 pt each.
        val rest = "<hp:tbl colCnt=\"3\"><hp:sz width=\"30000\"/><hp:tr>${tc(0, 1, 10000)}</hp:tr></hp:tbl>"
        val tables = hwpx(p(spans) + p(rest)).sections[0].blocks.filterIsInstance<Block.Table>()
        assertEquals(listOf(50f, 125f, 125f), tables[0].colWidths)
        assertEquals(listOf(100f, 100f, 100f), tables[1].colWidths)
    }

    @Test
    fun pageSetupComesFromSecPr() {
        val sec = "<hp:secPr><hp:pagePr landscape=\"NARROWLY\" width=\"59528\" height=\"84186\"><hp:margin left=\"8000\" " +
            "right=\"7000\" top=\"5000\" bottom=\"4000\" header=\"3000\" footer=\"2000\" gutter=\"1000\"/></hp:pagePr></hp:secPr>"
        val page = hwpx(p(sec + t("x"))).sections[0].page
        // landscape="NARROWLY" is expected to swap the sizes, so 59528 by 84186 becomes 841.86 by
        // 595.28 pt.
        assertEquals(listOf(841.86f, 595.28f), listOf(page.widthPt, page.heightPt))
        // Top is 5000 + header 3000 = 80 pt, bottom is 4000 + footer 2000 = 60 pt, and left is
        // 8000 + gutter 1000 = 90 pt.
        assertEquals(listOf(80f, 60f, 90f, 70f), listOf(page.marginTopPt, page.marginBottomPt, page.marginLeftPt, page.marginRightPt))
        // The header and footer distances are expected to come from the top and bottom margins: 50
        // and 40 pt.
        assertEquals(50f to 40f, page.headerMarginPt to page.footerMarginPt)
    }

    @Test
    fun headerFooterAndPageNumberPlacement() {
        val s = hwpx(p("<hp:ctrl><hp:header><hp:subList>${p(t("head"))}</hp:subList></hp:header></hp:ctrl>" +
            "<hp:ctrl><hp:pageNum pos=\"TOP_RIGHT\"/></hp:ctrl><hp:ctrl><hp:pageNum pos=\"NONE\"/></hp:ctrl>" +
            "<hp:ctrl><hp:footer><hp:subList>${p(t("foot"))}</hp:subList></hp:footer></hp:ctrl>" + t("body"))).sections[0]
        // A TOP_RIGHT page number is expected to add a paragraph after "head". The later NONE
        // control adds no paragraph and leaves the first one in place.
        assertEquals(listOf("head", ""), texts(s.header))
        val num = s.header[1] as Block.Paragraph
        assertEquals(Align.RIGHT, num.style.align)
        assertEquals(FieldKind.PAGE_NUMBER, (num.inlines.single() as Inline.Field).kind)
        assertEquals(listOf("foot"), texts(s.footer))
        // Header, footer and page-number controls must not leak any text into the body.
        assertEquals(listOf("body"), texts(s.blocks))
    }

    @Test
    fun noteMarksCountOnAcrossSections() {
        fun note(text: String) = p(t("x") + "<hp:ctrl><hp:footNote><hp:subList>${p(t(text))}</hp:subList></hp:footNote></hp:ctrl>")
        // Section 0 gets two footnotes and section 1 gets one.
        val (a, b) = hwpx(note("one") + note("two"), note("three")).sections
        assertEquals(listOf("1", "2"), a.notes.map { it.first })
        assertEquals(listOf("3" to listOf("three")), b.notes.map { it.first to texts(it.second) })
        // Numbering continues across sections, and the body's NoteRef mark matches its note: "3".
        assertEquals("3", b.blocks.filterIsInstance<Block.Paragraph>().flatMap { it.inlines }.filterIsInstance<Inline.NoteRef>().single().mark)
    }

    @Test
    fun pictureWithoutImagePathIsPlaceholder() {
        // One id is not in the manifest; the other's entry is not in the package.
        for (id in listOf("missing", "gone")) {
            val pic = "<hp:pic><hp:sz width=\"1000\" height=\"1000\"/><hp:pos treatAsChar=\"1\"/><hc:img binaryItemIDRef=\"$id\"/></hp:pic>"
            val ph = (hwpx(p(pic)).sections[0].blocks.single() as Block.Paragraph).inlines.single() as Inline.Placeholder
            // The placeholder is expected at 40 by 30 pt, even though the picture's size is 1000
            // by 1000.
            assertEquals(listOf(40f, 30f), listOf(ph.widthPt, ph.heightPt))
        }
    }

    @Test
    fun floatingPictureAndTextBoxFollowTheirParagraph() {
        // treatAsChar="0" makes the picture floating. At 2000 by 1000 it is expected as a 20 by 10
        // pt centered Block.Image.
        val pic = "<hp:pic><hp:sz width=\"2000\" height=\"1000\"/><hp:pos treatAsChar=\"0\"/><hc:img binaryItemIDRef=\"img\"/></hp:pic>"
        val box = "<hp:rect><hp:sz width=\"5000\" height=\"3000\"/><hp:drawText><hp:subList>${p(t("boxed"))}</hp:subList></hp:drawText></hp:rect>"
        val blocks = hwpx(p(t("before ") + pic + box + t("after"))).sections[0].blocks
        // Floating objects leave the paragraph, and the text around them joins into "before
        // after". The picture and the box follow as blocks in source order.
        assertEquals(listOf("before after"), texts(blocks.take(1)))
        assertEquals(Block.Image("BinData/img.png", 20f, 10f, Align.CENTER), blocks[1])
        // The text box is expected as a one-cell table 50 pt wide, with the box text inside the
        // cell.
        val t = blocks[2] as Block.Table
        assertEquals(listOf(50f), t.colWidths)
        assertEquals(listOf("boxed"), texts(t.rows.single().cells.single().blocks))
    }

    @Test
    fun picturesAndFieldsBesideATableAreKept() {
        val pic = "<hp:pic><hp:sz width=\"2000\" height=\"1000\"/><hp:pos treatAsChar=\"1\"/><hc:img binaryItemIDRef=\"img\"/></hp:pic>"
        val tbl = "<hp:tbl colCnt=\"1\"><hp:tr><hp:tc><hp:subList>${p(t("cell"))}</hp:subList></hp:tc></hp:tr></hp:tbl>"
        // Inline content before the table, the table itself, and the field after it are expected
        // as three blocks in that order.
        val blocks = hwpx(p(pic + tbl + "<hp:ctrl><hp:autoNum numType=\"PAGE\"/></hp:ctrl>")).sections[0].blocks
        assertEquals(Inline.Image("BinData/img.png", 20f, 10f), (blocks[0] as Block.Paragraph).inlines.single())
        assert(blocks[1] is Block.Table)
        assertEquals(FieldKind.PAGE_NUMBER, ((blocks[2] as Block.Paragraph).inlines.single() as Inline.Field).kind)
    }

    @Test
    fun packageWithoutSectionIsCorrupted() {
        // The spine names only the header, which is dropped, so no section remains.
        assertEquals("hwpx_no_section", assertThrows<DocError.Corrupted> { hwpx() }.code)
    }
}
