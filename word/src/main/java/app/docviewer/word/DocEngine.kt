/*
 * Opens a legacy binary Word file: it reads streams from the compound file, checks the
 * WordDocument header, picks the table stream from a header flag, and passes the streams to
 * DocParser. The parsed content and images are then wrapped as a flow document.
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
import app.docviewer.file.Cfb

/** Legacy binary Word (.doc). */
class DocEngine : DocumentEngine {
    override val formats: Set<DocumentFormat> = setOf(DocumentFormat.DOC)

    override fun open(
        source: ByteSource,
        format: DocumentFormat,
        password: CharArray?,
        cancel: CancelToken,
        limits: Limits,
    ): OpenedDocument {
        val cfb = Cfb(source, limits)
        val word = cfb.read("WordDocument") ?: throw DocError.Corrupted("doc_no_worddocument")
        // The stream needs at least 154 bytes and the marker 0xA5EC at offset 0; a short stream
        // starting with 0xA5DC is still reported as Word 6 and unsupported.
        if (word.size < 154 || u16(word, 0) != 0xA5EC) {
            if (u16(word, 0) == 0xA5DC) throw DocError.Unsupported("doc_word6")
            throw DocError.Corrupted("doc_bad_fib")
        }
        val flags = u16(word, 10)
        if (flags and 0x100 != 0) throw DocError.UnsupportedEncryption("doc_encrypted")
        // Bit 0x200 of the flags word chooses between 1Table and 0Table; the Data stream read
        // below is optional and may be null.
        val table1 = flags and 0x200 != 0
        val table = cfb.read(if (table1) "1Table" else "0Table")
            ?: throw DocError.Corrupted("doc_no_table")
        val data = cfb.read("Data")
        val parser = DocParser(word, table, data, cancel)
        val doc = parser.parse()
        val provider = ImageProvider { id -> parser.images[id] }
        return OpenedDocument.Flow(format, FlowDocument(doc, provider, parser.warnings))
    }

    companion object {
        /**
         * These are little-endian reads that give 0 when the bytes don't fit, e.g. EC A5 gives
         * 0xA5EC.
         */
        fun u16(b: ByteArray, o: Int) =
            if (o in 0..b.size - 2) (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8) else 0
        /**
         * This sign-extends, so 0xFFFF becomes -1.
         */
        fun s16(b: ByteArray, o: Int) = u16(b, o).toShort().toInt()
        /**
         * The result is an Int, so values with the top bit set come out negative.
         */
        fun u32(b: ByteArray, o: Int) = if (o in 0..b.size - 4) {
            u16(b, o) or (u16(b, o + 2) shl 16)
        } else 0
    }
}
