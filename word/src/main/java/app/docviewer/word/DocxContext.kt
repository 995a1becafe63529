/*
 * Turns the XML parts of a DOCX package into the viewer's sections, blocks and inlines, and keeps
 * per-file state such as styles, numbering, comments, notes and warnings in one object.
 * parseStyles, parseNumbering and parseComments fill the lookup tables that parseDocument needs to
 * resolve paragraph styles, list labels and comment text while it walks the body; notes must also
 * be filled before body references are met. parseDocument drives paragraph and table. Those call
 * drawing and vml for pictures, and those call container for text box content, which calls
 * paragraph again. Several mutable fields carry state between these readers, so the order of calls
 * within one paragraph matters.
 */
package app.docviewer.word

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.Border
import app.docviewer.api.CancelToken
import app.docviewer.api.CharStyle
import app.docviewer.api.Crop
import app.docviewer.api.DocWarning
import app.docviewer.api.FieldKind
import app.docviewer.api.Inline
import app.docviewer.api.Limits
import app.docviewer.api.LineSpacing
import app.docviewer.api.ListMarks
import app.docviewer.api.PageSetup
import app.docviewer.api.Place
import app.docviewer.api.Section
import app.docviewer.api.ShapeKind
import app.docviewer.api.StyleNames
import app.docviewer.api.TableCell
import app.docviewer.api.TableRow
import app.docviewer.api.VAlign
import app.docviewer.api.Wrap
import app.docviewer.api.open
import app.docviewer.file.SafeZip
import app.docviewer.file.XmlReader
import app.docviewer.word.DocxEngine.Companion.onOff
import app.docviewer.word.DocxEngine.Companion.twip
import app.docviewer.word.DocxEngine.Rels
import kotlin.math.abs

/**
 * DOCX 파서의 파일 단위 상태.
 */
internal class DocxContext(val zip: SafeZip, val cancel: CancelToken, val limits: Limits) {
    /**
     * Insertion-ordered set: each warning kind is recorded once, in the order it was first raised,
     * however many elements trigger it.
     */
    val warnings = LinkedHashSet<DocWarning>()
    /**
     * Style id → definition holding only the style's own direct properties; resolveStyle follows
     * basedOn on demand.
     */
    val styles = HashMap<String, StyleDef>()
    /**
     * Document-wide paragraph and run defaults, the last fallback in every over chain. parseStyles
     * replaces defR, and when docDefaults give no size it becomes 10 rather than the initial 10.5.
     */
    var defP = ParaProps(); var defR = RunProps(size = 10.5f)
    /**
     * Set only from a paragraph style marked default="1"; used whenever a paragraph names no style
     * of its own.
     */
    var defaultParaStyle: String? = null // 문단 기본 스타일(Normal 등)
    /**
     * abstractNumId → level index → level definition, filled by parseNumbering.
     */
    val abstractNums = HashMap<String, MutableMap<Int, NumLevel>>()
    /**
     * numId → abstractNumId; a numbered paragraph reaches its level definitions only through this
     * indirection.
     */
    val nums = HashMap<String, String>()
    /**
     * numId → level → startOverride value, which takes precedence over the abstract level's start
     * when counters are created or reset.
     */
    val numOverrides = HashMap<String, MutableMap<Int, Int>>()
    /**
     * numId → nine running counters, one per level. They live for the whole file, so a list keeps
     * counting across paragraphs, tables and sections that share a numId.
     */
    val counters = HashMap<String, IntArray>()
    /**
     * Key "footnote:<id>" or "endnote:<id>" → note body, matching the keys built in parseNotes and
     * at note references in paragraph.
     */
    val notes = HashMap<String, List<Block>>()
    val comments = HashMap<String, String>() // id → 텍스트(앞뒤 공백 제거)
    /**
     * Notes referenced since the last section was closed, as (mark, body); closeSection copies
     * them into that section and clears the list.
     */
    private val usedNotes = ArrayList<Pair<String, List<Block>>>()
    /**
     * Running note mark. It is only ever incremented, so marks continue across sections instead of
     * restarting.
     */
    private var noteNo = 0
    /**
     * Style id → (display name, outline level 0–7), gathered by the regex pass of parseStyles;
     * flushPara uses it to name paragraphs and set their outline.
     */
    private val styleInfo = HashMap<String, Pair<String, Int>>()
    /**
     * Set by readPPr when a paragraph's pPr holds a sectPr; parseDocument closes a section with it
     * after that paragraph and resets it to null.
     */
    var pendingSectPr: SectInfo? = null
    /**
     * Paragraph properties of the enclosing table's style, placed between the paragraph style and
     * defP in flushPara; table() restores the previous value after each table.
     */
    var tableStyleP = ParaProps()

    /** 현재 읽고 있는 문단의 상태 */
    var paraStyleId: String? = null
    /**
     * Outline level from a direct outlineLvl, 1–7 or 0 for none; readPPr writes it and flushPara
     * consumes and resets it.
     */
    var paraOutline = 0
    /**
     * Set when a column break arrives before any inline in the paragraph; flushPara marks that
     * paragraph with columnBreak and clears the flag.
     */
    var paraColBreak = false
    /**
     * Run properties of the paragraph mark (pPr/rPr), used for the list marker and the
     * empty-paragraph text; reset at the start of every paragraph.
     */
    var paraRunProps = RunProps()

    /** 바로 앞 그림의 대체 텍스트(docPr@descr). 수식 감지에 쓴다 */
    private var lastDrawingDescr: String? = null

    /**
     * Page setup plus the relationship ids of one section's header and footer parts. An id stays
     * null when the sectPr has no matching reference, which lets closeSection inherit that part
     * from the previous section.
     */
    class SectInfo(
        val page: PageSetup, val headerId: String?, val footerId: String?,
        val firstHeaderId: String?, val titlePg: Boolean,
        val evenHeaderId: String? = null, val evenFooterId: String? = null, val firstFooterId: String? = null,
    )

    /**
     * Fills comments with each comment's text: all t text in document order, a newline between
     * paragraphs, then trimmed at both ends. Example: paragraphs "A" and " B " are stored as "A\n
     * B". A comment without id is skipped, and an id seen twice keeps the later text.
     */
    fun parseComments(t: String) {
        val x = XmlReader(t)
        while (x.next() != XmlReader.Ev.EOF)
            if (x.event == XmlReader.Ev.START && x.name == "comment") {
                val id = x.attr("id") ?: continue
                val d = x.depth
                val sb = StringBuilder()
                var firstP = true
                // 메모 한 건의 본문이 다음 메모로 넘어가지 않도록 종료를 메모 자신
                // 기준으로 정확히 적용
                while (x.next() != XmlReader.Ev.EOF &&
                       !(x.event == XmlReader.Ev.END && x.depth < d)) {
                    // The newline goes before every paragraph but the first, so a one-paragraph
                    // comment contains no line break.
                    if (x.event == XmlReader.Ev.START && x.name == "p") {
                        if (!firstP) sb.append('\n')
                        firstP = false
                    }
                    if (x.event == XmlReader.Ev.START && x.name == "t")
                        sb.append(x.readText())
                }
                comments[id] = sb.toString().trim()
            }
    }

    /**
     * Two passes over styles.xml. The regex pass fills styleInfo with each style's display name
     * and outline level. The XmlReader pass builds StyleDef entries from basedOn, pPr and rPr, and
     * reads the document defaults into defR and defP.
     */
    fun parseStyles(t: String) {
        // 스타일 이름과 개요 수준을 정규식으로 먼저 수집하고,
        // 그 뒤 XmlReader 패스로 속성을 읽는다.
        Regex("""<w:style\b[^>]*w:styleId="([^"]+)"[^>]*>(.*?)</w:style>""", RegexOption.DOT_MATCHES_ALL)
            .findAll(t).forEach { m ->
                val body = m.groupValues[2]
                // The display name falls back to the style id when the style has no w:name.
                val nm = Regex("""<w:name w:val="([^"]*)"""").find(body)?.groupValues?.get(1)
                    ?: m.groupValues[1]
                // outlineLvl이 있으면 그 값으로, 없으면 스타일 이름으로 개요 수준을 정한다.
                val ol = Regex("""<w:outlineLvl w:val="(\d)"""").find(body)
                    ?.let { it.groupValues[1].toInt().let { l -> if (l in 0..6) l + 1 else 0 } }
                    ?: StyleNames.outlineOf(nm)
                // Example: outlineLvl w:val="0" stores level 1, "7" stores 0 because only 0–6 map
                // to 1–7. The regex takes a single digit before the quote, so a two-digit value
                // does not match and the name decides through StyleNames.outlineOf.
                styleInfo[m.groupValues[1]] = Pair(nm, ol)
            }
        val x = XmlReader(t)
        while (x.next() != XmlReader.Ev.EOF) {
            if (x.event != XmlReader.Ev.START) continue
            when (x.name) {
                "style" -> {
                    // A style without styleId is not recorded; its children are then passed over
                    // by this loop, which reacts only to style and default elements.
                    val id = x.attr("styleId") ?: continue
                    val type = x.attr("type") ?: "paragraph"
                    // styles.xml의 default="1" 지정을 기본 문단 스타일로 삼는다.
                    if (x.attr("default") == "1" && type == "paragraph") defaultParaStyle = id
                    var basedOn: String? = null
                    var p = ParaProps(); var r = RunProps()
                    val d = x.depth
                    // Reads the style's children up to its end tag; readPPr and readRPr consume
                    // their whole element. readPPr also writes paraStyleId, paraRunProps and
                    // paraOutline here, and paragraph() resets the first two at its start.
                    while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < d)) {
                        if (x.event != XmlReader.Ev.START) continue
                        when (x.name) {
                            "basedOn" -> basedOn = x.attr("val")
                            "pPr" -> p = readPPr(x)
                            "rPr" -> r = readRPr(x)
                            "tblStylePr", "tcPr", "trPr", "tblPr" -> x.skip()
                        }
                    }
                    // Table-specific parts were skipped, so a table style contributes only its
                    // plain pPr and rPr. A repeated styleId overwrites the earlier entry.
                    styles[id] = StyleDef(id, type, basedOn, p, r)
                }
                "rPrDefault" -> defR = readRPr(x).over(RunProps(size = 10f))
                "pPrDefault" -> defP = readPPrIn(x)
            }
        }
        // 스타일의 pPr을 읽으며 바뀐 개요 수준을 되돌린다
        paraOutline = 0
    }

