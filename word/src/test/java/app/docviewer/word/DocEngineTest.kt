/*
 * Tests DocEngine on a bundled two-section sample .doc: page setup, text with character and
 * paragraph styles, a picture taken from the Data stream, the column mapping of a table, fields,
 * notes per section, and the error codes raised for byte-patched copies. Each test opens its own
 * document through open().
 */
package app.docviewer.word

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.DocError
import app.docviewer.api.DocWarning
import app.docviewer.api.DocumentFormat
import app.docviewer.api.FieldKind
import app.docviewer.api.Inline
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** sections.doc was converted from a document of two sections: text, a picture, a table and notes. */
class DocEngineTest {
    /**
     * The lambda makes a new stream over the same bytes each time it is called; the tests read the
     * result as a flow document.
     */
    private fun open(bytes: ByteArray = resource("sections.doc")) = DocEngine().open({ bytes.inputStream() }, DocumentFormat.DOC).flow()

    /**
     * Only top-level paragraphs are flattened; inlines inside table cells are not included.
     */
    private fun inlines(blocks: List<Block>) = blocks.filterIsInstance<Block.Paragraph>().flatMap { it.inlines }

    @Test
    fun opensDoc() {
        val doc = open()
        val s = doc.sections[0]
        // Sizes are twips divided by 20: 11906 twips gives 595.3 pt.
        assertEquals(595.3f to 841.9f, s.page.widthPt to s.page.heightPt)
        assertEquals(listOf("First header"), texts(s.header))
        val texts = texts(s.blocks)
        // The double space in "Picture:  end." is where the image inline sits between two text
        // runs.
        assertEquals(listOf("Bold see the link and big red.", "Right alignedsecond line", "Picture:  end."), texts.take(3))
        val styles = inlines(s.blocks).filterIsInstance<Inline.Text>().associate { it.text to it.style }
        assert(styles["Bold"]!!.bold && styles["big"]!!.sup && styles["red"]!!.strike)
        assertEquals(14f to 0xFFFF0000.toInt(), styles["big"]!!.size to styles["red"]!!.color)
        val right = (s.blocks[1] as Block.Paragraph).style
        // 28.35 pt is 567 twips; a line value of 150 is a multiple spacing of 360/240 × 100.
        assertEquals(listOf(Align.RIGHT, 28.35f, 14.15f, 150f), listOf(right.align, right.left, right.before, right.line.value))
        assertEquals(Inline.LineBreak, (s.blocks[1] as Block.Paragraph).inlines[1])
        assertEquals(listOf("a", "b", "c", "wide", "two paras", "d"),
            s.blocks.filterIsInstance<Block.Table>().single().rows.flatMap { r -> r.cells.flatMap { texts(it.blocks) } })
        // Warnings keep the order in which they were first raised, each kind once.
        assertEquals(listOf(DocWarning.PARTIAL_FORMAT, DocWarning.FOOTNOTES_AT_END), doc.warnings.toList())
    }

    @Test
    fun pictureBytesAndSizeComeFromTheDataStream() {
        val doc = open()
        val pic = inlines(doc.sections[0].blocks).filterIsInstance<Inline.Image>().single()
        assertEquals(56.7f, pic.widthPt, 0.01f)
        assertEquals(28.35f, pic.heightPt, 0.01f)
        val png = doc.images.read(pic.path)!!
        assertEquals(75, png.size)
        // The bytes begin like a PNG signature, so the image is cut from the record at the right
        // offset.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte()), png.copyOf(2))
    }

