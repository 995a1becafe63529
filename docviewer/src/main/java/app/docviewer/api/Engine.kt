package app.docviewer.api

import java.io.InputStream

/** The input: opens a stream of the document's bytes. */
fun interface ByteSource {
    fun open(): InputStream
}

enum class DocumentFormat { DOCX, DOC, HWPX }

/** Turns one or more formats into an opened document. */
interface DocumentEngine {
    val formats: Set<DocumentFormat>

    fun open(
        source: ByteSource,
        format: DocumentFormat,
        password: CharArray? = null,
        cancel: CancelToken = CancelToken(),
        limits: Limits = Limits(),
    ): OpenedDocument
}

sealed class OpenedDocument {
    /** Flowing text, laid out by the viewer. */
    data class Flow(val format: DocumentFormat, val doc: FlowDocument) : OpenedDocument()
}

class FlowDocument(
    val sections: List<Section>,
    val images: ImageProvider,
    val warnings: Set<DocWarning>,
)

/** Image bytes by archive path or id, null when there are none. */
fun interface ImageProvider {
    fun read(path: String): ByteArray?
}

/** Lets another thread stop a running open. */
class CancelToken {
    @Volatile private var cancelled = false

    fun cancel() { cancelled = true }

    fun check() { if (cancelled) throw DocError.Cancelled() }
}

/** Size bounds on the input and on each part or stream read from it. */
data class Limits(
    val maxInputBytes: Long = 256L shl 20,
    val maxPartBytes: Long = 64L shl 20,
)

/** A failure to open a document, with a code string. */
sealed class DocError(val code: String) : Exception(code) {
    class Corrupted(code: String) : DocError(code)
    class Unsupported(code: String) : DocError(code)
    class UnsupportedEncryption(code: String) : DocError(code)
    class TooLarge(code: String) : DocError(code)
    class Cancelled : DocError("cancelled")
}
