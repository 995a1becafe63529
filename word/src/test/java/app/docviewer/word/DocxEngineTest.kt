/*
 * Builds small DOCX packages in memory, opens them through DocxEngine and checks the flow document
 * that comes back. Each test writes only the parts it needs as raw XML strings and zips them with
 * the shared helpers. It then reads paragraph text back through texts, so most assertions compare
 * plain strings rather than inline objects. The first test instead relies on a sample.docx
 * resource on the test classpath.
 */
package app.docviewer.word

import app.docviewer.api.Block
import app.docviewer.api.CancelToken
import app.docviewer.api.DocError
import app.docviewer.api.DocWarning
import app.docviewer.api.DocumentFormat
import app.docviewer.api.FieldKind
import app.docviewer.api.FlowDocument
import app.docviewer.api.Inline
import app.docviewer.api.Limits
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DocxEngineTest {
    /**
     * Passes a lambda that makes a fresh stream over the same bytes each time it is invoked, then
     * casts the result to the flow form. Defaults give an uncancelled token and default limits.
     */
    private fun open(bytes: ByteArray, cancel: CancelToken = CancelToken(), limits: Limits = Limits()) =
        DocxEngine().open({ bytes.inputStream() }, DocumentFormat.DOCX, null, cancel, limits).flow()

    /**
     * Wraps body in the document and body elements and stores it as word/document.xml. Extra parts
     * such as styles, numbering or relationships are zipped beside it.
     */
    private fun docx(body: String, vararg parts: Pair<String, String>): FlowDocument =
        open(zip("word/document.xml" to "<w:document><w:body>$body</w:body></w:document>", *parts))

    /**
     * Relationship entries are concatenated without separators into the main part's relationship
     * file, where r:id references in the body find their targets.
     */
    private fun rels(vararg r: String) = "word/_rels/document.xml.rels" to "<Relationships>${r.joinToString("")}</Relationships>"

    private fun para(inner: String) = "<w:p>$inner</w:p>"
    /**
     * An empty rPr is still written when props is empty, so every run built here has a properties
     * element.
     */
    private fun run(text: String, props: String = "") = "<w:r><w:rPr>$props</w:rPr><w:t>$text</w:t></w:r>"

    @Test
    fun opensSampleDocx() {
        val doc = open(resource("sample.docx"))
        // single() also asserts that the sample has exactly one section.
        val s = doc.sections.single()
        assertEquals(595.3f, s.page.widthPt, 0.1f)
        assertEquals(listOf("Header text"), texts(s.header))
        // The footer must hold exactly one paragraph, and that paragraph must contain at least one
        // field inline.
        assert(s.footer.filterIsInstance<Block.Paragraph>().single().inlines.any { it is Inline.Field })
        val texts = texts(s.blocks)
        assertEquals("Sample heading", texts[0])
        assertEquals(1, (s.blocks[0] as Block.Paragraph).style.outline)
        // Bullet items come back with the bullet character and a space in front of their text.
        assertEquals(listOf("• First item", "• Second item"), texts.filter { it.contains("item") })
        val table = s.blocks.filterIsInstance<Block.Table>().single()
        assertEquals(listOf("A1", "B1", "A2", "B2"), table.rows.flatMap { r -> r.cells.flatMap { texts(it.blocks) } })
        val pic = s.blocks.filterIsInstance<Block.Paragraph>().flatMap { it.inlines }.filterIsInstance<Inline.Image>().single()
        assertEquals(56.7f, pic.widthPt, 0.1f)
        // Image bytes are looked up by the inline's path in the document's image store.
        assertEquals(75, doc.images.read(pic.path)?.size)
        // Each note pairs its reference mark with the blocks of its body.
        assertEquals("1", s.notes.single().first)
        assertEquals(listOf("Footnote body."), texts(s.notes.single().second))
        // Footnote bodies land in the section's notes, and the warning set must contain exactly
        // FOOTNOTES_AT_END.
        assertEquals(setOf(DocWarning.FOOTNOTES_AT_END), doc.warnings)
    }

    @Test
    fun listNumbersCountPerLevelAndRestartBelow() {
        // Level 0 counts in decimal and level 1 in lowerLetter. Num 2 shares the same abstract
        // definition but overrides level 0 to start at 5.
        val numbering = "word/numbering.xml" to """<w:numbering><w:abstractNum w:abstractNumId="0">
            <w:lvl w:ilvl="0"><w:start w:val="1"/><w:numFmt w:val="decimal"/><w:lvlText w:val="%1."/></w:lvl>
            <w:lvl w:ilvl="1"><w:start w:val="1"/><w:numFmt w:val="lowerLetter"/><w:lvlText w:val="%2)"/></w:lvl>
            </w:abstractNum><w:num w:numId="1"><w:abstractNumId w:val="0"/></w:num>
            <w:num w:numId="2"><w:abstractNumId w:val="0"/><w:lvlOverride w:ilvl="0"><w:startOverride w:val="5"/></w:lvlOverride></w:num>
            </w:numbering>"""
        fun item(num: Int, lvl: Int) =
            para("<w:pPr><w:numPr><w:ilvl w:val=\"$lvl\"/><w:numId w:val=\"$num\"/></w:numPr></w:pPr>${run("x")}")
        // Trace: num 1 gives 1, level 1 then counts its first and second markers, and returning to
        // level 0 gives 2 and restarts level 1. Num 2 starts at 5 from its override, and numId 0
        // removes numbering.
        val doc = docx(item(1, 0) + item(1, 1) + item(1, 1) + item(1, 0) + item(1, 1) + item(2, 0) + item(0, 0), numbering)
        // The lowerLetter level is expected to render with the markers shown here.
        assertEquals(listOf("1. x", "가. x", "나. x", "2. x", "가. x", "5. x", "x"), texts(doc.sections[0].blocks))
        // Every numbered item reports the same list kind, and the numId 0 paragraph reports 0.
        assertEquals(listOf(2, 2, 2, 2, 2, 2, 0), doc.sections[0].blocks.map { (it as Block.Paragraph).style.listKind })
    }

    @Test
    fun verticalMergesFoldIntoRowSpan() {
        fun tc(merge: String, t: String) = "<w:tc><w:tcPr>$merge</w:tcPr>${para(run(t))}</w:tc>"
        // Column 0 is merged across the first three rows: restart opens the span and a bare vMerge
        // continues it.
        val doc = docx("""<w:tbl><w:tblGrid><w:gridCol w:w="2000"/><w:gridCol w:w="2000"/></w:tblGrid>
            <w:tr>${tc("<w:vMerge w:val=\"restart\"/>", "a")}${tc("", "b")}</w:tr>
            <w:tr>${tc("<w:vMerge/>", "")}${tc("", "c")}</w:tr>
            <w:tr>${tc("<w:vMerge/>", "")}${tc("", "d")}</w:tr>
            <w:tr>${tc("", "e")}${tc("", "f")}</w:tr></w:tbl>""")
        val t = doc.sections[0].blocks.single() as Block.Table
        // Grid widths are in twentieths of a point, so 2000 becomes 100pt.
        assertEquals(listOf(100f, 100f), t.colWidths)
        // The restart cell absorbs the two continuation cells below it, giving a row span of 3.
        assertEquals(3, t.rows[0].cells[0].rowSpan)
        // Continuation cells are dropped from their rows, so row 1 keeps only the cell at column
        // 1.
        assertEquals(listOf(1), t.rows[1].cells.map { it.col })
        // In the row after the merge ends, each cell has span 1.
        assertEquals(listOf(1, 1), t.rows[3].cells.map { it.rowSpan })
    }

    @Test
    fun headersAndFootersInheritFromThePreviousSection() {
        fun part(root: String, t: String) = "<w:$root>${para(run(t))}</w:$root>"
        // The first section ends at the paragraph whose properties hold a sectPr naming header h1
        // and footer f1. The final body sectPr closes the second section, naming only footer f2
        // and turning on titlePg.
        val doc = docx(
            para(run("one")) + para("""<w:pPr><w:sectPr><w:headerReference w:type="default" r:id="h1"/>
                <w:footerReference w:type="default" r:id="f1"/></w:sectPr></w:pPr>""") + para(run("two")) +
                """<w:sectPr><w:footerReference r:id="f2"/><w:titlePg/></w:sectPr>""",
            rels("""<Relationship Id="h1" Type="x/header" Target="header1.xml"/>""",
                """<Relationship Id="f1" Type="x/footer" Target="footer1.xml"/>""",
                """<Relationship Id="f2" Type="x/footer" Target="footer2.xml"/>"""),
            "word/header1.xml" to part("hdr", "H1"), "word/footer1.xml" to part("ftr", "F1"),
            "word/footer2.xml" to part("ftr", "F2"))
        val (a, b) = doc.sections
        // The paragraph that carries the section break stays in the first section as an empty
        // paragraph.
        assertEquals(listOf("one", ""), texts(a.blocks))
        assertEquals(listOf("H1") to listOf("F1"), texts(a.header) to texts(a.footer))
        // The second section keeps H1 because it names no header, while its own footer replaces
        // F1.
        assertEquals(listOf("H1") to listOf("F2"), texts(b.header) to texts(b.footer))
        // titlePg without a first-page header gives an empty list, whereas a section without
        // titlePg leaves headerFirst null.
        assertEquals(emptyList<Block>(), b.headerFirst)
        assertNull(a.headerFirst)
        // No even-page header is named anywhere, so it stays null.
        assertNull(b.headerEven)
    }

    @Test
    fun paragraphsWithoutTextTakeTheirStyleRunProperties() {
        // sz is in half-points, so 40 means 20pt.
        val styles = "word/styles.xml" to """<w:styles><w:style w:type="paragraph" w:styleId="H"><w:name w:val="heading 1"/>
            <w:rPr><w:sz w:val="40"/></w:rPr></w:style></w:styles>"""
        val numbering = "word/numbering.xml" to """<w:numbering><w:abstractNum w:abstractNumId="0"><w:lvl w:ilvl="0">
            <w:numFmt w:val="decimal"/><w:lvlText w:val="%1."/></w:lvl></w:abstractNum>
            <w:num w:numId="1"><w:abstractNumId w:val="0"/></w:num></w:numbering>"""
        // Neither paragraph has a text run. The first has only a style; the second has a style,
        // numbering and a run holding just a tab.
        val doc = docx(para("<w:pPr><w:pStyle w:val=\"H\"/></w:pPr>") +
            para("<w:pPr><w:pStyle w:val=\"H\"/><w:numPr><w:numId w:val=\"1\"/></w:numPr></w:pPr><w:r><w:tab/></w:r>"), styles, numbering)
        val first = doc.sections[0].blocks.map { ((it as Block.Paragraph).inlines[0] as Inline.Text) }
        // Both still start with a text inline sized 20pt from the style, and the numbered one
        // holds only its marker "1. ".
        assertEquals(listOf("" to 20f, "1. " to 20f), first.map { it.text to it.style.size })
    }

    @Test
    fun pageFieldsBecomeFieldsAndOtherFieldsKeepTheirResult() {
        // Emits a complex field in the order begin, instruction, separate, cached result run, end.
        fun complex(instr: String, result: String) = "<w:r><w:fldChar w:fldCharType=\"begin\"/></w:r>" +
            "<w:r><w:instrText>$instr</w:instrText></w:r><w:r><w:fldChar w:fldCharType=\"separate\"/></w:r>" +
            run(result) + "<w:r><w:fldChar w:fldCharType=\"end\"/></w:r>"
        // The instruction texts carry surrounding spaces, and the DATE one carries a format switch
        // as well.
        val doc = docx(para("<w:fldSimple w:instr=\" PAGE \">${run("3")}</w:fldSimple>" +
            complex(" NUMPAGES ", "9") + complex("DATE \\@ yyyy", "2026")))
        val inl = (doc.sections[0].blocks.single() as Block.Paragraph).inlines
        // Only the page and total-pages instructions become field inlines, and their cached
        // results 3 and 9 are not kept as text.
        assertEquals(listOf(FieldKind.PAGE_NUMBER, FieldKind.TOTAL_PAGES), inl.filterIsInstance<Inline.Field>().map { it.kind })
        val date = inl.filterIsInstance<Inline.Text>().single()
        // The date field keeps its cached result as text and records its instruction name, without
        // the switch, in autoField.
        assertEquals("2026" to "DATE", date.text to date.style.autoField)
    }

    @Test
    fun hiddenTextIsLeftOut() {
        // A vanish with no value and one with value 1 both hide their runs.
        val doc = docx(para(run("secret ", "<w:vanish/>") + run("shown") + run(" gone", "<w:vanish w:val=\"1\"/>")))
        // Only the unhidden run remains, so the hidden runs' spaces do not appear either.
        assertEquals(listOf("shown"), texts(doc.sections[0].blocks))
    }

    @Test
    fun commentsAndHyperlinksMarkTheirRuns() {
        // Comment 0 covers run a and comment 1 covers run e. Run c links through relationship l1
        // and run d through an anchor.
        val doc = docx(
            para("<w:commentRangeStart w:id=\"0\"/>${run("a")}<w:commentRangeEnd w:id=\"0\"/>${run("b")}" +
                "<w:hyperlink r:id=\"l1\">${run("c")}</w:hyperlink><w:hyperlink w:anchor=\"top\">${run("d")}</w:hyperlink>" +
                "<w:commentRangeStart w:id=\"1\"/>${run("e")}<w:commentRangeEnd w:id=\"1\"/>"),
            rels("""<Relationship Id="c" Type="x/comments" Target="comments.xml"/>""",
                """<Relationship Id="l1" Type="x/hyperlink" Target="https://x.test/" TargetMode="External"/>"""),
            "word/comments.xml" to """<w:comments><w:comment w:id="0">${para(run(" Check "))}${para(run("this"))}</w:comment>
                <w:comment w:id="1"><w:p/></w:comment></w:comments>""")
        val styles = (doc.sections[0].blocks.single() as Block.Paragraph).inlines.map { (it as Inline.Text).style }
        // A comment's paragraphs join with a newline and the whole is trimmed, so " Check " and
        // "this" give "Check \nthis". A comment with no text gets a fixed placeholder instead of
        // null.
        assertEquals(listOf("Check \nthis", null, null, null, "메모"), styles.map { it.memo })
        // External links take the relationship target, and anchors become a fragment with a
        // leading #.
        assertEquals(listOf(null, null, "https://x.test/", "#top", null), styles.map { it.url })
    }

    @Test
    fun packageWithoutMainPartIsCorrupted() {
        // A valid zip without word/document.xml fails with the docx_no_document code.
        val e = assertThrows<DocError.Corrupted> { open(zip("word/other.xml" to "<x/>")) }
        assertEquals("docx_no_document", e.code)
        // Bytes that are not a zip, and a sample cut to 40 bytes, also count as corrupted.
        assertThrows<DocError.Corrupted> { open("not a zip".toByteArray()) }
        assertThrows<DocError.Corrupted> { open(resource("sample.docx").copyOf(40)) }
        // The sample is bigger than 1000 bytes, so this input limit rejects it.
        assertThrows<DocError.TooLarge> { open(resource("sample.docx"), limits = Limits(maxInputBytes = 1000)) }
        // A token cancelled before opening makes the open fail with Cancelled.
        assertThrows<DocError.Cancelled> { open(resource("sample.docx"), CancelToken().apply { cancel() }) }
    }
}