    @Test
    fun tableCellsTakeTheirColumnsFromTheRowEdges() {
        val t = open().sections[0].blocks.filterIsInstance<Block.Table>().single()
        // Widths are the gaps between sorted distinct row edges: 3212 twips gives 160.6 pt.
        assertEquals(listOf(160.6f, 160.65f, 160.65f), t.colWidths)
        assertEquals(listOf(0 to 1, 1 to 1, 2 to 1), t.rows[0].cells.map { it.col to it.colSpan })
        // The second row's first cell runs from edge 0 to edge 2, so it spans two columns.
        assertEquals(listOf(0 to 2, 2 to 1), t.rows[1].cells.map { it.col to it.colSpan })
        assertEquals(listOf("wide", "two paras"), texts(t.rows[1].cells[0].blocks))
    }

    @Test
    fun fieldsShowTheirResultWithoutTheInstruction() {
        val s = open().sections[0]
        assertEquals("Bold see the link and big red.", texts(s.blocks)[0])
        // The field results are dropped and Field inlines take their place, so only the literal
        // text around them remains.
        assertEquals(listOf("Page  of "), texts(s.footer))
        assertEquals(listOf(FieldKind.PAGE_NUMBER, FieldKind.TOTAL_PAGES),
            inlines(s.footer).filterIsInstance<Inline.Field>().map { it.kind })
    }

    @Test
    fun footnoteMarksCountOnAndBodiesGoToTheirSection() {
        val (a, b) = open().sections
        // Note marks count on across sections, so the second section's only note is "2".
        assertEquals(listOf("1"), inlines(a.blocks).filterIsInstance<Inline.NoteRef>().map { it.mark })
        assertEquals(listOf("2"), inlines(b.blocks).filterIsInstance<Inline.NoteRef>().map { it.mark })
        assertEquals(listOf("1" to listOf("First note.")), a.notes.map { it.first to texts(it.second) })
        assertEquals(listOf("2" to listOf("Second note.")), b.notes.map { it.first to texts(it.second) })
    }

    @Test
    fun eachSectionHasItsPageAndHeader() {
        val (a, b) = open().sections
        assertEquals(595.3f to 841.9f, a.page.widthPt to a.page.heightPt)
        assertEquals(841.9f to 595.3f, b.page.widthPt to b.page.heightPt)
        assertEquals(85.05f, b.page.marginLeftPt, 0.01f)
        assertEquals(listOf("First header") to listOf("Wide header"), texts(a.header) to texts(b.header))
        assertEquals(listOf("Landscape section."), texts(b.blocks))
    }

    @Test
    fun brokenFilesGiveTheirErrorCodes() {
        val good = resource("sections.doc")
        // Patches a copy of the good file and returns the code of the DocError thrown; ISO-8859-1
        // maps each byte to one char, so indexOf gives a byte offset.
        fun code(patch: (ByteArray, Int) -> Unit): String {
            val b = good.copyOf()
            patch(b, String(b, Charsets.ISO_8859_1).indexOf("\u00EC\u00A5"))
            return assertThrows<DocError> { open(b) }.code
        }
        assertEquals("doc_word6", code { b, fib -> b[fib] = 0xDC.toByte() })
        assertEquals("doc_bad_fib", code { b, fib -> b[fib + 1] = 0 })
        // Setting the lowest bit of the byte at offset 11 from that marker must give the encrypted
        // code, and clearing the bit of value 2 must give the no-table code.
        assertEquals("doc_encrypted", code { b, fib -> b[fib + 11] = (b[fib + 11].toInt() or 1).toByte() })
        assertEquals("doc_no_table", code { b, fib -> b[fib + 11] = (b[fib + 11].toInt() and 2.inv()).toByte() })
        // Changes the first letter of the UTF-16LE stream name starting with "WordD" so that
        // stream cannot be found.
        assertEquals("doc_no_worddocument", code { b, _ ->
            b[String(b, Charsets.ISO_8859_1).indexOf("W\u0000o\u0000r\u0000d\u0000D")] = 'X'.code.toByte() })
        // Bytes that are not a compound file fail as DocError.Corrupted.
        assertEquals("cfb_invalid", assertThrows<DocError.Corrupted> { open("plain text".toByteArray()) }.code)
    }
}