    /**
     * Merges a style with its basedOn ancestors, with the style's own properties winning over the
     * parent's at every step. A null or unknown id gives empty properties. Past depth 20 the chain
     * is cut and the style's own properties are returned unmerged, which ends loops such as A
     * based on B based on A.
     */
    private fun resolveStyle(id: String?, depth: Int = 0): Pair<ParaProps, RunProps> {
        if (id == null) return ParaProps() to RunProps()
        val def = styles[id] ?: return ParaProps() to RunProps()
        if (depth > 20) return def.p to def.r
        val (bp, br) = resolveStyle(def.basedOn, depth + 1)
        return def.p.over(bp) to def.r.over(br)
    }

    /**
     * Single forward pass with cursor state: curAbs or curNum says which abstractNum or num is
     * open, and lvl ≥ 0 while a level is open. Level fields are reset at each lvl start and stored
     * at its end, so the children of a level may come in any order.
     */
    fun parseNumbering(t: String) {
        val x = XmlReader(t)
        var curAbs: String? = null; var curNum: String? = null
        var lvl = -1; var fmt = "decimal"; var text = "%1."
        var start = 1; var left: Float? = null; var hanging: Float? = null; var rp = RunProps()
        var overrideLvl = -1
        while (x.next() != XmlReader.Ev.EOF) {
            if (x.event == XmlReader.Ev.START) when (x.name) {
                "abstractNum" -> { curAbs = x.attr("abstractNumId"); abstractNums.getOrPut(curAbs ?: "") { HashMap() } }
                "lvl" -> { lvl = x.attr("ilvl")?.toIntOrNull() ?: 0; fmt = "decimal"; text = ""; start = 1; left = null; hanging = null; rp = RunProps() }
                "numFmt" -> if (lvl >= 0) fmt = x.attr("val") ?: "decimal"
                "lvlText" -> if (lvl >= 0) text = x.attr("val") ?: ""
                "start" -> if (lvl >= 0 && curAbs != null) start = x.attr("val")?.toIntOrNull() ?: 1
                "ind" -> if (lvl >= 0) { left = twip(x.attr("left") ?: x.attr("start")); hanging = twip(x.attr("hanging")) }
                "rPr" -> if (lvl >= 0) rp = readRPr(x)
                "num" -> curNum = x.attr("numId")
                "abstractNumId" -> curNum?.let { nums[it] = x.attr("val") ?: "" }
                "lvlOverride" -> overrideLvl = x.attr("ilvl")?.toIntOrNull() ?: -1
                "startOverride" -> if (curNum != null && overrideLvl >= 0)
                    // startOverride belongs to the level of the current lvlOverride in the current
                    // num; a missing or unreadable val counts as 1.
                    numOverrides.getOrPut(curNum) { HashMap() }[overrideLvl] =
                        x.attr("val")?.toIntOrNull() ?: 1
            }
            // Level values are committed on the lvl end tag. A lvl inside a num's lvlOverride sees
            // curAbs == null and is not stored.
            if (x.event == XmlReader.Ev.END) when (x.name) {
                "lvl" -> {
                    if (curAbs != null && lvl >= 0)
                        // The inner map exists because the abstractNum start created it with
                        // getOrPut.
                        abstractNums[curAbs]!![lvl] = NumLevel(fmt, text, start, left, hanging, rp)
                    // Resetting lvl makes numFmt, lvlText, ind and rPr ignored until the next lvl
                    // starts.
                    lvl = -1
                }
                "abstractNum" -> curAbs = null
                "num" -> curNum = null
            }
        }
    }

    /** 번호 증가·라벨 계산. 작성자가 정한 시작값을 번호 카운터에 반영 */
    private fun numberLabel(numId: String, ilvl: Int): Pair<String, NumLevel>? {
        // Advances this level's counter and builds the label, so it has to run exactly once per
        // numbered paragraph. A break anywhere in numId → abstractNumId → level returns null, and
        // the paragraph gets no marker.
        if (numId == "0") return null // 번호 제거 규약
        val absId = nums[numId] ?: return null
        val abs = abstractNums[absId] ?: return null
        val lv = abs[ilvl] ?: return null
        // Counters are created on first use at start − 1 for each level, with the override taking
        // precedence, so the first increment yields the start value.
        val c = counters.getOrPut(numId) {
            IntArray(9) { i -> (numOverrides[numId]?.get(i) ?: abs[i]?.start ?: 1) - 1 }
        }
        // Example: a level-0 paragraph after two earlier ones raises c[0] to 3 and resets c[1..8]
        // to start − 1, so the next level-1 paragraph restarts at its start.
        c[ilvl]++
        for (k in (ilvl + 1)..8) c[k] = (numOverrides[numId]?.get(k) ?: abs[k]?.start ?: 1) - 1
        if (lv.fmt == "bullet") {
            // Bullet text in the symbol-font range U+F000–F0FF becomes a plain bullet. Other
            // bullet text is used as it stands, and empty text also gives a bullet.
            val bullet = if (lv.text.isNotEmpty() && lv.text[0].code in 0xF000..0xF0FF) "\u2022"
                         else if (lv.text.isNotEmpty()) lv.text else "\u2022"
            return bullet to lv
        }
        // Each %k is replaced by level k−1's counter, formatted with that level's fmt through
        // formatNumber. A level not yet used prints at least its start value: counter 0 with start
        // 1 prints as 1.
        var s = lv.text
        for (k in 0..ilvl) {
            val f = abs[k]?.fmt ?: "decimal"
            s = s.replace("%${k + 1}", formatNumber(c[k].coerceAtLeast(abs[k]?.start ?: 1), f))
        }
        return s to lv
    }

