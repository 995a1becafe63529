/*
 * Turns HWPX XML text into the viewer's document model. parseHeader fills id-keyed tables of
 * character styles, paragraph styles, heading kinds and border fills, and parseSection then
 * resolves each paragraph's IDRef attributes against those tables, so the header has to be parsed
 * before any section. Parsing is one forward pass over an XmlReader: most element readers consume
 * events until an END event whose depth drops below the depth they started at, then hand the
 * reader back to their caller. Header, footer, notes and page setup are gathered in fields during
 * a section and packed into the returned Section, while warnings keep accumulating across every
 * call on the same context.
 */
package app.docviewer.hwp

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.Border
import app.docviewer.api.CancelToken
import app.docviewer.api.CharStyle
import app.docviewer.api.DocWarning
import app.docviewer.api.FieldKind
import app.docviewer.api.Inline
import app.docviewer.api.LineSpacing
import app.docviewer.api.PageSetup
import app.docviewer.api.ParaStyle
import app.docviewer.api.Section
import app.docviewer.api.TableCell
import app.docviewer.api.TableRow
import app.docviewer.api.VAlign
import app.docviewer.file.XmlReader

/** 현재 섹션 파싱에 필요한 헤더/스타일 상태. */
internal class HwpxContext(val cancel: CancelToken) {

    /**
     * Insertion-ordered set, so each warning kind is recorded once, no matter how many elements
     * raise it, and keeps the order it was first raised in.
     */
    val warnings = LinkedHashSet<DocWarning>()
    var distribution = false              // 배포용 문서 여부
    /**
     * picture() calls this with the img element's binaryItemIDRef. A null result turns the picture
     * into a placeholder instead of an image.
     */
    var imagePath: (String) -> String? = { null }  // binaryItemIDRef → 이미지 경로 (없으면 null)

    /**
     * These tables are keyed by the header's id attribute strings and looked up by the section's
     * IDRef attributes. An unknown or missing ref yields null, and each caller then falls back to
     * a default.
     */
    private val charPr = HashMap<String, CharStyle>()
    private val paraPr = HashMap<String, ParaStyle>()
    private val borderFill = HashMap<String, HwpBorderFill>()
    /**
     * Only paragraph styles that contain a heading element get an entry here. paragraph() uses a
     * missing entry to mean no bullet or numbering.
     */
    private val paraHeading = HashMap<String, String>()   // paraPr id → 번호 종류
    private var page = PageSetup()
    /**
     * Each pair is a note mark such as "1" together with the note body. The list is cleared per
     * section and copied into the Section.
     */
    private val notes = ArrayList<Pair<String, List<Block>>>()
    /**
     * parseSection does not reset this counter. Foot and end notes therefore keep counting across
     * all sections parsed by one context.
     */
    private var noteNo = 0

    // ---------- color/number parsing ----------

    private fun color(s: String?): Int? {
        // Only values of the form "#RRGGBB" (or longer) are accepted. "none", a missing value or a
        // short string yields null, so callers can pick their own default.
        if (s == null || s.equals("none", true) || !s.startsWith("#") || s.length < 7) return null
        // Only the six digits after '#' are read, and alpha is forced opaque; for example
        // "#3366CC" becomes 0xFF3366CC. Non-hex digits give null.
        return s.substring(1, 7).toLongOrNull(16)?.let { it or 0xFF_000000L }?.toInt()
    }

    /** 좌표 1/100pt → pt (float). */
    private fun hu(s: String?): Float? = s?.toFloatOrNull()?.div(100f)

    // ---------- header ----------

