/*
 * Reads parts of a zip package on request. The input is held in memory (within limits) and each
 * read walks the archive from its start to the entry, so only the parts asked for are kept.
 */
package app.docviewer.file

import app.docviewer.api.ByteSource
import app.docviewer.api.CancelToken
import app.docviewer.api.DocError
import app.docviewer.api.Limits
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

class SafeZip(source: ByteSource, private val limits: Limits, private val cancel: CancelToken) {
    private val bytes = readAll(source.open(), limits.maxInputBytes)
    /** The entry names, read in one walk when first asked for. */
    private val names by lazy {
        walk { z -> generateSequence { z.nextEntry }.filter { !it.isDirectory }.map { it.name.trimStart('/') }.toSet() }
    }

    init {
        // A zip starts with a local file header; anything else is not a package.
        if (bytes.size < 4 || bytes[0] != 'P'.code.toByte() || bytes[1] != 'K'.code.toByte() ||
            walk { it.nextEntry } == null)
            throw DocError.Corrupted("zip_invalid")
    }

    /** A part as UTF-8 text, null when there is no such entry. */
    fun readText(path: String): String? = read(path)?.toString(Charsets.UTF_8)?.removePrefix("\uFEFF")

    /** A part's bytes, null when there is no such entry. */
    fun read(path: String): ByteArray? {
        cancel.check()
        return walk { z ->
            generateSequence { z.nextEntry }.firstOrNull { !it.isDirectory && it.name.trimStart('/') == path }
                ?.let { readAll(z, limits.maxPartBytes) }
        }
    }

    /** Whether the package holds an entry at path. */
    internal fun has(path: String) = path in names

    /** Reads the archive from its start; one that breaks off or is malformed is not a package. */
    private fun <T> walk(f: (ZipInputStream) -> T): T = try {
        ZipInputStream(ByteArrayInputStream(bytes)).use(f)
    } catch (e: IOException) {
        throw DocError.Corrupted("zip_invalid")
    }
}

/** Reads a stream to its end, or throws TooLarge past max bytes. */
internal fun readAll(input: InputStream, max: Long): ByteArray {
    val out = ByteArrayOutputStream()
    val buf = ByteArray(8192)
    input.use {
        while (true) {
            val n = it.read(buf)
            if (n < 0) break
            if (out.size() + n > max) throw DocError.TooLarge("too_large")
            out.write(buf, 0, n)
        }
    }
    return out.toByteArray()
}
