/*
 * A small pull reader over the JDK's StAX parser, without namespaces: element and attribute names
 * are matched by local name, the prefix dropped. No DTD and no external entities are read.
 */
package app.docviewer.file

import app.docviewer.api.DocError
import java.io.StringReader
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants
import javax.xml.stream.XMLStreamException
import javax.xml.stream.XMLStreamReader

class XmlReader(text: String) {
    enum class Ev { START, END, TEXT, EOF }

    private val r: XMLStreamReader = try {
        FACTORY.createXMLStreamReader(StringReader(text))
    } catch (e: XMLStreamException) {
        throw DocError.Corrupted("xml_malformed")
    }

    var event = Ev.EOF; private set
    /** Local name of the current START or END. */
    var name = ""; private set
    /** Text of the current TEXT event, entities decoded. */
    var text = ""; private set
    /** A START counts its own element; an END reports the depth after closing. */
    var depth = 0; private set
    private var done = false

    fun next(): Ev {
        if (done) return Ev.EOF
        try {
            while (r.hasNext()) {
                when (r.next()) {
                    XMLStreamConstants.START_ELEMENT -> {
                        depth++; name = r.localName.substringAfter(':'); event = Ev.START; return event
                    }
                    XMLStreamConstants.END_ELEMENT -> {
                        depth--; name = r.localName.substringAfter(':'); event = Ev.END; return event
                    }
                    XMLStreamConstants.CHARACTERS, XMLStreamConstants.CDATA, XMLStreamConstants.SPACE -> {
                        text = r.text; event = Ev.TEXT; return event
                    }
                }
            }
        } catch (e: XMLStreamException) {
            throw DocError.Corrupted("xml_malformed")
        }
        done = true; event = Ev.EOF
        return event
    }

    /** Attribute of the current START by local name, any prefix. */
    fun attr(local: String): String? {
        for (i in 0 until r.attributeCount) {
            val n = r.getAttributeName(i)
            if (n.prefix != "xmlns" && n.localPart.substringAfter(':') == local) return r.getAttributeValue(i)
        }
        return null
    }

    /** Attribute of the current START by qualified name, e.g. "r:id". */
    fun attrQ(qname: String): String? {
        for (i in 0 until r.attributeCount) {
            val n = r.getAttributeName(i)
            val q = if (n.prefix.isNullOrEmpty()) n.localPart else n.prefix + ":" + n.localPart
            if (q == qname) return r.getAttributeValue(i)
        }
        return null
    }

    /** All text inside the current element, read through its END. */
    fun readText(): String {
        val d = depth
        val sb = StringBuilder()
        while (next() != Ev.EOF && !(event == Ev.END && depth < d)) if (event == Ev.TEXT) sb.append(text)
        return sb.toString()
    }

    /** Reads past the current element through its END. */
    fun skip() {
        val d = depth
        while (next() != Ev.EOF && !(event == Ev.END && depth < d)) {}
    }

    private companion object {
        val FACTORY: XMLInputFactory = XMLInputFactory.newFactory().apply {
            setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, false)
            setProperty(XMLInputFactory.SUPPORT_DTD, false)
            setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
            setProperty(XMLInputFactory.IS_COALESCING, true)
        }
    }
}
