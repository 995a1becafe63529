/*
 * Reads the streams of a legacy binary Word file into sections, blocks and inlines. The FIB gives
 * the text lengths and where the tables lie in the table stream; the piece table maps character
 * positions (CP) to the text and to file offsets (FC), and the CHPX and PAPX pages give run and
 * paragraph formatting by FC. Each section's text, footnotes and headers are walked by story().
 * Style-sheet formatting and list numbering are not carried.
 */
package app.docviewer.word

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
import app.docviewer.word.DocEngine.Companion.s16
import app.docviewer.word.DocEngine.Companion.u16
import app.docviewer.word.DocEngine.Companion.u32
import kotlin.math.abs

class DocParser(
    private val word: ByteArray,
    private val table: ByteArray,
    private val data: ByteArray?,
    private val cancel: CancelToken,
) {
    /** Picture id → image file bytes, filled while parsing. */
    val images = HashMap<String, ByteArray>()
    /** Each warning kind once, in the order first raised. */
    val warnings = LinkedHashSet<DocWarning>()

    /** Run formatting of a CHPX; special marks picture, note and field characters. */
    private class Chp(val style: CharStyle, val hidden: Boolean, val special: Boolean, val pic: Int)
    /** Paragraph formatting of a PAPX; edges are a row end's cell edges in twips. */
    private class Pap(val style: ParaStyle, val inTable: Boolean, val rowEnd: Boolean, val edges: IntArray?, val partial: Boolean)
    private class Run<T>(val from: Int, val to: Int, val p: T)
    /** Where a piece's text starts in the WordDocument stream, and whether it is 8-bit. */
    private class Piece(val fc: Int, val compressed: Boolean)
    /** An open field: its instruction, whether the result has begun, and whether to drop it. */
    private class Field(val instr: StringBuilder = StringBuilder(), var result: Boolean = false, var drop: Boolean = false)

    // The FIB: FibRgLw97 follows the csw shorts and cslw; the fc/lcb pairs follow cbRgFcLcb.
    private val lw = 36 + 2 * u16(word, 32)
    private val pairs = lw + 4 * u16(word, lw - 2) + 2
    private val ccpText = u32(word, lw + 12)
    private val ccpFtn = u32(word, lw + 16)
    private val pieces = readPieces()
    private val text = readText()
    private val chpx = fkps(12) { pg, i, n ->
        val off = 2 * (pg[4 * (n + 1) + i].toInt() and 0xFF)
        if (off == 0) chp(pg, 0, 0) else chp(pg, off + 1, off + 1 + (pg[off].toInt() and 0xFF))
    }
    private val papx = fkps(13) { pg, i, n ->
        val off = 2 * (pg[4 * (n + 1) + 13 * i].toInt() and 0xFF)
        val cb = if (off == 0) 0 else pg[off].toInt() and 0xFF
        // cb ≠ 0: 2·cb − 1 bytes follow; cb = 0: the next byte gives half the count.
        val (from, len) = if (off == 0) 0 to 0 else if (cb != 0) off + 1 to 2 * cb - 1
            else off + 2 to 2 * (pg[off + 1].toInt() and 0xFF)
        if (len < 2) pap(pg, 0, 0, 0) else pap(pg, from + 2, from + len, u16(pg, from))
    }
    private val defaultChp = chp(word, 0, 0)
    private val defaultPap = pap(word, 0, 0, 0)
    private val noteRefs = plc(2, 2)
    private val noteTexts = plc(3, 0)
    private val usedNotes = ArrayList<Pair<String, List<Block>>>()
    private var noteNo = 0

    fun parse(): List<Section> {
        val (sedCps, sedFcs) = plc(6, 12).let { it.first to it.second.map { o -> u32(table, o + 2) } }
        val hdd = plc(11, 0).first
        val hdrBase = ccpText + ccpFtn
        val sections = ArrayList<Section>()
        val count = maxOf(1, sedFcs.size)
        for (s in 0 until count) {
            val from = sedCps.getOrElse(s) { 0 }.coerceIn(0, ccpText)
            val to = (if (s + 1 < sedCps.size) sedCps[s + 1] else ccpText).coerceIn(from, ccpText)
            val blocks = story(from, to, true)
            // Six separator stories, then six a section; the odd header and footer are 2nd and 4th.
            fun hf(k: Int, prev: List<Block>?): List<Block> {
                val i = 6 + 6 * s + k
                if (i + 1 >= hdd.size || hdd[i + 1] <= hdd[i]) return prev ?: emptyList()
                return story(hdrBase + hdd[i], hdrBase + hdd[i + 1] - 1, false)
            }
            val prev = sections.lastOrNull()
            sections += Section(page(sedFcs.getOrElse(s) { -1 }), blocks, hf(1, prev?.header), hf(3, prev?.footer),
                ArrayList(usedNotes))
            usedNotes.clear()
        }
        return sections
    }

    /** Page setup from a section's SEPX sprms; the defaults are a Letter page. */
    private fun page(fc: Int): PageSetup {
        val v = intArrayOf(12240, 15840, 1800, 1800, 1440, 1440, 720, 720)
        if (fc >= 0) sprms(word, fc + 2, fc + 2 + u16(word, fc)) { op, o ->
            val k = when (op) { 0xB01F -> 0; 0xB020 -> 1; 0xB021 -> 2; 0xB022 -> 3; 0x9023 -> 4; 0x9024 -> 5
                0xB017 -> 6; 0xB018 -> 7; else -> -1 }
            if (k >= 0) v[k] = if (k == 4 || k == 5) abs(s16(word, o)) else u16(word, o)
        }
        val pt = v.map { it / 20f }
        return PageSetup(pt[0], pt[1], pt[4], pt[5], pt[2], pt[3], pt[6], pt[7])
    }

    /** The blocks of the text in [from, to); main is the document text, where notes are referenced. */
    private fun story(from: Int, to: Int, main: Boolean): List<Block> {
        val out = ArrayList<Block>()
        var inl = ArrayList<Inline>()
        val sb = StringBuilder(); var sbStyle = CharStyle()
        // Table rows gathered so far (cells, edges) and the cells of the current row.
        val rows = ArrayList<Pair<List<List<Block>>, IntArray?>>()
        var cells = ArrayList<List<Block>>()
        var cell = ArrayList<Block>()
        val fields = ArrayList<Field>()

        fun endText() {
            if (sb.isNotEmpty()) { inl.add(Inline.Text(sb.toString(), sbStyle)); sb.setLength(0) }
        }
        fun closeTable() {
            if (rows.isEmpty()) return
            out += table(rows)
            rows.clear()
        }
        fun flush(pap: Pap, mark: Chp) {
            cancel.check()
            endText()
            if (inl.isEmpty()) inl.add(Inline.Text("", mark.style))
            if (pap.partial) warnings += DocWarning.PARTIAL_FORMAT
            val p = Block.Paragraph(inl, pap.style)
            inl = ArrayList()
            if (pap.inTable) cell += p else { closeTable(); out += p }
        }
        fun add(i: Inline) { endText(); inl.add(i) }
        /** Text is shown when every open field is in its result and not dropped. */
        fun shown(open: List<Field> = fields) = open.all { it.result && !it.drop }

        for (cp in from until minOf(to, text.length)) {
            val ch = text[cp]
            val fc = fcOf(cp)
            val chp = find(chpx, fc)?.p ?: defaultChp
            val pap = find(papx, fc)?.p ?: defaultPap
            when (ch.code) {
                0x0D -> flush(pap, chp)
                0x07 -> if (pap.rowEnd) {
                    // The row-end mark closes the row; its own paragraph holds nothing to show.
                    endText(); inl = ArrayList()
                    rows += cells to pap.edges; cells = ArrayList()
                } else if (pap.inTable) {
                    flush(pap, chp); cells += cell; cell = ArrayList()
                }
                // A section's last 0x0C ends its paragraph; any other is a page break.
                0x0C -> { flush(pap, chp); if (!(main && cp == to - 1)) { closeTable(); out += Block.PageBreak } }
                0x13 -> fields += Field()
                0x14 -> fields.lastOrNull()?.let { f ->
                    val outer = shown(fields.dropLast(1))
                    f.result = true
                    fieldKind(f.instr)?.let { if (outer) add(Inline.Field(it, chp.style)); f.drop = true }
                }
                0x15 -> fields.removeLastOrNull()?.let { f ->
                    // A field without a result shows what its instruction makes.
                    if (!f.result && shown()) fieldKind(f.instr)?.let { add(Inline.Field(it, chp.style)) }
                }
                else -> if (!shown()) {
                    fields.lastOrNull()?.takeIf { !it.result }?.instr?.append(ch)
                } else if (chp.special) {
                    when (ch.code) {
                        0x01 -> add(picture(chp.pic))
                        0x02 -> if (main) add(noteRef(cp, chp.style))
                        0x08 -> { add(Inline.Placeholder("도형", 20f, 12f)); warnings += DocWarning.UNSUPPORTED_OBJECTS }
                    }
                } else if (!chp.hidden) when (ch.code) {
                    0x09 -> add(Inline.Tab)
                    0x0B -> add(Inline.LineBreak)
                    in 0x00..0x1D, 0x1F -> {}
                    // 0x1E is a non-breaking hyphen.
                    else -> { if (sbStyle != chp.style) endText(); sbStyle = chp.style; sb.append(if (ch.code == 0x1E) '-' else ch) }
                }
            }
        }
        endText()
        if (inl.isNotEmpty()) flush(defaultPap, defaultChp)
        if (cell.isNotEmpty()) cells += cell
        if (cells.isNotEmpty()) rows += cells to null
        closeTable()
        return out
    }

    /** PAGE and NUMPAGES by the instruction's first word; other fields show their result. */
    private fun fieldKind(instr: CharSequence) = when (instr.trim().split(' ').first().uppercase()) {
        "PAGE" -> FieldKind.PAGE_NUMBER
        "NUMPAGES" -> FieldKind.TOTAL_PAGES
        else -> null
    }

    /** A table from its rows; the columns are the edges of all rows together. */
    private fun table(rows: List<Pair<List<List<Block>>, IntArray?>>): Block.Table {
        val grid = rows.flatMap { it.second?.toList() ?: emptyList() }.distinct().sorted()
        val out = rows.map { (cells, edges) ->
            TableRow(cells.mapIndexed { i, blocks ->
                val a = edges?.getOrNull(i)?.let { grid.indexOf(it) } ?: i
                val b = edges?.getOrNull(i + 1)?.let { grid.indexOf(it) } ?: (a + 1)
                TableCell(blocks, a, maxOf(1, b - a), 1, 0, Border.THIN, Border.THIN, Border.THIN, Border.THIN, 3f)
            })
        }
        val widths = grid.zipWithNext { a, b -> (b - a) / 20f }
        return Block.Table(out, widths, (grid.firstOrNull() ?: 0) / 20f, Align.LEFT)
    }

    /** A note reference: the next mark, and the note's blocks kept for the section. */
    private fun noteRef(cp: Int, style: CharStyle): Inline {
        noteNo++
        val mark = noteNo.toString()
        val i = noteRefs.first.indexOf(cp)
        val t = noteTexts.first
        if (i >= 0 && i + 1 < t.size) {
            usedNotes += mark to story(ccpText + t[i], ccpText + t[i + 1], false)
            warnings += DocWarning.FOOTNOTES_AT_END
        }
        return Inline.NoteRef(mark, style)
    }

    /** A picture at pos in the Data stream: its PICF size, then the image in its OfficeArt records. */
    private fun picture(pos: Int): Inline {
        val d = data
        if (d == null || pos < 0 || pos + 0x44 > d.size) {
            warnings += DocWarning.UNSUPPORTED_OBJECTS
            return Inline.Placeholder("그림", 40f, 30f)
        }
        val w = u16(d, pos + 0x1C) * u16(d, pos + 0x20) / 1000f / 20f
        val h = u16(d, pos + 0x1E) * u16(d, pos + 0x22) / 1000f / 20f
        var o = pos + u16(d, pos + 4)
        if (u16(d, pos + 6) == 0x66) o += 1 + (d.getOrElse(o) { 0 }.toInt() and 0xFF)
        val end = minOf(d.size, pos + u32(d, pos).coerceAtLeast(0))
        while (o + 8 <= end) {
            val type = u16(d, o + 2)
            if (type == 0xF007) {
                val b = o + 8 + 36 + (d.getOrElse(o + 8 + 33) { 0 }.toInt() and 0xFF)
                val inst = u16(d, b) ushr 4
                val ext = when (u16(d, b + 2)) { 0xF01E -> "png"; 0xF01D -> "jpg"; 0xF01F -> "bmp"; 0xF029 -> "tiff"; else -> null }
                // The data: a 16-byte id (32 for an odd instance, which has a second id), a tag byte, the file.
                val start = b + 8 + (if (inst and 1 == 1) 32 else 16) + 1
                val stop = minOf(d.size, b + 8 + u32(d, b + 4))
                if (ext == null || start >= stop) break
                val id = "pic$pos.$ext"
                images[id] = d.copyOfRange(start, stop)
                return Inline.Image(id, w, h)
            }
            // A container's records follow its header; other records are passed over.
            o += if (u16(d, o) and 0xF == 0xF) 8 else 8 + u32(d, o + 4).coerceAtLeast(0)
        }
        warnings += DocWarning.UNSUPPORTED_OBJECTS
        return Inline.Placeholder("그림", w.coerceAtLeast(20f), h.coerceAtLeast(12f))
    }

    /** Run formatting from the sprms in [from, to). */
    private fun chp(b: ByteArray, from: Int, to: Int): Chp {
        var cs = CharStyle(); var hidden = false; var special = false; var pic = -1
        sprms(b, from, to) { op, o ->
            val v = b[o].toInt() and 0xFF
            // Toggles: 1 on, 0x81 the opposite of the (unread) style, so also on.
            val on = v == 1 || v == 0x81
            when (op) {
                0x0835 -> cs = cs.copy(bold = on)
                0x0836 -> cs = cs.copy(italic = on)
                0x0837 -> cs = cs.copy(strike = on)
                0x083C -> hidden = on
                0x2A3E -> cs = cs.copy(underline = v != 0)
                0x4A43 -> cs = cs.copy(size = u16(b, o) / 2f)
                0x2A42 -> cs = cs.copy(color = ICO.getOrElse(v) { ICO[0] } or 0xFF000000.toInt())
                // R, G, B, then 0xFF for auto.
                0x6870 -> if ((b[o + 3].toInt() and 0xFF) != 0xFF)
                    cs = cs.copy(color = (v shl 16) or ((b[o + 1].toInt() and 0xFF) shl 8) or
                        (b[o + 2].toInt() and 0xFF) or 0xFF000000.toInt())
                0x2A48 -> cs = cs.copy(sup = v == 1, sub = v == 2)
                0x0855 -> special = v != 0
                0x6A03 -> pic = u32(b, o)
            }
        }
        return Chp(cs, hidden, special, pic)
    }

    /** Paragraph formatting from the sprms in [from, to); a style other than Normal or a list is partial. */
    private fun pap(b: ByteArray, from: Int, to: Int, istd: Int): Pap {
        var ps = ParaStyle(); var inTable = false; var rowEnd = false; var edges: IntArray? = null
        var list = false
        sprms(b, from, to) { op, o ->
            val v = b[o].toInt() and 0xFF
            when (op) {
                0x2403, 0x2461 -> ps = ps.copy(align = ALIGNS.getOrElse(v) { Align.LEFT })
                0x840F, 0x845E -> ps = ps.copy(left = s16(b, o) / 20f)
                0x840E, 0x845D -> ps = ps.copy(right = s16(b, o) / 20f)
                0x8411, 0x8460 -> ps = ps.copy(first = s16(b, o) / 20f)
                0xA413 -> ps = ps.copy(before = u16(b, o) / 20f)
                0xA414 -> ps = ps.copy(after = u16(b, o) / 20f)
                0x6412 -> {
                    // Multiple: lines of 240; else at least, or exactly when negative, in twips.
                    val line = s16(b, o)
                    ps = ps.copy(line = if (u16(b, o + 2) != 0) LineSpacing(LineSpacing.Kind.PERCENT, line / 240f * 100f)
                        else if (line >= 0) LineSpacing(LineSpacing.Kind.AT_LEAST, line / 20f)
                        else LineSpacing(LineSpacing.Kind.FIXED, -line / 20f))
                }
                0x2405 -> ps = ps.copy(keepNext = v != 0)
                0x2407 -> ps = ps.copy(pageBreakBefore = v != 0)
                0x2416 -> inTable = v != 0
                0x2417 -> rowEnd = v != 0
                0x460B -> list = u16(b, o) != 0
                0xD608 -> edges = IntArray((b[o + 2].toInt() and 0xFF) + 1) { s16(b, o + 3 + 2 * it) }
            }
        }
        return Pap(ps, inTable, rowEnd, edges, istd != 0 || list)
    }

    /** Calls f(opcode, operand offset) for each sprm in [from, to). */
    private fun sprms(b: ByteArray, from: Int, to: Int, f: (Int, Int) -> Unit) {
        var i = from
        val end = minOf(to, b.size)
        while (i + 2 < end) {
            val op = u16(b, i)
            val o = i + 2
            val size = if (op == 0xD608) u16(b, o) + 1 else when (op ushr 13) {
                0, 1 -> 1; 2, 4, 5 -> 2; 3 -> 4; 7 -> 3
                else -> (b[o].toInt() and 0xFF) + 1
            }
            if (o + size > end) break
            f(op, o)
            i = o + size
        }
    }

    /** The pieces of the Clx by CP: Prc entries are passed over, then the PlcPcd. */
    private fun readPieces(): List<Run<Piece>> {
        val fc = u32(word, pairs + 8 * 33); val lcb = u32(word, pairs + 8 * 33 + 4)
        var o = fc
        val end = fc + lcb
        while (o in 0 until end && table.getOrElse(o) { 0 }.toInt() == 1) o += 3 + u16(table, o + 1)
        if (o !in 0 until end || table.getOrElse(o) { 0 }.toInt() != 2) return emptyList()
        val n = (u32(table, o + 1) - 4) / 12
        val p = o + 5
        return (0 until n.coerceAtLeast(0)).map { i ->
            val f = u32(table, p + 4 * (n + 1) + 8 * i + 2)
            val compressed = f and 0x40000000 != 0
            Run(u32(table, p + 4 * i), u32(table, p + 4 * i + 4), Piece(if (compressed) (f and 0x3FFFFFFF) / 2 else f, compressed))
        }
    }

    /** The whole text by CP: 8-bit cp1252 pieces and UTF-16LE pieces. */
    private fun readText(): String {
        val sb = StringBuilder()
        for (r in pieces) {
            val p = r.p
            val n = (r.to - r.from).coerceAtLeast(0)
            val len = if (p.compressed) n else 2 * n
            if (p.fc < 0 || p.fc + len > word.size) break
            sb.append(String(word, p.fc, len, if (p.compressed) CP1252 else Charsets.UTF_16LE))
        }
        return sb.toString()
    }

    private fun fcOf(cp: Int): Int {
        val r = find(pieces, cp) ?: return -1
        return r.p.fc + (cp - r.from) * (if (r.p.compressed) 1 else 2)
    }

    /** The run holding position x, by binary search over runs in order. */
    private fun <T> find(runs: List<Run<T>>, x: Int): Run<T>? {
        val i = runs.binarySearch { if (it.to <= x) -1 else if (it.from > x) 1 else 0 }
        return runs.getOrNull(i)
    }

    /** The runs of the FKP pages listed by the PlcBte at pair k, read by entry(page, index, count). */
    private fun <T> fkps(k: Int, entry: (ByteArray, Int, Int) -> T): List<Run<T>> {
        val out = ArrayList<Run<T>>()
        for (o in plc(k, 4).second) {
            val pn = u32(table, o) and 0x3FFFFF
            if ((pn + 1) * 512 > word.size) continue
            val pg = word.copyOfRange(pn * 512, pn * 512 + 512)
            val n = pg[511].toInt() and 0xFF
            for (i in 0 until n) out += Run(u32(pg, 4 * i), u32(pg, 4 * i + 4), entry(pg, i, n))
        }
        return out.sortedBy { it.from }
    }

    /** A PLC at pair k: its CPs and the offsets of its entries of the given size in the table stream. */
    private fun plc(k: Int, size: Int): Pair<List<Int>, List<Int>> {
        val fc = u32(word, pairs + 8 * k); val lcb = u32(word, pairs + 8 * k + 4)
        if (lcb < 4 || fc < 0 || fc + lcb > table.size) return emptyList<Int>() to emptyList()
        val n = (lcb - 4) / (4 + size)
        val cps = (0..if (size == 0) lcb / 4 - 1 else n).map { u32(table, fc + 4 * it) }
        return cps to (0 until if (size == 0) 0 else n).map { fc + 4 * (n + 1) + size * it }
    }

    private companion object {
        val CP1252 = charset("windows-1252")
        val ALIGNS = listOf(Align.LEFT, Align.CENTER, Align.RIGHT, Align.JUSTIFY, Align.DISTRIBUTE)
        /** Color index: 0 auto (black), black, blue, cyan, green, magenta, red, yellow, white, then the dark ones and grays. */
        val ICO = intArrayOf(0x000000, 0x000000, 0x0000FF, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000, 0xFFFF00, 0xFFFFFF,
            0x000080, 0x008080, 0x008000, 0x800080, 0x800000, 0x808000, 0x808080, 0xC0C0C0)
    }
}
