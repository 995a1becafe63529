/*
 * Shared test helpers build in-memory zip packages, load classpath resources and pull paragraph
 * text out of flow documents.
 */
package app.docviewer.word

import app.docviewer.api.Block
import app.docviewer.api.FlowDocument
import app.docviewer.api.Inline
import app.docviewer.api.OpenedDocument
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** A zip package of the given text parts. */
fun zip(vararg parts: Pair<String, String>): ByteArray {
    val out = ByteArrayOutputStream()
    // Entries are written as UTF-8 in argument order, and use closes the zip stream so the archive
    // is complete before its bytes are taken.
    ZipOutputStream(out).use { z -> for ((name, text) in parts) { z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()) } }
    return out.toByteArray()
}

/**
 * Throws a null-pointer error when the resource is missing.
 */
fun resource(name: String): ByteArray = object {}.javaClass.getResourceAsStream("/$name")!!.readBytes()

/**
 * An unchecked cast, so a non-flow result throws ClassCastException.
 */
fun OpenedDocument.flow(): FlowDocument = (this as OpenedDocument.Flow).doc

/** The text of each paragraph, other inlines left out. */
fun texts(blocks: List<Block>) = blocks.filterIsInstance<Block.Paragraph>()
    .map { p -> p.inlines.joinToString("") { (it as? Inline.Text)?.text ?: "" } }