    /**
     * Collects the direct run properties of one rPr-like element into a fresh RunProps. Properties
     * that are absent stay unset, so over can fill them from the style and the defaults. Any u
     * value other than none counts as underline.
     */
    fun readRPr(x: XmlReader): RunProps {
        var r = RunProps()
        val d = x.depth
        while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < d)) {
            if (x.event != XmlReader.Ev.START) continue
            when (x.name) {
                "b" -> r = r.copy(bold = onOff(x))
                "i" -> r = r.copy(italic = onOff(x))
                "u" -> r = r.copy(underline = x.attr("val") != "none")
                "strike", "dstrike" -> r = r.copy(strike = onOff(x))
                "vanish" -> r = r.copy(hidden = onOff(x))
                "color" -> parseHexColor(x.attr("val"))?.let { r = r.copy(color = it) }
                "highlight" -> HIGHLIGHT[x.attr("val")]?.let { r = r.copy(bg = it) }
                "shd" -> parseHexColor(x.attr("fill"))?.let {
                    // A white fill counts as no shading, so it never replaces highlight with
                    // white.
                    if (it != 0xFFFFFFFF.toInt()) r = r.copy(bg = it) }
                "sz" -> x.attr("val")?.toFloatOrNull()?.let { r = r.copy(size = it / 2f) }
                "rFonts" -> {
                    // 동아시아 글꼴(eastAsia)을 우선 채택한다.
                    (x.attr("eastAsia") ?: x.attr("ascii") ?: x.attr("hAnsi"))
                        ?.let { r = r.copy(font = it) }
                }
                "spacing" -> x.attr("val")?.toFloatOrNull()?.let { r = r.copy(spacingPt = it / 20f) }
                "w" -> x.attr("val")?.toIntOrNull()?.let { r = r.copy(widthPct = it) }
                "vertAlign" -> when (x.attr("val")) { "superscript" -> r = r.copy(sup = true); "subscript" -> r = r.copy(sub = true) }
                "rPrChange" -> x.skip()
            }
        }
        // Example: sz w:val="21" gives size 10.5 and spacing w:val="40" gives 2, the raw values
        // halved and divided by 20.
        return r
    }

    /**
     * Reads one pPr into ParaProps. As side effects it sets paraOutline, pendingSectPr,
     * paraRunProps and paraStyleId, which the paragraph being read then uses; callers outside a
     * paragraph, such as parseStyles, trigger the same writes.
     */
    fun readPPr(x: XmlReader): ParaProps {
        var p = ParaProps()
        val d = x.depth
        while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < d)) {
            if (x.event != XmlReader.Ev.START) continue
            when (x.name) {
                "jc" -> p = p.copy(align = when (x.attr("val")) {
                    "center" -> Align.CENTER; "right", "end" -> Align.RIGHT
                    "both" -> Align.JUSTIFY; "distribute" -> Align.DISTRIBUTE; else -> Align.LEFT })
                "spacing" -> {
                    // Line spacing changes only when line is given; lineRule auto or absent is a
                    // percentage of 240. Example: line="360" gives 150%, and exact with line="240"
                    // gives a fixed 12.
                    val lr = x.attr("line")?.toFloatOrNull()
                    val line = if (lr == null) p.line else when (x.attr("lineRule")) {
                        "exact" -> LineSpacing(LineSpacing.Kind.FIXED, lr / 20f)
                        "atLeast" -> LineSpacing(LineSpacing.Kind.AT_LEAST, lr / 20f)
                        else -> LineSpacing(LineSpacing.Kind.PERCENT, lr / 240f * 100f)
                    }
                    // 자동 간격(beforeAutospacing/afterAutospacing)은 14pt로 둔다
                    val autoSp = 14f
                    val before = if (x.attr("beforeAutospacing") == "1") autoSp
                                 else twip(x.attr("before")) ?: p.before
                    val after = if (x.attr("afterAutospacing") == "1") autoSp
                                else twip(x.attr("after")) ?: p.after
                    p = p.copy(line = line, before = before, after = after)
                }
                "ind" -> {
                    // left and right fall back to the logical start and end names; an absent value
                    // keeps what this pPr has set so far.
                    val left = twip(x.attr("left") ?: x.attr("start")) ?: p.left
                    val right = twip(x.attr("right") ?: x.attr("end")) ?: p.right
                    // hanging이 있으면 첫 줄을 그만큼 내어 쓴다(first = -hanging)
                    val hang = twip(x.attr("hanging"))
                    // Example: hanging="360" gives first = −twip("360"). hanging wins over
                    // firstLine when both are present.
                    val first = if (hang != null) -hang
                                else (twip(x.attr("firstLine")) ?: p.first)
                    p = p.copy(left = left, right = right, first = first)
                }
                "ilvl" -> p = p.copy(ilvl = x.attr("val")?.toIntOrNull())
                "numId" -> p = p.copy(numId = x.attr("val"))
                "outlineLvl" -> { // 0–6 → 수준 1–7, 그 밖은 0
                    // A missing or unreadable value becomes 9, which is outside 0–6 and so clears
                    // the level.
                    val lv = x.attr("val")?.toIntOrNull() ?: 9
                    paraOutline = if (lv in 0..6) lv + 1 else 0
                }
                "sectPr" -> pendingSectPr = readSectPr(x)
                "rPr" -> paraRunProps = readRPr(x)
                "pStyle" -> paraStyleId = x.attr("val")
                "shd" -> parseHexColor(x.attr("fill"))?.let { if (it != 0xFFFFFFFF.toInt()) p = p.copy(shade = it) }
                "pageBreakBefore" -> p = p.copy(pageBreakBefore = onOff(x))
                "keepNext" -> p = p.copy(keepNext = onOff(x))
                "widowControl" -> p = p.copy(widow = onOff(x))
                // 단락 테두리는 색만 읽는다
                "pBdr" -> {
                    val bd = x.depth
                    while (x.next() != XmlReader.Ev.EOF &&
                           !(x.event == XmlReader.Ev.END && x.depth < bd)) {
                        // Every side with a real border style sets border, so the last such
                        // side wins; a side without a readable color gives black.
                        if (x.event == XmlReader.Ev.START &&
                            x.attr("val") != null && x.attr("val") != "none" && x.attr("val") != "nil")
                            p = p.copy(
                                border = parseHexColor(x.attr("color")) ?: 0xFF000000.toInt())
                    }
                }
                // 탭 정지와 변경 추적 이전 속성은 읽지 않는다
                "tabs", "pPrChange" -> x.skip()
            }
        }
        return p
    }

    /**
     * Reads a pPrDefault by finding its pPr child; without one the result is an empty ParaProps.
     */
    private fun readPPrIn(x: XmlReader): ParaProps {
        val d = x.depth; var p = ParaProps()
        while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < d))
            if (x.event == XmlReader.Ev.START && x.name == "pPr") p = readPPr(x)
        return p
    }

    /**
     * These defaults apply when the sectPr omits pgSz or pgMar: the initial page size, 72 for
     * every margin and 36 for the header and footer distances. Each attribute replaces its default
     * only when twip yields a value.
     */
    fun readSectPr(x: XmlReader): SectInfo {
        var w = 595.3f; var h = 841.9f
        var t = 72f; var b = 72f; var l = 72f; var r = 72f
        var hd = 36f; var fd = 36f; var cols = 1
        var pgBorder: Border? = null
        var hid: String? = null; var fid: String? = null; var firstHid: String? = null; var tp = false
        var evenHid: String? = null
        var evenFid: String? = null
        var firstFid: String? = null
        val d = x.depth
        while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < d)) {
            if (x.event != XmlReader.Ev.START) continue
            when (x.name) {
                // 페이지 테두리(pgBorders): 처음 나온 유효한 변 하나로 전체 테두리를 정한다
                "top", "left" -> if (pgBorder == null) {
                    val bt = x.attr("val")
                    if (bt != null && bt != "none" && bt != "nil") {
                        // Example: sz="12" gives 1.5; sz="100" gives 12.5, clamped to 6; a missing
                        // sz gives 0.5.
                        val px = x.attr("sz")?.toFloatOrNull() ?: 4f
                        val pw = (px / 8f).coerceIn(0.25f, 6f) // 1/8 pt 단위 → pt
                        // Only a six-digit hex color is used, made opaque by OR-ing in the alpha
                        // byte; any other value, auto for instance, gives black.
                        val pc = x.attr("color")?.takeIf { it.length == 6 }?.toLongOrNull(16)?.toInt()
                            ?.or(0xFF000000.toInt()) ?: 0xFF000000.toInt()
                        pgBorder = Border(pw, pc)
                    }
                }
                "pgSz" -> { twip(x.attr("w"))?.let { w = it }; twip(x.attr("h"))?.let { h = it } }
                "pgMar" -> { twip(x.attr("top"))?.let { t = abs(it) }; twip(x.attr("bottom"))?.let { b = abs(it) }
                    twip(x.attr("left") ?: x.attr("start"))?.let { l = it }; twip(x.attr("right") ?: x.attr("end"))?.let { r = it }
                    twip(x.attr("header"))?.let { hd = it }; twip(x.attr("footer"))?.let { fd = it } }
                "cols" -> cols = x.attr("num")?.toIntOrNull() ?: 1
                "headerReference" -> when (x.attr("type")) {
                    "first" -> firstHid = x.attrQ("r:id") ?: x.attr("id")
                    "even" -> evenHid = x.attrQ("r:id") ?: x.attr("id")
                    else -> hid = x.attrQ("r:id") ?: x.attr("id")
                }
                "footerReference" -> when (x.attr("type")) {
                    "first" -> firstFid = x.attrQ("r:id") ?: x.attr("id")
                    "even" -> evenFid = x.attrQ("r:id") ?: x.attr("id")
                    else -> fid = x.attrQ("r:id") ?: x.attr("id")
                }
                "titlePg" -> tp = onOff(x)
            }
        }
        // A multi-column section adds PARTIAL_FORMAT, and the warning set keeps it once per file
        // whatever the count.
        if (cols > 1) warnings += DocWarning.PARTIAL_FORMAT
        // A headerReference or footerReference with no type, or with default, fills the plain id;
        // first and even fill their own ids. The r:id attribute is read before a plain id.
        return SectInfo(
            PageSetup(w, h, t, b, l, r, hd, fd, cols, pgBorder = pgBorder),
            hid, fid, firstHid, tp, evenHid, evenFid, firstFid)
    }

    /**
     * Reads document.xml into sections. Blocks collect in the current list until a section ends,
     * either at a paragraph whose pPr carries sectPr or at the body-level sectPr. Each end
     * produces one Section carrying the notes used since the previous one. settings.xml is also
     * read here to decide whether even-page headers apply.
     */
    fun parseDocument(t: String, rels: Rels, base: String): List<Section> {
        val x = XmlReader(t)
        val sections = ArrayList<Section>()
        // The list is replaced rather than cleared when a section closes, because the finished
        // Section keeps the old list.
        var blocks = ArrayList<Block>()
        // 홀수/짝수 페이지가 다른 머리말·꼬리말: settings.xml에서 켜진 문서만 해당한다
        val evenOdd = Regex("""<w:evenAndOddHeaders(\s[^>]*)?/?>""").find(
            zip.readText(base + "settings.xml") ?: "")
            ?.let { !Regex("""w:val="(0|false|off)"""").containsMatchIn(it.value) } ?: false
        // Resolves a relationship id to a part path and parses it as a header or footer. It gives
        // null only when the id is null or unknown to rels, and that null lets the caller fall
        // back.
        fun load(id: String?) = id?.let { rels.target(it) }?.let { part(DocxEngine.resolve(base, it)) }
        /** 한 섹션을 닫는다. 참조가 없는 머리글·꼬리말은 이전 섹션에서 물려받는다. */
        fun closeSection(si: SectInfo?) {
            // Without section info, a default PageSetup and no references are used, so every
            // header and footer is inherited.
            val s = si ?: SectInfo(PageSetup(), null, null, null, false)
            val prev = sections.lastOrNull()
            // Example: a second section with no headerReference reuses the first section's header
            // list; a first section without one gets an empty list.
            val header = load(s.headerId) ?: prev?.header ?: emptyList()
            val footer = load(s.footerId) ?: prev?.footer ?: emptyList()
            // 홀/짝 페이지, 첫 페이지 머리말·꼬리말
            val hEven = if (evenOdd) load(s.evenHeaderId) ?: prev?.headerEven ?: emptyList() else null
            // Even-page variants exist only when settings.xml enables evenAndOddHeaders:
            // <w:evenAndOddHeaders/> turns them on, w:val "0", "false" or "off" keeps them off,
            // and a missing settings part counts as off. Otherwise both stay null.
            val fEven = if (evenOdd) load(s.evenFooterId) ?: prev?.footerEven ?: emptyList() else null
            // First-page variants are built only when titlePg is on, and they inherit from the
            // previous section when not referenced.
            val hFirst = if (s.titlePg) load(s.firstHeaderId) ?: prev?.headerFirst ?: emptyList() else null
            val fFirst = if (s.titlePg) load(s.firstFooterId) ?: prev?.footerFirst ?: emptyList() else null
            // usedNotes is copied before it is cleared, so each section keeps its own list.
            sections += Section(s.page, blocks, header, footer, ArrayList(usedNotes),
                hEven, fEven, hFirst, fFirst)
            usedNotes.clear(); blocks = ArrayList()
        }
        // Path of the background fill image. It is applied to every section after the body is
        // read, because background comes before body.
        var pageBg: String? = null
        while (x.next() != XmlReader.Ev.EOF) {
            if (x.event != XmlReader.Ev.START) continue
            when (x.name) {
                // 문서 배경 그림
                "background" -> {
                    val bd = x.depth
                    while (x.next() != XmlReader.Ev.EOF &&
                           !(x.event == XmlReader.Ev.END && x.depth < bd)) {
                        if (x.event == XmlReader.Ev.START && x.name == "fill") {
                            // Only fill children of background are read; the relationship target
                            // is resolved against base.
                            val id = x.attrQ("r:id") ?: x.attr("id")
                            id?.let { rels.target(it)?.let { tg ->
                                pageBg = DocxEngine.resolve(base, tg) } }
                        }
                    }
                }
                "body" -> {
                    val d = x.depth
                    while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < d)) {
                        if (x.event == XmlReader.Ev.START) {
                        // check runs on each start tag this loop sees; paragraph and table consume
                        // their whole element, so no check runs here while they read.
                        cancel.check()
                        when (x.name) {
                            "sectPr" -> closeSection(readSectPr(x))
                            "p" -> { blocks.addAll(paragraph(x, rels, base))
                                // 문단 속성의 sectPr은 해당 문단이 그 섹션의 끝임을 뜻한다
                                pendingSectPr?.let { closeSection(it); pendingSectPr = null } }
                            // sdt는 건너뛰지 않고 안쪽의 p/tbl을 본문 수준에서 그대로 읽는다
                            "sdt", "sdtContent" -> {}
                            "tbl" -> blocks.add(table(x, rels, base))
                            // 속성 컨테이너는 통째로 넘긴다
                            "sdtPr", "sdtEndPr" -> x.skip()
                        }
                        }
                    }
                }
            }
        }
        // 남은 블록이 있거나 섹션이 하나도 없으면 마지막 섹션을 닫는다
        if (blocks.isNotEmpty() || sections.isEmpty()) closeSection(null)
        // 배경 그림을 모든 섹션에 적용
        pageBg?.let { bg ->
            for (i in sections.indices)
                // Each section's PageSetup is copied with the background path, and the copied
                // section replaces the one in the list.
                sections[i] = sections[i].copy(page = sections[i].page.copy(background = bg))
        }
        return sections
    }

    /** 머리글·꼬리말 파트 하나를 블록 목록으로 읽는다 */
    private fun part(path: String): List<Block> {
        // A missing part gives an empty list, not null, so a referenced but absent header replaces
        // the inherited one with nothing.
        val t = zip.readText(path) ?: return emptyList()
        // The part has its own relationships, so images and links inside a header resolve through
        // them, with base set to the part's folder: word/header1.xml gives word/.
        val rels = DocxEngine.rels(zip, path)
        val x = XmlReader(t)
        // Moves forward to the hdr or ftr root so container reads only its children; without such
        // a root the reader ends at EOF and the result is empty.
        while (x.next() != XmlReader.Ev.EOF &&
            !(x.event == XmlReader.Ev.START && (x.name == "hdr" || x.name == "ftr"))) {}
        return container(x, rels, path.substringBeforeLast('/', "") + "/")
    }

    /** 각주·미주 파트를 "태그:id" → 블록 목록으로 읽는다 */
    fun parseNotes(t: String, tag: String, rels: Rels, base: String): Map<String, List<Block>> {
        // Only elements named tag are read, and container consumes each note's body, including
        // nested paragraphs and tables.
        val out = HashMap<String, List<Block>>()
        val x = XmlReader(t)
        while (x.next() != XmlReader.Ev.EOF) {
            if (x.event == XmlReader.Ev.START && x.name == tag) {
                val id = x.attr("id") ?: continue
                val kind = x.attr("type")
                val bs = container(x, rels, base)
                // 구분선(separator) 류는 제외한다
                if (kind == null || kind == "normal") out["$tag:$id"] = bs
            }
        }
        // Example: <w:footnote w:id="2"> becomes key footnote:2, the same key a footnoteReference
        // with id 2 builds. Entries typed separator or continuationSeparator are dropped.
        return out
    }

    /** 스타일·경고 컨텍스트를 물려받는 이 클래스의 본문 파서 */
    private fun container(x: XmlReader, rels: Rels, base: String): List<Block> {
        // Walks a container's children and keeps only paragraph and table blocks. Headers,
        // footers, notes and text boxes all go through it, so they get the same style, numbering
        // and warning handling as the body.
        val out = ArrayList<Block>()
        val d = x.depth
        while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < d)) {
            if (x.event != XmlReader.Ev.START) continue
            when (x.name) {
                // sdt 평탄화(본문과 동일; 스킵 금지)
                "sdt", "sdtContent" -> {}
                "sdtPr", "sdtEndPr" -> x.skip()
                "p" -> out += paragraph(x, rels, base)
                "tbl" -> out += table(x, rels, base)
            }
        }
        return out
    }

    /**
     * Reads one w:p and returns the blocks it yields. Normally that is one Paragraph, but a page
     * break splits it into a paragraph, a PageBreak and a following paragraph, and pictures or
     * text boxes add blocks before or after. Inlines gather in inl until flushPara turns them into
     * a Paragraph. Hyperlink, content control, insertion, deletion and auto-field scopes record
     * the depth where they opened and close on the first END event below that depth.
     */
    private fun paragraph(x: XmlReader, rels: Rels, base: String): List<Block> {
        val d = x.depth
        // readPPr of this paragraph sets these fields; resetting them first keeps the previous
        // paragraph's style and mark properties from leaking in.
        paraStyleId = null; paraRunProps = RunProps()
        var pp = ParaProps()
        val result = ArrayList<Block>()
        var inl = ArrayList<Inline>()
        // 런 안의 그림·글상자는 문단과 분리해 블록으로 배출한다
        val extraAfter = ArrayList<Block>()   // 문단 뒤 배출
        val extraBefore = ArrayList<Block>()  // 문단 앞 배출: 떠 있는 도형을 먼저 깐다
        // Complex-field state: fieldInstr collects instrText between begin and separate,
        // inFieldResult is true between separate and end, and fieldIsPage marks a PAGE or NUMPAGES
        // field whose cached result text is dropped.
        var fieldInstr: StringBuilder? = null
        var inFieldResult = false
        var fieldIsPage = false
        // Resolved paragraph style. runStyle or flushPara caches it on first use, after pPr has set
        // paraStyleId, so a paragraph resolves it once.
        var pStyle: Pair<ParaProps, RunProps>? = null
        // 현재 하이퍼링크(깊이 매칭)
        var linkUrl: String? = null; var linkDepth = -1
        // 메모 범위(ID 매칭), 내용 컨트롤(깊이 매칭)
        var memo: String? = null; var memoId: String? = null
        // Content-control scope: the alias and guide tag of the enclosing sdt, cleared when that
        // sdt closes.
        var click: String? = null; var clickGuide: String? = null; var clickDepth = -1
        var insDepth = -1   // >=0 동안 삽입된 런
        var delDepth = -1   // >=0 동안 삭제된 런
        var autoFld: String? = null   // 자동 필드(날짜/파일 경로) 표식
        var autoDepth = -1
        var autoComplex = false       // fldChar로 시작한 자동 필드인지

        // Builds a run's CharStyle from direct properties, then the paragraph style, then defR,
        // and adds whatever scopes are open. Memo, click and revision fields are copied only when
        // one of them is active, and the auto-field tag only inside an auto field.
        fun runStyle(rp: RunProps): CharStyle {
            val (_, sr) = pStyle ?: resolveStyle(paraStyleId ?: defaultParaStyle).also { pStyle = it }
            // 우선순위: 직접 → 문단 스타일 → 기본
            var st = rp.over(sr).over(defR).toStyle()
            if (linkUrl != null) st = st.copy(url = linkUrl)
            if (click != null || memo != null || insDepth >= 0 || delDepth >= 0)
                st = st.copy(memo = memo, click = click, clickGuide = clickGuide,
                    insertion = insDepth >= 0, deletion = delDepth >= 0)
            return if (autoFld != null) st.copy(autoField = autoFld) else st
        }

        // Turns the gathered inlines into a Paragraph appended to result and starts a fresh inline
        // list. Paragraph properties come from direct pPr, then the paragraph style, then the
        // table style, then defP. It is called with breakAfter true at a page break and once more
        // at the end.
        fun flushPara(breakAfter: Boolean) {
            val (sp, sr) = pStyle ?: resolveStyle(paraStyleId ?: defaultParaStyle).also { pStyle = it }
            var basePara = pp.over(sp).over(tableStyleP).over(defP)
            val numId = basePara.numId
            // 자동 번호: 이 호출에서 앞선 문단이 없을 때만 번호를 붙인다
            var listKind = 0; var listLv = 0; val paraInlines = ArrayList<Inline>()
            // Only the first Paragraph produced for this w:p is numbered, so the part after a page
            // break does not advance the counter a second time.
            if (numId != null && result.none { it is Block.Paragraph }) {
                numberLabel(numId, basePara.ilvl ?: 0)?.let { (label, lv) ->
                    val il = (basePara.ilvl ?: 0).coerceIn(0, 6)
                    val bullet = lv.fmt == "bullet"
                    // The marker text comes from ListMarks.number with the clamped level and the
                    // counter, or is a bullet; numberLabel's label only decides whether a marker
                    // appears. n reads the unclamped level's counter, while il is clamped to 0–6.
                    val n = counters[numId]?.getOrNull(basePara.ilvl ?: 0) ?: 1
                    if (label.isNotEmpty()) {
                        val text = if (bullet) "\u2022 " else ListMarks.number(il, n.coerceAtLeast(1))
                        // Marker style: the level's rPr, then the paragraph-mark rPr, then the
                        // paragraph style, then defR.
                        paraInlines += Inline.Text(text, lv.rp.over(paraRunProps).over(sr).over(defR).toStyle())
                        listKind = if (bullet) 1 else 2; listLv = il
                    }
                    // 직접 들여쓰기가 없으면 번호 레벨의 들여쓰기를 적용
                    if (pp.left == null)
                        // Example: a level with left 36 and hanging 18 gives left 36 and first −18
                        // when the paragraph has no direct left indent.
                        basePara = basePara.copy(left = lv.left ?: basePara.left,
                            first = lv.hanging?.let { -it } ?: basePara.first)
                }
            }
            paraInlines += inl
            // An empty paragraph still gets one empty text inline styled from the paragraph mark,
            // so every Paragraph holds at least one inline.
            if (paraInlines.isEmpty()) paraInlines += Inline.Text("", paraRunProps.over(sr).over(defR).toStyle())
            // Style info is looked up for the paragraph's own style, or for the default paragraph
            // style when it names none.
            val sd = styleInfo[paraStyleId ?: defaultParaStyle ?: ""]
            // 기본 문단 스타일·보통 계열이 아닌 스타일만 이름으로 노출한다.
            val sn = sd?.first?.takeIf {
                (paraStyleId ?: defaultParaStyle) != defaultParaStyle &&
                it.isNotEmpty() && !it.equals("Normal", true) && it != "바탕글" }
                ?.let { nm ->
                Regex("""^heading\s*([1-9])$""", RegexOption.IGNORE_CASE).find(nm)
                    ?.let { "제목 ${it.groupValues[1]}" } ?: nm } ?: ""
            // Example for sn: a non-default style named heading 2 gives 제목 2 and one named Quote
            // gives Quote, while the default style, Normal and 바탕글 give an empty name.
            var paraStyle = basePara.toStyle()
            if (listKind != 0) paraStyle = paraStyle.copy(listKind = listKind, listLevel = listLv)
            // Name and outline are set only when there is something to show: a name, a style
            // outline level or a direct outline level.
            if (sn.isNotEmpty() || (sd?.second ?: 0) > 0 || paraOutline > 0)
                paraStyle = paraStyle.copy(name = sn,
                    // 개요 수준은 문단 직접값이 우선, 없으면 스타일 값
                    outline = if (paraOutline > 0) paraOutline else sd?.second ?: 0)
            result += Block.Paragraph(paraInlines, paraStyle)
            // 단 나누기가 있었으면 방금 만든 문단에 표시한다
            if (paraColBreak) {
                val last = result.lastIndex
                val para = result[last] as? Block.Paragraph
                if (para != null)
                    result[last] = para.copy(style = para.style.copy(columnBreak = true))
            }
            // paraOutline and paraColBreak apply only to the first paragraph flushed; after a page
            // break the continuation has neither.
            paraOutline = 0; paraColBreak = false
            if (breakAfter) result += Block.PageBreak
            inl = ArrayList()
        }

        /** 필드 명령에서 자동 필드 종류(DATE/FILE/PATH)를 고른다 */
        fun autoOf(instr: String): String? {
            // Example: "FILENAME \p" gives PATH, FILENAME alone gives FILE, CREATEDATE gives DATE,
            // anything else gives null. The test runs on the uppercased command, so \p and \P both
            // count.
            val u = instr.trim().uppercase()
            return if (u.startsWith("DATE") || u.startsWith("CREATEDATE")) "DATE"
                else if (u.startsWith("FILENAME")) (if (u.contains("\\P")) "PATH" else "FILE")
                else null
        }

        // Scope cleanup runs on END events before the START filter; each scope ends at the first
        // END whose depth is below the depth where it opened.
        while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < d)) {
            if (x.event == XmlReader.Ev.END && linkUrl != null && x.depth < linkDepth) { linkUrl = null; linkDepth = -1 }
            if (x.event == XmlReader.Ev.END && click != null && x.depth < clickDepth) { click = null; clickGuide = null; clickDepth = -1 }
            if (x.event == XmlReader.Ev.END && insDepth >= 0 && x.depth < insDepth) insDepth = -1
            if (x.event == XmlReader.Ev.END && delDepth >= 0 && x.depth < delDepth) delDepth = -1
            if (x.event == XmlReader.Ev.END && autoDepth >= 0 && x.depth < autoDepth) { autoDepth = -1; autoFld = null }
            if (x.event != XmlReader.Ev.START) continue
            when (x.name) {
                "pPr" -> pp = readPPr(x)
                "r" -> {
                    val rd = x.depth
                    // Run properties come from rPr. The run's character style (rStyle) is merged
                    // between the direct properties and the paragraph style when text is added.
                    var rp = RunProps()
                    var rStyle: String? = null   // 런의 문자 스타일(rStyle)
                    while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < rd)) {
                        if (x.event != XmlReader.Ev.START) continue
                        when (x.name) {
                            "lastRenderedPageBreak", "AlternateContent" -> {}
                            "rPr" -> rp = readRPrCapture(x) { rStyle = it }
                            "t" -> {
                                val s = x.readText()
                                // 숨김 글자, 필드 명령, 쪽 번호 필드의 결과 글자는 넣지 않는다
                                if (rp.hidden != true && (fieldInstr == null || inFieldResult) &&
                                    (!inFieldResult || !fieldIsPage))
                                    inl.add(Inline.Text(s, runStyle(
                                        rp.over(rStyle?.let { resolveStyle(it).second } ?: RunProps()))))
                            }
                            "tab" -> inl.add(Inline.Tab)
                            "br", "cr" -> when (x.attr("type")) {
                                "page" -> flushPara(breakAfter = true)
                                "column" -> { if (inl.isEmpty()) paraColBreak = true else inl.add(Inline.LineBreak) }  // 단 나누기
                                else -> inl.add(Inline.LineBreak)
                            }
                            "noBreakHyphen" -> inl.add(Inline.Text("-", runStyle(rp)))
                            "endnoteReference", "footnoteReference" -> {
                                // 각주·미주는 번호 표식만 두고 본문은 섹션 끝으로 모은다
                                val key = (if (x.name == "footnoteReference") "footnote:" else "endnote:") +
                                    x.attr("id")
                                // Marks run on through the whole file; a reference whose note body
                                // is unknown still gets its mark but adds nothing to usedNotes.
                                noteNo++
                                val mark = noteNo.toString()
                                inl.add(Inline.NoteRef(mark, runStyle(rp)))
                                notes[key]?.let {
                                    usedNotes.add(mark to it)
                                    warnings += DocWarning.FOOTNOTES_AT_END
                                }
                            }
                            "delText" -> {
                                // 삭제된 글자는 삭제 추적 구간 안에서만 보인다
                                val s = x.readText()
                                if (delDepth >= 0) inl.add(Inline.Text(s, runStyle(rp)))
                            }
                            "object" -> {
                                // An embedded object becomes a 60×30 placeholder, and the rest of
                                // its element is skipped.
                                inl.add(Inline.Placeholder("개체", 60f, 30f))
                                warnings += DocWarning.UNSUPPORTED_OBJECTS
                                x.skip()
                            }
                            "drawing" -> {
                                // Records where drawing may add an inline image, so an equation
                                // image can be swapped in place.
                                val before = inl.size
                                drawing(x, rels, base, inl, extraAfter, extraBefore)
                                val im = inl.getOrNull(before) as? Inline.Image
                                // 대체 텍스트가 "수식: "으로 시작하는 그림은 수식 자리표시자로 바꾼다
                                lastDrawingDescr?.takeIf { im != null && it.startsWith("수식: ") }?.let {
                                    inl[before] = Inline.Placeholder("수식", im!!.widthPt, im.heightPt,
                                        it.removePrefix("수식: "))
                                }
                            }
                            "pict" -> vml(x, rels, base, inl, extraAfter)
                            "Fallback" -> x.skip()
                            "instrText" -> fieldInstr?.append(x.readText())
                            "fldChar" -> when (x.attr("fldCharType")) {
                                "begin" -> { fieldInstr = StringBuilder(); inFieldResult = false; fieldIsPage = false }
                                "separate" -> { inFieldResult = true
                                    // At separate the whole instruction is known. PAGE inserts a
                                    // page-number field at once and sets fieldIsPage, so the
                                    // cached digits that follow are not added; DATE sets autoFld,
                                    // so the result text is tagged as an auto field until end.
                                    val ins = fieldInstr.toString().trim().uppercase()
                                    // 날짜/파일 경로 등 자동 필드 보존
                                    autoOf(ins)?.let { autoFld = it; autoComplex = true }
                                    fieldIsPage = ins.startsWith("PAGE") || ins.startsWith("NUMPAGES")
                                    if (ins.startsWith("PAGE")) inl.add(Inline.Field(FieldKind.PAGE_NUMBER, runStyle(rp)))
                                    else if (ins.startsWith("NUMPAGES")) inl.add(Inline.Field(FieldKind.TOTAL_PAGES, runStyle(rp))) }
                                // 결과 없이 끝난 필드는 명령만으로 쪽 번호 필드를 만든다
                                "end" -> { if (!inFieldResult) { val ins = fieldInstr?.toString()?.trim()?.uppercase() ?: ""
                                    if (ins.startsWith("PAGE")) inl.add(Inline.Field(
                                        FieldKind.PAGE_NUMBER,
                                        runStyle(rp)))
                                    else if (ins.startsWith("NUMPAGES")) inl.add(Inline.Field(
                                        FieldKind.TOTAL_PAGES,
                                        runStyle(rp))) }
                                    // end closes the field. An auto field opened by fldChar is
                                    // cleared only here; one opened by fldSimple clears by depth.
                                    fieldInstr = null; inFieldResult = false; fieldIsPage = false
                                    if (autoComplex) { autoFld = null; autoComplex = false } }
                            }
                            "sym" -> {
                                // 기호 글꼴 영역(U+F000–F0FF)은 글머리표로 대체
                                val ch = x.attr("char")?.toIntOrNull(16)
                                    ?.let { if (it in 0xF000..0xF0FF) "\u2022" else it.toChar().toString() } ?: "?"
                                // Example: char F0B7 is in the symbol range and becomes a bullet;
                                // 2192 becomes the character at that code point; a missing or
                                // unreadable char gives ?.
                                inl.add(Inline.Text(ch, runStyle(rp)))
                            }
                        }
                    }
                }
                "del" -> delDepth = x.depth
                "ins" -> insDepth = x.depth
                "moveFrom" -> {
                    // A moved-from range is dropped whole and flagged, while moveTo content is
                    // read like ordinary paragraph content.
                    x.skip()
                    warnings += DocWarning.PARTIAL_FORMAT
                }
                "proofErr", "bookmarkEnd", "sdtPr", "sdtEndPr" -> x.skip()
                "moveTo", "smartTag", "sdtContent", "AlternateContent", "customXml", "Choice" -> {}
                "Fallback" -> x.skip()
                "oMath", "oMathPara" -> {
                    // 수식은 글자만 기울임꼴로 남긴다
                    inl.add(Inline.Text(x.readText(), runStyle(RunProps(italic = true))))
                    warnings += DocWarning.UNSUPPORTED_OBJECTS
                }
                "sdt" -> {                                 // 내용 컨트롤
                    // Reads only the sdt's properties here. The loop stops at the end of sdtPr, so
                    // the following sdtContent is read by the main loop as ordinary paragraph
                    // content.
                    val sd = x.depth
                    var alias: String? = null; var tag: String? = null
                    while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth <= sd)) {
                        if (x.event == XmlReader.Ev.START && x.name == "alias") alias = x.attr("val")
                        if (x.event == XmlReader.Ev.START && x.name == "tag") tag = x.attr("val")
                        if (x.event == XmlReader.Ev.END && x.name == "sdtPr") break
                    }
                    if (alias != null) {
                        click = alias
                        // A tag "guide:Enter name" gives the guide "Enter name"; a tag without
                        // that prefix gives null.
                        clickGuide = tag?.let { tg -> tg.removePrefix("guide:").takeIf { tg.startsWith("guide:") } }
                        // The click scope lasts until the END event that closes this sdt; an sdt
                        // without alias opens no scope.
                        clickDepth = sd
                    }
                }
                "bookmarkStart" -> {
                    // 사용자 책갈피는 폭 없는 글자로 위치만 남긴다("_"로 시작하는 내부 책갈피 제외)
                    val nm = x.attr("name")
                    // Bookmarks whose names start with an underscore are not kept; the zero-width
                    // text carries the bookmark name and no link.
                    if (nm != null && !nm.startsWith("_"))
                        inl.add(Inline.Text("\u200b", runStyle(RunProps()).copy(url = null, bookmark = nm)))
                    x.skip()
                }
                "fldSimple" -> {
                    // PAGE/NUMPAGES는 필드 표식을, 날짜/파일명은 자동 필드 표식을 남긴다
                    val ins = (x.attr("instr") ?: "").trim().uppercase()
                    // PAGE and NUMPAGES simple fields become field inlines, and their cached
                    // result is skipped. Date and file fields instead open an auto-field scope
                    // that ends with the fldSimple element, so the result runs inside are kept and
                    // tagged.
                    if (ins.startsWith("PAGE")) { inl.add(Inline.Field(FieldKind.PAGE_NUMBER, runStyle(RunProps()))); x.skip() }
                    else if (ins.startsWith("NUMPAGES")) { inl.add(Inline.Field(
                        FieldKind.TOTAL_PAGES,
                        runStyle(RunProps()))); x.skip() }
                    else autoOf(ins)?.let { autoFld = it; autoDepth = x.depth }
                }
                "hyperlink" -> {
                    val rid = x.attrQ("r:id") ?: x.attr("id")
                    val anc = x.attr("anchor")
                    // A relationship id is looked up in rels.links; without a match, an anchor
                    // becomes an internal link, so anchor _Top gives #_Top.
                    linkUrl = rid?.let { rels.links[it] } ?: anc?.let { "#$it" }
                    // With no URL, linkDepth stays −1 and no link scope opens.
                    linkDepth = if (linkUrl != null) x.depth else -1
                }
                "commentRangeStart" -> { val id = x.attr("id")
                    // 빈 메모도 "메모" 라벨로 남긴다
                    memo = id?.let { comments[it]?.let { s -> if (s.isEmpty()) "메모" else s } }
                    // memoId records which comment opened the range; a new commentRangeStart
                    // replaces the current memo.
                    memoId = id
                    x.skip()
                }
                "commentRangeEnd" -> {
                    // 다른 메모가 이미 시작됐다면 현재 범위는 유지한다
                    if (x.attr("id") == memoId) {
                        memo = null
                        memoId = null
                    }
                    x.skip()
                }
            }
        }
        // 그림·도형만 있는 빈 문단은 문단을 만들지 않고 그 정렬만 그림에 준다
        val objOnly = extraAfter.isNotEmpty() &&
            extraAfter.all { it is Block.Shape || it is Block.Image } &&
            inl.none { it !is Inline.Text || it.text.isNotBlank() } &&
            result.none { it is Block.Paragraph }
        // Example: a paragraph holding only a block-placed image, and at most blank text, emits no
        // Paragraph; the image takes the paragraph's jc alignment, LEFT when there is none.
        if (objOnly) {
            val al = pp.align ?: Align.LEFT
            for (i in extraAfter.indices) {
                val b = extraAfter[i]
                extraAfter[i] = when (b) {
                    is Block.Shape -> b.copy(align = al)
                    is Block.Image -> b.copy(align = al)
                    else -> b
                }
            }
        } else flushPara(false)
        // Result order: floating shapes and images first, then the paragraph or paragraphs, then
        // block images, shapes and text box content.
        result += extraAfter
        if (extraBefore.isNotEmpty()) result.addAll(0, extraBefore)
        return result
    }

    /** run 속성을 읽으면서 rStyle을 콜백으로 넘긴다 */
    private fun readRPrCapture(x: XmlReader, onStyle: (String) -> Unit): RunProps {
        // Reads the same way as readRPr and also reports rStyle through onStyle; an rFonts without
        // any of the three names leaves font unchanged.
        var r = RunProps()
        val d = x.depth
        while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < d)) {
            if (x.event != XmlReader.Ev.START) continue
            when (x.name) {
                "rStyle" -> x.attr("val")?.let(onStyle)
                "b" -> r = r.copy(bold = onOff(x))
                "i" -> r = r.copy(italic = onOff(x))
                "u" -> r = r.copy(underline = x.attr("val") != "none")
                "strike", "dstrike" -> r = r.copy(strike = onOff(x))
                "vanish" -> r = r.copy(hidden = onOff(x))
                "color" -> parseHexColor(x.attr("val"))?.let { r = r.copy(color = it) }
                "highlight" -> HIGHLIGHT[x.attr("val")]?.let { r = r.copy(bg = it) }
                "shd" -> parseHexColor(x.attr("fill"))?.let { if (it != 0xFFFFFFFF.toInt()) r = r.copy(bg = it) }
                "sz" -> x.attr("val")?.toFloatOrNull()?.let { r = r.copy(size = it / 2f) }
                "rFonts" -> { (x.attr("eastAsia") ?: x.attr("ascii") ?: x.attr("hAnsi"))?.let { r = r.copy(font = it) } }
                "spacing" -> x.attr("val")?.toFloatOrNull()?.let { r = r.copy(spacingPt = it / 20f) }
                "w" -> x.attr("val")?.toIntOrNull()?.let { r = r.copy(widthPct = it) }
                "vertAlign" -> when (x.attr("val")) { "superscript" -> r = r.copy(sup = true); "subscript" -> r = r.copy(sub = true) }
                "rPrChange" -> x.skip()
            }
        }
        return r
    }

    /**
     * Example: 914400 EMU gives 72; null or unparseable input gives 0.
     */
    private fun emu(s: String?): Float = s?.toFloatOrNull()?.div(12700f) ?: 0f // EMU → pt

    /** DrawingML 그림·도형·글상자 하나를 읽어 인라인 또는 블록으로 내보낸다 */
    private fun drawing(x: XmlReader, rels: Rels, base: String, inl: MutableList<Inline>,
                        after: MutableList<Block>, before: MutableList<Block> = after) {
        // p reads a srcRect fraction: l="25000" gives 0.25, and an absent attribute gives 0.
        fun p(k: String) = (x.attr(k)?.toFloatOrNull() ?: 0f) / 100000f // 1/1000 % → 비율
        val d = x.depth
        // Cleared first so a drawing whose docPr has no descr never inherits the previous
        // drawing's alt text.
        lastDrawingDescr = null
        var cx = 0f; var cy = 0f
        var embed: String? = null; var anchored = false
        var chart = false; var txbx: List<Block>? = null
        var behind = false
        var hRel = "column"; var vRel = "paragraph"   // 상대 기준(기본: 단/문단)
        var hOff = 0f; var vOff = 0f; var posAxis = ' '
        var wrap = "none"
        var crop: Crop? = null
        var prst: String? = null; var wps = false; var name = ""
        var fill: Int? = null; var noFill = false
        var lnColor: Int? = null; var lnW = -1f; var lnNone = false; var arrow = false
        // spPrD and lnD hold the depth of an open spPr or ln, or −1. xfrm, prstGeom, colors and
        // line settings count only inside them, so the same elements elsewhere in the drawing are
        // ignored.
        var flip = false; var spPrD = -1; var lnD = -1
        var fV = false; var fH = false; var rot = 0f
        var shadow = false

        while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < d)) {
            // These scopes close on the first END whose depth is below the opening depth.
            if (x.event == XmlReader.Ev.END) { if (lnD >= 0 && x.depth < lnD) lnD = -1; if (spPrD >= 0 && x.depth < spPrD) spPrD = -1 }
            if (x.event != XmlReader.Ev.START) continue
            when (x.name) {
                "extent" -> { cx = emu(x.attr("cx")); cy = emu(x.attr("cy")) }
                "anchor" -> { anchored = true; behind = x.attr("behindDoc") == "1" }
                "wrapNone" -> wrap = "none"
                "wrapSquare" -> wrap = "square"
                "wrapTight" -> wrap = "square"        // 감긴 외곽선 → 사각 감싸기
                "wrapThrough" -> wrap = "square"      // 투과 → 사각 감싸기
                "wrapTopAndBottom" -> wrap = "block"  // 위아래 감싸기 → 블록
                "positionH" -> { posAxis = 'H'; x.attr("relativeFrom")?.let { hRel = it } }
                "positionV" -> { posAxis = 'V'; x.attr("relativeFrom")?.let { vRel = it } }
                "posOffset" -> { val v = emu(x.readText()); when (posAxis) {
                    'H' -> hOff = v; 'V' -> vOff = v; else -> {} } }
                "srcRect" -> crop = Crop(p("l"), p("t"), p("r"), p("b")).takeIf { !it.none }
                "wsp" -> wps = true
                "docPr" -> { lastDrawingDescr = x.attr("descr"); name = x.attr("name") ?: "" }
                "blip" -> embed = x.attrQ("r:embed") ?: x.attr("embed")
                "txbxContent" -> txbx = container(x, rels, base)
                "chart" -> chart = true
                "spPr" -> spPrD = x.depth
                // 회전·대칭은 도형 속성(spPr) 안의 xfrm만 읽는다
                "xfrm" -> if (spPrD >= 0) {
                    fV = x.attr("flipV") == "1"
                    fH = x.attr("flipH") == "1"
                    flip = fV || fH
                    // Rotation is stored in 60000ths of a degree: rot="5400000" gives 90.
                    rot = (x.attr("rot")?.toFloatOrNull() ?: 0f) / 60000f
                }
                "prstGeom" -> if (spPrD >= 0) prst = x.attr("prst")
                "ln" -> if (spPrD >= 0) { lnD = x.depth; x.attr("w")?.let { lnW = emu(it) } }
                // srgbClr는 ln이 열려 있으면 선 색, 아니면 도형 채움색
                "srgbClr" -> parseHexColor(x.attr("val"))?.let { if (lnD >= 0) lnColor = it else if (spPrD >= 0 && fill == null) fill = it }
                "noFill" -> { if (lnD >= 0) lnNone = true else if (spPrD >= 0) noFill = true }
                "headEnd", "tailEnd" -> if (lnD >= 0 && (x.attr("type") ?: "none") != "none") arrow = true
                "outerShdw" -> if (spPrD >= 0) shadow = true
            }
        }
        // Relationship target of the picture, resolved against base; null when there is no blip or
        // its id is unknown.
        val target = embed?.let { rels.target(it) }?.let { DocxEngine.resolve(base, it) }
        // 화면에 옮길 수 있는 기준 좌표계가 아니면 떠 있는 배치 대신 블록으로 둔다
        val relOk = hRel in setOf("column", "character", "margin", "leftMargin", "insideMargin") &&
            vRel in setOf("paragraph", "line")
        // Example: an anchored picture placed relative to the page, or vertically relative to the
        // margin, becomes a block. One relative to column and paragraph with wrapSquare floats at
        // its offsets. wrapTopAndBottom and inline pictures are always blocks.
        val place = if (anchored && wrap != "block") {
            if (!relOk) Place.BLOCK
            else if (wrap == "square") Place(Wrap.SQUARE, hOff, vOff)
            else Place(if (behind) Wrap.BEHIND else Wrap.FRONT, hOff, vOff)
        } else Place.BLOCK
        // Only these presets become drawable shapes; any other preset leaves kind null, and the
        // drawing falls through to the later branches.
        val kind = when (prst) {
            "ellipse" -> ShapeKind.ELLIPSE
            "line", "straightConnector1" -> if (arrow) ShapeKind.ARROW else ShapeKind.LINE
            "roundRect" -> ShapeKind.ROUND_RECT
            "rect" -> ShapeKind.RECT
            "star5" -> ShapeKind.STAR
            "triangle" -> ShapeKind.TRIANGLE
            "diamond" -> ShapeKind.DIAMOND
            else -> null
        }
        val moaShape = name.startsWith("모아 도형")
        // Text box content is flattened to plain text: the text inlines of each paragraph are
        // joined, then the paragraphs are joined with newlines. firstStyle is the first text
        // inline's style, and textAlign is the first paragraph's alignment, CENTER when there is
        // none.
        val text = txbx?.filterIsInstance<Block.Paragraph>()?.joinToString("\n") { p ->
            p.inlines.filterIsInstance<Inline.Text>().joinToString("") { it.text } }
        val firstStyle = txbx?.asSequence()?.filterIsInstance<Block.Paragraph>()
            ?.flatMap { it.inlines.asSequence() }?.filterIsInstance<Inline.Text>()?.firstOrNull()?.style
        val textAlign = txbx?.filterIsInstance<Block.Paragraph>()?.firstOrNull()?.style?.align ?: Align.CENTER
        // 그림 테두리: 선 색이 있고 선 없음이 아닐 때만
        val rim = lnColor?.takeIf { !lnNone }?.let { Border(lnW.coerceAtLeast(0.25f), it) }
        // A preset shape from a word-processing shape becomes a Shape unless it holds a text box;
        // for moaShape names the text box text is drawn inside the shape instead. When spPr gives
        // nothing, the border is 0.75 black and the fill is a fixed constant; lines and arrows get
        // no fill.
        if (wps && kind != null && (txbx == null || moaShape)) {
            val sh = Block.Shape(kind = kind,
                w = cx, h = cy, border = if (lnNone) null else Border(
                    if (lnW >= 0f) lnW.coerceAtLeast(0.25f) else 0.75f, lnColor ?: 0xFF000000.toInt()),
                // 선 계열에는 면 채움을 그리지 않는다
                shade = if (!noFill && kind != ShapeKind.LINE && kind != ShapeKind.ARROW)
                    (fill ?: 0xFF4472C4.toInt()) else 0,
                text = text?.trim() ?: "", textStyle = firstStyle ?: CharStyle(size = 10f, color = -1),
                // 양쪽 정렬은 왼쪽 맞춤으로 바꾼다
                textAlign = if (textAlign == Align.JUSTIFY) Align.LEFT else textAlign,
                place = if (anchored) place else Place.BLOCK,
                flipped = if (kind.open) flip else false, rot = rot,
                flipH = !kind.open && fH, flipV = !kind.open && fV,
                shadow = shadow)
            // Floating shapes go to the before list, so the paragraph emits them ahead of its own
            // block.
            if (sh.place.floating) before += sh else after += sh
        } else if (txbx != null) {
            // 글상자는 표식 뒤에 본문만 블록으로 내보낸다
            after += Block.Notice("[글상자]")
            after.addAll(txbx)
            warnings += DocWarning.PARTIAL_FORMAT
        } else if (target != null && anchored && place.floating) {
            // A floating picture keeps its placement, crop, border and rotation.
            before += Block.Image(target, cx, cy, Align.LEFT, place, crop, rim, rot)
        } else if (target != null && anchored) {
            // 떠 있게 배치할 수 없는 앵커 그림은 가운데 블록으로 둔다
            after += Block.Image(target, cx, cy, Align.CENTER, crop = crop, rim = rim)
            warnings += DocWarning.PARTIAL_FORMAT
        } else if (target != null && (crop != null || rim != null || rot != 0f)) {
            // An inline picture that needs crop, border or rotation becomes a block, because the
            // inline form is built from path and size alone.
            after += Block.Image(target, cx, cy, Align.LEFT, crop = crop, rim = rim, rot = rot)
        } else if (target != null) {
            inl += Inline.Image(target, cx, cy)
        } else if (chart) {
            // Charts and unrecognised drawings become placeholders with a minimum size: 60×30 for
            // charts and 20×12 for others.
            inl += Inline.Placeholder("차트", cx.coerceAtLeast(60f), cy.coerceAtLeast(30f))
            warnings += DocWarning.UNSUPPORTED_OBJECTS
        } else {
            inl += Inline.Placeholder("도형", cx.coerceAtLeast(20f), cy.coerceAtLeast(12f))
            warnings += DocWarning.UNSUPPORTED_OBJECTS
        }
    }

    /** VML 그림(pict): imagedata 그림 또는 글상자 */
    private fun vml(x: XmlReader, rels: Rels, base: String, inl: MutableList<Inline>, after: MutableList<Block>) {
        // Defaults to 100×100 unless the shape's style gives a width and height in pt.
        val d = x.depth
        var id: String? = null; var width = 100f; var height = 100f
        var txbx: List<Block>? = null
        while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < d)) {
            if (x.event != XmlReader.Ev.START) continue
            when (x.name) {
                "imagedata" -> id = x.attrQ("r:id") ?: x.attr("id")
                // style 속성의 width/height(pt)
                "shape", "rect" -> x.attr("style")?.let { st ->
                    Regex("width:([0-9.]+)pt").find(st)?.let { width = it.groupValues[1].toFloat() }
                    // Example: style "width:120pt;height:40.5pt" gives 120 by 40.5; sizes in other
                    // units leave the defaults.
                    Regex("height:([0-9.]+)pt").find(st)?.let { height = it.groupValues[1].toFloat() }
                }
                "txbxContent" -> txbx = container(x, rels, base)
            }
        }
        // An image wins over a text box when a pict holds both.
        val target = id?.let { rels.target(it)?.let { t -> DocxEngine.resolve(base, t) } }
        if (target != null) inl += Inline.Image(target, width, height)
        else if (txbx != null) {
            after += Block.Notice("[글상자]")
            after.addAll(txbx)
            warnings += DocWarning.PARTIAL_FORMAT
        }
    }

    private fun table(x: XmlReader, rels: Rels, base: String): Block.Table {
        // tblStyle이 바꾼 tableStyleP를 표를 다 읽은 뒤 되돌린다(중첩 표 포함).
        val savedStyle = tableStyleP
        // finally restores tableStyleP even when reading throws, and after a nested table returns,
        // so cells after the inner table see the outer table's style again.
        return try { tableInner(x, rels, base) } finally { tableStyleP = savedStyle }
    }

    /**
     * Builds the table in one pass. tblPr sets the indent, the alignment, the table style and
     * whether cells get default borders; gridCol collects column widths; each tr becomes a row of
     * cells, with vertical merges folded into the starting cell's rowSpan. rows and rowHeight stay
     * in step, one height per row, 0 when trHeight is absent.
     */
    private fun tableInner(x: XmlReader, rels: Rels, base: String): Block.Table {
        val d = x.depth
        val grid = ArrayList<Float>()
        val rows = ArrayList<ArrayList<TableCell>>()
        val rowHeight = ArrayList<Float>()
        var hasTblBorders = true; var ind = 0f; var al = Align.LEFT
        // 열별 세로 병합 추적(vMerge): 열 인덱스 → (원본 행, 원본 셀 위치)
        val vSpan = HashMap<Int, Pair<Int, Int>>()
        while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < d)) {
            if (x.event != XmlReader.Ev.START) continue
            when (x.name) {
                "tblPr" -> {
                    val dd = x.depth
                    while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < dd)) {
                        if (x.event != XmlReader.Ev.START) continue
                        when (x.name) {
                            "tblInd" -> ind = twip(x.attr("w")) ?: 0f
                            "jc" -> al = when (x.attr("val")) { "center" -> Align.CENTER; "right", "end" -> Align.RIGHT; else -> Align.LEFT }
                            "tblStyle" -> { val (sp, _) = resolveStyle(x.attr("val")); tableStyleP = sp }
                            "tblBorders" -> {
                                // 유효한 테두리가 하나도 없으면 셀 기본 테두리를 끈다
                                val bd = x.depth
                                var anyBorder = false
                                while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < bd)) {
                                    if (x.event == XmlReader.Ev.START && x.attr("val") != null &&
                                        x.attr("val") != "nil" && x.attr("val") != "none") {
                                        anyBorder = true
                                    }
                                }
                                // tblPr comes before the rows, so this choice applies to every
                                // cell created afterwards.
                                hasTblBorders = anyBorder
                            }
                        }
                    }
                }
                "gridCol" -> grid += twip(x.attr("w")) ?: 0f
                "tr" -> {
                    val rd = x.depth
                    val row = ArrayList<TableCell>()
                    // colIdx is the grid column of the next cell and advances by each cell's span;
                    // ri is the index this row will have in rows.
                    var colIdx = 0; var rowH = 0f; val ri = rows.size
                    while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < rd)) {
                        if (x.event == XmlReader.Ev.START && x.name == "trPr") {
                            val dd = x.depth
                            while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < dd)) {
                                if (x.event == XmlReader.Ev.START && x.name == "trHeight") rowH = twip(x.attr("val")) ?: 0f
                                // 행이 열 격자의 앞부분을 비워 시작하는 경우(gridBefore)
                                if (x.event == XmlReader.Ev.START && x.name == "gridBefore")
                                    // Example: gridBefore="2" makes the row's first cell start at
                                    // grid column 2.
                                    colIdx += x.attr("val")?.toIntOrNull() ?: 0
                            }
                        } else if (x.event == XmlReader.Ev.START && x.name == "tc") {
                            val cd = x.depth
                            var span = 1; var shade = 0; var va = VAlign.TOP
                            var vMerge: String? = null
                            // Each side starts as THIN when the table has borders, and tcBorders
                            // can replace it; a side set to nil or none becomes null.
                            var bt: Border? = if (hasTblBorders) Border.THIN else null
                            var bb: Border? = bt; var bl: Border? = bt; var br: Border? = bt
                            val cellBlocks = ArrayList<Block>()
                            while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < cd)) {
                                if (x.event != XmlReader.Ev.START) continue
                                when (x.name) {
                                    "p" -> cellBlocks += paragraph(x, rels, base)
                                    "tbl" -> cellBlocks += table(x, rels, base)
                                    "tcPr" -> {
                                        val pd = x.depth
                                        while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < pd)) {
                                            if (x.event != XmlReader.Ev.START) continue
                                            when (x.name) {
                                                "gridSpan" -> span = x.attr("val")?.toIntOrNull() ?: 1
                                                "shd" -> shade = parseHexColor(x.attr("fill"))?.takeIf { it != 0xFFFFFFFF.toInt() } ?: 0
                                                // vMerge: restart=세로 병합 시작 셀,
                                                // 값 없음=위 셀에 이어짐
                                                "vMerge" -> vMerge = x.attr("val") ?: "continue"
                                                "vAlign" -> va = when (x.attr("val")) { "center" -> VAlign.CENTER; "bottom" -> VAlign.BOTTOM; else -> VAlign.TOP }
                                                "tcBorders" -> {
                                                    val bd = x.depth
                                                    while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < bd)) {
                                                        if (x.event != XmlReader.Ev.START) continue
                                                        val bw = x.attr("val")
                                                        // Example: sz="8" gives width 1 and a missing sz
                                                        // gives 0.5; a color parseHexColor cannot read gives
                                                        // black.
                                                        val b = if (bw == null || bw == "nil" || bw == "none") null
                                                                else Border((x.attr("sz")?.toFloatOrNull() ?: 4f).div(8f).coerceIn(0.25f, 6f),
                                                                    parseHexColor(x.attr("color")) ?: 0xFF000000.toInt())
                                                        when (x.name) {
                                                            "top" -> bt = b
                                                            "left", "start" -> bl = b
                                                            "bottom" -> bb = b
                                                            "right", "end" -> br = b
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Example: row 0, column 0 with vMerge restart is recorded in vSpan;
                            // in row 1 a continue cell at column 0 adds 1 to that cell's rowSpan
                            // and adds no cell to row 1. A continue cell with no recorded start is
                            // kept as an ordinary cell.
                            if (vMerge == "continue" && vSpan[colIdx] != null) {
                                // 병합 이어짐: 시작 셀의 행 범위 1 증가
                                val (oRow, oIdx) = vSpan[colIdx]!!
                                rows[oRow][oIdx] = rows[oRow][oIdx].let { it.copy(rowSpan = it.rowSpan + 1) }
                            } else {
                                // An ordinary cell ends any merge tracked for its starting column.
                                if (vMerge == "restart") vSpan[colIdx] = ri to row.size
                                else vSpan.remove(colIdx)
                                row += TableCell(cellBlocks, colIdx, span, 1, shade, bt, bb, bl, br, 3f, va)
                            }
                            // The column advances for merged continuation cells too, so later
                            // cells in the row keep their grid positions.
                            colIdx += span
                        }
                    }
                    rows += row; rowHeight += rowH
                }
            }
        }
        // Rows pair with rowHeight by index, and grid holds the gridCol widths in document order.
        return Block.Table(rows.mapIndexed { i, r -> TableRow(r, rowHeight[i]) }, grid, ind, al)
    }
}