    fun parseHeader(t: String) {
        // Only START events of the four known element kinds matter at this level. Each branch
        // reads that element's children before the outer loop resumes.
        val x = XmlReader(t)
        while (x.next() != XmlReader.Ev.EOF) {
            if (x.event != XmlReader.Ev.START) continue
            when (x.name) {
                "charPr" -> {
                    val id = x.attr("id") ?: continue
                    // height is in 1/100 pt, so the default 1000 gives 10 pt and "1200" gives 12
                    // pt. A white shade is treated as no background (0).
                    var cs = CharStyle(
                        size = (x.attr("height")?.toFloatOrNull() ?: 1000f) / 100f,
                        color = color(x.attr("textColor")) ?: 0xFF000000.toInt(),
                        bg = x.attr("shadeColor")?.let(::color)?.takeIf { it != 0xFFFFFFFF.toInt() } ?: 0)
                    // The inner loop stops at the END event that closes this charPr, so child
                    // flags apply only to this style.
                    val d = x.depth
                    while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < d)) {
                        if (x.event != XmlReader.Ev.START) continue
                        when (x.name) {
                            "bold" -> cs = cs.copy(bold = true)
                            "italic" -> cs = cs.copy(italic = true)
                            "underline" -> if ((x.attr("type") ?: "NONE") != "NONE") cs = cs.copy(underline = true)
                            "strikeout" -> if ((x.attr("shape") ?: "NONE") != "NONE" && x.attr("shape") != "3D")
                                cs = cs.copy(strike = true)
                            "supscript" -> cs = cs.copy(sup = true)
                            "subscript" -> cs = cs.copy(sub = true)
                            "spacing" -> x.attr("hangul")?.toIntOrNull()?.let { cs = cs.copy(spacingPct = it) }
                            "ratio" -> x.attr("hangul")?.toIntOrNull()?.let { cs = cs.copy(widthPct = it) }
                        }
                    }
                    // A duplicate id overwrites the earlier style.
                    charPr[id] = cs
                }
                "paraPr" -> {
                    val id = x.attr("id") ?: continue
                    // Default spacing is 160 percent of the font size, which is used when no
                    // lineSpacing child is read.
                    var ps = ParaStyle(line = LineSpacing(LineSpacing.Kind.PERCENT_OF_FONT, 160f))
                    val d = x.depth
                    // Set while inside a case element, so the alternative values there do not
                    // override the default branch. The heading and align children are read
                    // regardless of this flag.
                    var inCase = false
                    while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < d)) {
                        // switch 안의 case 쪽 값은 건너뛰고 default 쪽 값만 읽는다.
                        if (x.event == XmlReader.Ev.END && x.name == "case") inCase = false
                        if (x.event != XmlReader.Ev.START) continue
                        when (x.name) {
                            "case" -> inCase = true
                            "lineSpacing" -> {
                                // continue moves straight to the next event of the inner loop, so
                                // the case value is ignored.
                                if (inCase) continue
                                // Values are in 1/100 pt for FIXED and AT_LEAST; for example 1800
                                // gives 18 pt. For BETWEEN_LINES, 500 becomes 100 + 5 = 105
                                // percent. Any other type keeps the raw value as a percentage.
                                val v = x.attr("value")?.toFloatOrNull() ?: 160f
                                ps = ps.copy(line = when (x.attr("type")) {
                                    "FIXED" -> LineSpacing(LineSpacing.Kind.FIXED, v / 100f)
                                    "AT_LEAST" -> LineSpacing(LineSpacing.Kind.AT_LEAST, v / 100f)
                                    "BETWEEN_LINES" -> LineSpacing(LineSpacing.Kind.PERCENT_OF_FONT, 100f + v / 100f)
                                    else -> LineSpacing(LineSpacing.Kind.PERCENT_OF_FONT, v)
                                })
                            }
                            "left" -> if (!inCase) ps = ps.copy(left = hu(x.attr("value")) ?: 0f)
                            "right" -> if (!inCase) ps = ps.copy(right = hu(x.attr("value")) ?: 0f)
                            "intent" -> if (!inCase) ps = ps.copy(first = hu(x.attr("value")) ?: 0f)
                            "prev" -> if (!inCase) ps = ps.copy(before = hu(x.attr("value")) ?: 0f)
                            "next" -> if (!inCase) ps = ps.copy(after = hu(x.attr("value")) ?: 0f)
                            "heading" -> paraHeading[id] = x.attr("type") ?: "NONE"
                            "align" -> ps = ps.copy(align = when (x.attr("horizontal")) {
                                "CENTER" -> Align.CENTER
                                "RIGHT" -> Align.RIGHT
                                "LEFT" -> Align.LEFT
                                "DISTRIBUTE", "DISTRIBUTE_SPACE" -> Align.DISTRIBUTE
                                else -> Align.JUSTIFY
                            })
                        }
                    }
                    // The style is stored even if no child changed it, so any declared paraPr id
                    // resolves.
                    paraPr[id] = ps
                }
                "borderFill" -> {
                    val id = x.attr("id") ?: continue
                    // The indices 0 to 3 match the side mapping below and the argument order of
                    // HwpBorderFill.
                    val b = arrayOfNulls<Border>(4) // left right top bottom
                    var fill = 0
                    val d = x.depth
                    while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < d)) {
                        if (x.event != XmlReader.Ev.START) continue
                        val side = when (x.name) {
                            "leftBorder" -> 0; "rightBorder" -> 1; "topBorder" -> 2; "bottomBorder" -> 3
                            else -> -1
                        }
                        if (side >= 0) {
                            val type = x.attr("type") ?: "NONE"
                            // Type "NONE" or a missing type leaves the side null, meaning no line.
                            // Otherwise the width goes through mmToPt, and the colour defaults to
                            // opaque black.
                            b[side] = if (type == "NONE") null else
                                Border(mmToPt(x.attr("width")), color(x.attr("color")) ?: 0xFF000000.toInt())
                        } else if (x.name == "winBrush") {
                            // A white face colour leaves fill at 0, the same as having no fill.
                            color(x.attr("faceColor"))?.let { if (it != 0xFFFFFFFF.toInt()) fill = it }
                        }
                    }
                    // Cells of a table pick this up by borderFillIDRef. An id with no entry gives
                    // cells without borders or fill.
                    borderFill[id] = HwpBorderFill(b[0], b[1], b[2], b[3], fill)
                }
                "docOption", "trackChangeConfig" -> {}
            }
        }
    }

    /** HWPX 선 굵기는 mm 단위 문자열("0.12 mm") — pt로 근사. */
    private fun mmToPt(s: String?): Float {
        // Only the text before the first space is parsed. A missing or unparsable width gives 0.4
        // pt.
        val v = s?.substringBefore(' ')?.toFloatOrNull() ?: return 0.4f
        // For example 0.12 mm gives about 0.34 pt. Values are clamped to 0.2..6 pt, so 5 mm (about
        // 14.2 pt) becomes 6 pt.
        return (v * 72f / 25.4f).coerceIn(0.2f, 6f)
    }

    // ---------- section body ----------

    private var header: List<Block> = emptyList()
    /**
     * header and footer hold the blocks found for the current section. They are reset in
     * parseSection and set by header, footer and pageNum elements.
     */
    private var footer: List<Block> = emptyList()

    /**
     * page is not reset here. A section without its own secPr keeps the page setup read in an
     * earlier section.
     */
    fun parseSection(t: String): Section {
        // This reset must happen first, so that header, footer and notes from a previous section
        // do not leak into this one.
        header = emptyList(); footer = emptyList(); notes.clear()
        val x = XmlReader(t)
        val blocks = ArrayList<Block>()
        while (x.next() != XmlReader.Ev.EOF) {
            // Only the first sec element is read, and everything after it is ignored.
            if (x.event == XmlReader.Ev.START && x.name == "sec") { blocks.addAll(paragraphs(x)); break }
        }
        // notes is copied, because the list is cleared again by the next parseSection call.
        return Section(page, blocks, header, footer, ArrayList(notes))
    }

    /** `<sec>`/`<subList>` 아래의 `<p>` 목록. */
    private fun paragraphs(x: XmlReader): List<Block> {
        // The depth is captured while the reader sits on the sec or subList start, so the loop
        // ends when that container closes. Nested p elements are read by paragraph() itself, not
        // here.
        val out = ArrayList<Block>(); val d = x.depth
        while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < d)) {
            if (x.event == XmlReader.Ev.START && x.name == "p") out.addAll(paragraph(x))
        }
        return out
    }

    /** 현재 요소 안의 첫 `<subList>` 문단을 읽는다. 없으면 빈 목록. */
    private fun subList(x: XmlReader): List<Block> {
        // The depth is taken at the enclosing element. If it closes before a subList appears, the
        // result is empty and that element is fully consumed.
        val d = x.depth
        while (x.next() != XmlReader.Ev.EOF) {
            if (x.event == XmlReader.Ev.END && x.depth < d) return emptyList()
            // Only the first subList is read. Once it closes, control returns while the enclosing
            // element may still be open, and the caller's loop continues from there.
            if (x.event == XmlReader.Ev.START && x.name == "subList") return paragraphs(x)
        }
        return emptyList()
    }

    /**
     * One p can yield several blocks: an optional page break, text paragraphs split around tables,
     * and the detached objects collected in afterObjects.
     */
    private fun paragraph(x: XmlReader): List<Block> {
        // Checked once per paragraph, including nested cell, note and header paragraphs, so
        // cancellation is polled often even in large tables.
        cancel.check()
        val paraStyle = paraPr[x.attr("paraPrIDRef")] ?: ParaStyle(line = LineSpacing(LineSpacing.Kind.PERCENT_OF_FONT, 160f))
        val heading = paraHeading[x.attr("paraPrIDRef")]
        // The page break goes before this paragraph's content.
        val pageBreak = x.attr("pageBreak") == "1"
        // Column breaks are not rendered; they only add a warning.
        if (x.attr("columnBreak") == "1") warnings += DocWarning.PARTIAL_FORMAT

        val out = ArrayList<Block>()               // 출력 블록 (표는 앞선 글자 문단 뒤에 바로 들어간다)
        if (pageBreak) out += Block.PageBreak
        val inl = ArrayList<Inline>()
        // The character style starts at 10 pt for every paragraph and changes only when a run
        // names a known charPr. An unknown ref keeps the previous run's style.
        var cs = CharStyle(size = 10f)
        val afterObjects = ArrayList<Block>()      // 이 문단에 딸린 그림·글상자(문단 뒤로 붙인다)

        // 글머리표만 기호를 붙이고 NUMBER/OUTLINE은 경고만 남긴다.
        when (heading) {
            "BULLET" -> inl += Inline.Text("• ", cs)
            "NUMBER", "OUTLINE" -> warnings += DocWarning.PARTIAL_FORMAT
        }

        // Depth of this p, used to stop when the paragraph element closes.
        val d = x.depth
        fun emit(keepEmpty: Boolean) {
            // A non-blank run or an inline object (picture, field, note mark, placeholder) emits,
            // so a lone "• " bullet still emits. With keepEmpty, an empty paragraph still yields
            // one line, but only when nothing has been output yet; text left empty after a table
            // adds no extra line.
            if (hasText(inl) || inl.any { it !is Inline.Text && it !is Inline.Tab && it !is Inline.LineBreak } ||
                (keepEmpty && out.none { it is Block.Paragraph || it is Block.Table })) {
                // An empty inline list gets one empty text run, so the paragraph keeps the current
                // character size for its line height.
                out += Block.Paragraph(ArrayList(inl).ifEmpty { listOf(Inline.Text("", cs)) }, paraStyle)
            }
            // Clearing here lets text after a table start a new paragraph instead of repeating
            // what came before it.
            inl.clear()
        }
        while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < d)) {
            if (x.event != XmlReader.Ev.START) continue
            when (x.name) {
                "run" -> cs = charPr[x.attr("charPrIDRef")] ?: cs
                "t" -> {
                    // 한 <t> 안에 <tab/> 같은 인라인 요소가 섞여 있다.
                    val td = x.depth
                    while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < td)) {
                        when (x.event) {
                            // Text is taken only from text events inside t; text elsewhere in the
                            // paragraph is not read.
                            XmlReader.Ev.TEXT -> inl += Inline.Text(x.text, cs)
                            XmlReader.Ev.START -> when (x.name) {
                                "tab" -> inl += Inline.Tab
                                "lineBreak" -> inl += Inline.LineBreak
                                "nbSpace" -> inl += Inline.Text("\u00A0", cs)
                                "fwSpace" -> inl += Inline.Text("\u00A0", cs)  // fixed-width 공백도 nbsp로
                                "hyphen" -> inl += Inline.Text("-", cs)
                            }
                            else -> {}
                        }
                    }
                }
                "colPr" -> {
                    // Multi-column layout is not applied; more than one column only warns.
                    val cnt = x.attr("colCount")?.toIntOrNull() ?: 1
                    if (cnt > 1) warnings += DocWarning.PARTIAL_FORMAT
                }
                "pic" -> picture(x, inl, afterObjects)
                "tbl" -> { emit(false); out += table(x) }
                "rect", "ellipse", "arc", "polygon", "curve", "connectLine", "container" -> shape(x, inl, afterObjects)
                "line" -> { x.skip(); warnings += DocWarning.UNSUPPORTED_OBJECTS }
                "header" -> {
                    // A non-empty result replaces the current header; an empty one is kept only if
                    // none is set yet. A header read after a pageNum in the same section replaces
                    // the page number added there.
                    val h = subList(x); if (h.isNotEmpty() || header.isEmpty()) header = h
                }
                "footer" -> {
                    // Same rule as the header: a non-empty footer replaces the old one, and an
                    // empty one fills only an empty slot.
                    val f = subList(x); if (f.isNotEmpty() || footer.isEmpty()) footer = f
                }
                "pageNum" -> {
                    // The position decides both the alignment and the target. For example
                    // "TOP_LEFT" gives a left-aligned paragraph appended to the header, and "NONE"
                    // is dropped.
                    val pos = x.attr("pos") ?: "BOTTOM_CENTER"
                    val al = when { pos.endsWith("LEFT") -> Align.LEFT; pos.endsWith("RIGHT") -> Align.RIGHT; else -> Align.CENTER }
                    // With sideChar "-", the paragraph becomes "- ", the page number field, then "
                    // -".
                    val side = x.attr("sideChar") ?: ""
                    // The page number uses the charPr with id "0" when the header defined one, and
                    // a 10 pt default otherwise.
                    val ncs = charPr["0"] ?: CharStyle(size = 10f)
                    val b = Block.Paragraph(
                        listOfNotNull(
                            side.takeIf { it.isNotEmpty() }?.let { Inline.Text("$it ", ncs) },
                            Inline.Field(FieldKind.PAGE_NUMBER, ncs),
                            side.takeIf { it.isNotEmpty() }?.let { Inline.Text(" $it", ncs) },
                        ),
                        ParaStyle(align = al))
                    // The page number is appended to the current list, so it is kept only if no
                    // later header or footer element replaces that list.
                    if (pos.startsWith("TOP")) header += b else if (pos != "NONE") footer += b
                }
                "autoNum" -> {
                    // Only page-number auto numbers become a field; other numType values produce
                    // nothing.
                    if (x.attr("numType") == "PAGE") inl += Inline.Field(FieldKind.PAGE_NUMBER, cs)
                }
                "footNote", "endNote" -> {
                    // The same counter serves foot and end notes, so marks run 1, 2, 3 in document
                    // order and are shown together at the end.
                    noteNo++; val mark = noteNo.toString()
                    inl += Inline.NoteRef(mark, cs)
                    // The body is read from the note's first subList with the same paragraph rules
                    // as the main text.
                    notes += mark to subList(x)
                    warnings += DocWarning.FOOTNOTES_AT_END
                }
                "equation" -> {
                    // The script text is read with readText; if there are several scripts, the
                    // last one wins.
                    val td = x.depth; var sc = ""
                    while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < td)) {
                        if (x.event == XmlReader.Ev.START && x.name == "script") sc = x.readText()
                    }
                    // The placeholder shows at most the first 40 characters of the script.
                    inl += Inline.Placeholder("수식: " + sc.take(40), 80f, 18f)
                    warnings += DocWarning.UNSUPPORTED_OBJECTS
                }
                "ole", "chart", "textart", "video" -> {
                    inl += Inline.Placeholder(if (x.name == "chart") "차트" else "개체", 80f, 40f)
                    warnings += DocWarning.UNSUPPORTED_OBJECTS
                    // skip is called after reading x.name, because skip consumes the rest of the
                    // element.
                    x.skip()
                }
                "secPr" -> readSecPr(x)
                "linesegarray" -> x.skip()
                "case" -> x.skip()  // switch의 case 쪽은 건너뛴다 — 같은 내용이 중복되지 않도록
            }
        }
        // 남은 인라인을 문단으로 내보내고, 문단 밖으로 뺀 객체를 뒤에 붙인다.
        emit(true)
        // Detached pictures and text boxes follow all of this paragraph's text and tables.
        out += afterObjects
        return out
    }

    /**
     * Tabs, line breaks and whitespace-only runs alone do not count as text.
     */
    private fun hasText(inl: List<Inline>) = inl.any { it is Inline.Text && it.text.isNotBlank() }

    // ---------- page setup ----------

    private fun readSecPr(x: XmlReader) {
        // Every value here is in 1/100 pt. Defaults apply to values missing from this secPr and
        // are converted at the end.
        val d = x.depth
        // 59528 by 84186 gives 595.28 by 841.86 pt.
        var w = 59528f; var h = 84186f  // A4
        var l = 8504f; var r = 8504f; var t = 5668f; var b = 4252f; var hd = 4252f; var ft = 4252f
        var landscape = false; var gutter = 0f
        while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < d)) {
            if (x.event != XmlReader.Ev.START) continue
            when (x.name) {
                "pagePr" -> {
                    w = x.attr("width")?.toFloatOrNull() ?: w
                    h = x.attr("height")?.toFloatOrNull() ?: h
                    // Only the value "NARROWLY" sets landscape. Any other value means portrait.
                    landscape = x.attr("landscape") == "NARROWLY"
                }
                "margin" -> {
                    l = x.attr("left")?.toFloatOrNull() ?: l; r = x.attr("right")?.toFloatOrNull() ?: r
                    t = x.attr("top")?.toFloatOrNull() ?: t; b = x.attr("bottom")?.toFloatOrNull() ?: b
                    hd = x.attr("header")?.toFloatOrNull() ?: hd; ft = x.attr("footer")?.toFloatOrNull() ?: ft
                    // Unlike the other margins, a missing gutter resets to 0 instead of keeping
                    // the previous value.
                    gutter = x.attr("gutter")?.toFloatOrNull() ?: 0f
                }
                "pageBorderFill", "footNotePr", "endNotePr" -> x.skip()
            }
        }
        // The swap happens only if the stored size is still taller than it is wide, so a page
        // already given in landscape size is not turned back.
        if (landscape && w < h) { val tmp = w; w = h; h = tmp }
        // The header and footer heights are added to the top and bottom margins, and the gutter to
        // the left margin. With the defaults, the top is (5668 + 4252) / 100 = 99.2 pt, while
        // headerMarginPt stays 56.68 pt.
        page = PageSetup(
            widthPt = w / 100f, heightPt = h / 100f,
            marginTopPt = (t + hd) / 100f, marginBottomPt = (b + ft) / 100f,
            marginLeftPt = (l + gutter) / 100f, marginRightPt = r / 100f,
            headerMarginPt = t / 100f, footerMarginPt = b / 100f)
    }

    // ---------- objects ----------

    private fun picture(x: XmlReader, inl: MutableList<Inline>, after: MutableList<Block>) {
        // asChar starts true, so a picture without a pos element flows inline with the text.
        val d = x.depth; var w = 0f; var h = 0f; var id: String? = null; var asChar = true
        while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < d)) {
            if (x.event != XmlReader.Ev.START) continue
            when (x.name) {
                // curSz는 크기가 아직 0일 때만 쓴다. sz는 값이 있으면 항상 덮어쓴다.
                "curSz" -> {
                    // Sizes are in 1/100 pt. curSz fills only a dimension that is still 0 and only
                    // with positive values.
                    val cw = hu(x.attr("width")); val ch = hu(x.attr("height"))
                    if (cw != null && cw > 0f && w == 0f) w = cw
                    if (ch != null && ch > 0f && h == 0f) h = ch
                }
                "sz" -> { w = hu(x.attr("width")) ?: w; h = hu(x.attr("height")) ?: h }
                "img" -> id = x.attr("binaryItemIDRef")
                "pos" -> asChar = x.attr("treatAsChar") == "1"
            }
        }
        // id is null when no img element is present, and imagePath is not called in that case.
        val path = id?.let(imagePath)
        if (path == null) {
            // A missing or unresolved image becomes a placeholder of at least 40 by 30 pt, so it
            // stays visible even when its size is 0.
            inl += Inline.Placeholder("그림", w.coerceAtLeast(40f), h.coerceAtLeast(30f))
            return
        }
        // A floating picture becomes a centred block after the paragraph, since its position is
        // not kept.
        if (asChar) inl += Inline.Image(path, w, h)
        else { after += Block.Image(path, w, h, Align.CENTER); warnings += DocWarning.PARTIAL_FORMAT }
    }

    /** 글상자 등 도형 — 글이 있으면 1×1 표로 근사해 문단 뒤에 둔다. */
    private fun shape(x: XmlReader, inl: MutableList<Inline>, after: MutableList<Block>) {
        // The default 60 by 30 pt applies when the shape has no sz element.
        val d = x.depth; var text: List<Block>? = null; var w = 60f; var h = 30f
        while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < d)) {
            if (x.event != XmlReader.Ev.START) continue
            when (x.name) {
                "drawText" -> text = subList(x)
                "sz" -> { w = hu(x.attr("width")) ?: w; h = hu(x.attr("height")) ?: h }
                "pic" -> picture(x, inl, after)
            }
        }
        // A shape that only wraps a picture reaches the else branch, so the picture output above
        // comes with an unsupported-objects warning.
        if (!text.isNullOrEmpty()) {
            // 도형 배치(위치·회전)는 옮기지 못하므로 본문 흐름의 표로 근사한다.
            after += Block.Table(
                listOf(TableRow(listOf(TableCell(text, 0, paddingPt = 4f)))), listOf(w), 0f, Align.LEFT)
            warnings += DocWarning.PARTIAL_FORMAT
        } else {
            warnings += DocWarning.UNSUPPORTED_OBJECTS
        }
    }

    // ---------- tables ----------

    private fun table(x: XmlReader): Block.Table {
        val d = x.depth
        // Table width and column widths are in pt. A missing colCnt gives zero columns, and then
        // every cell width goes to spans.
        val cols = x.attr("colCnt")?.toIntOrNull() ?: 0
        val rows = ArrayList<TableRow>()
        val colW = FloatArray(cols.coerceAtLeast(0))
        // Each triple holds a start column, a span and a width in pt. It covers merged cells and
        // cells whose colAddr falls outside colW.
        val spans = ArrayList<Triple<Int, Int, Float>>()
        var tableW = 0f
        var defPad = floatArrayOf(1.41f, 1.41f, 1.41f, 1.41f)  // inMargin(표 기본 안쪽 여백) ≈ 0.5mm

        while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < d)) {
            if (x.event != XmlReader.Ev.START) continue
            when (x.name) {
                "sz" -> tableW = hu(x.attr("width")) ?: 0f
                "inMargin" -> defPad = floatArrayOf(hu(x.attr("left")) ?: 1.41f, hu(x.attr("right")) ?: 1.41f,
                    hu(x.attr("top")) ?: 1.41f, hu(x.attr("bottom")) ?: 1.41f)
                "tr" -> {
                    // rowH stays 0 if every cell in the row spans several rows or has no height.
                    val rd = x.depth; val cells = ArrayList<TableCell>(); var rowH = 0f
                    while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < rd)) {
                        if (x.event != XmlReader.Ev.START || x.name != "tc") continue
                        // An unknown or missing borderFillIDRef gives null, and the cell then has
                        // no borders and fill 0.
                        val bf = borderFill[x.attr("borderFillIDRef")]
                        val cd = x.depth
                        var blocks: List<Block> = emptyList()
                        var colAddr = 0; var cspan = 1; var rspan = 1
                        var wd = 0f; var hh = 0f
                        var align = VAlign.CENTER
                        // Padding holds left, right, top and bottom, and starts from the table's
                        // inMargin.
                        var pad = defPad
                        while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < cd)) {
                            if (x.event != XmlReader.Ev.START) continue
                            when (x.name) {
                                "subList" -> {
                                    // The vertical alignment comes from the subList. A missing or
                                    // other value gives CENTER, which is also the value when no
                                    // subList exists.
                                    align = when (x.attr("vertAlign")) {
                                        "TOP" -> VAlign.TOP; "BOTTOM" -> VAlign.BOTTOM; else -> VAlign.CENTER }
                                    blocks = paragraphs(x)
                                }
                                "cellAddr" -> colAddr = x.attr("colAddr")?.toIntOrNull() ?: 0
                                "cellSpan" -> {
                                    cspan = x.attr("colSpan")?.toIntOrNull() ?: 1
                                    rspan = x.attr("rowSpan")?.toIntOrNull() ?: 1
                                }
                                "cellSz" -> {
                                    wd = hu(x.attr("width")) ?: 0f
                                    hh = hu(x.attr("height")) ?: 0f
                                }
                                "cellMargin" -> pad = floatArrayOf(
                                    hu(x.attr("left")) ?: pad[0], hu(x.attr("right")) ?: pad[1],
                                    hu(x.attr("top")) ?: pad[2], hu(x.attr("bottom")) ?: pad[3])
                            }
                        }
                        // Only a single-column cell inside colW sets that column's width directly,
                        // and a later cell in the same column overwrites it.
                        if (cspan == 1 && colAddr < colW.size && wd > 0f) colW[colAddr] = wd
                        else if (wd > 0f) spans += Triple(colAddr, cspan, wd)
                        // Cells spanning several rows are left out, so a merged cell does not
                        // stretch the first row it covers.
                        if (rspan == 1) rowH = maxOf(rowH, hh)
                        // The cell keeps one padding value, the larger of the left and top sides,
                        // clamped to 0.5..10 pt. For example left 1.41 and top 2 gives 2.
                        cells += TableCell(blocks, colAddr, cspan, rspan, bf?.fill ?: 0,
                            bf?.top, bf?.bottom, bf?.left, bf?.right,
                            maxOf(pad[0], pad[2]).coerceIn(0.5f, 10f), align)
                    }
                    // Cells keep their colAddr, so rows with merged cells can hold fewer cells
                    // than colCnt.
                    rows += TableRow(cells, rowH)
                }
            }
        }
        // The column widths found directly, the spanned widths and the table width are handed to
        // HwpCommon before colW is read.
        HwpCommon.fillColumnWidths(colW, spans, tableW)
        // colW is read here after that call.
        return Block.Table(rows, colW.toList(), 0f, Align.LEFT)
    }
}
