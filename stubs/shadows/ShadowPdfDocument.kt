// Stand-in for the native part of Android's PDF renderer, which Robolectric lacks: a Robolectric shadow of
// android.graphics.pdf.PdfDocument (registered in robolectric.properties). Each finished page keeps the text drawn on
// its canvas (recorded by Robolectric's LEGACY canvas), and writeTo writes those lines as a plain PDF file.
package shadows

import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.io.ByteArrayOutputStream
import java.io.OutputStream

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject
    private lateinit var realDocument: PdfDocument

    private class Page(val width: Int, val height: Int, val text: List<ShadowCanvas.TextHistoryEvent>)

    private val pages = mutableListOf<Page>()

    /**
     * Returns a fixed handle of 1, where the real native call returns a pointer to a new native
     * document; nativeStartPage below does the same for pages.
     */
    @Implementation
    protected fun nativeCreateDocument(): Long = 1L

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        val canvas = Shadow.extract<ShadowLegacyCanvas>(page.canvas)
        val text = (0 until canvas.textHistoryCount).map { canvas.getDrawnTextEvent(it) }
        reflector(PdfDocumentReflector::class.java, realDocument).finishPage(page)
        pages += Page(page.info.pageWidth, page.info.pageHeight, text)
    }

    @Implementation
    protected fun nativeFinishPage(document: Long) {}

    /**
     * Ignores the chunk buffer and writes only the recorded text, always in Helvetica, whereas the
     * real writer emits everything drawn on each page, including shapes and bitmaps, in the
     * paint's typeface.
     */
    @Implementation
    protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) {
        out.write(pdf())
    }

    @Implementation
    protected fun nativeClose(document: Long) {}

    /** Catalog 1, page tree 2, font 3, then a page object and its content stream for each page. */
    private fun pdf(): ByteArray {
        val buf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(body: String) {
            offsets += buf.size()
            buf.write("${offsets.size} 0 obj\n$body\nendobj\n".toByteArray(CHARSET))
        }
        buf.write("%PDF-1.4\n".toByteArray(CHARSET))
        val kids = pages.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [$kids] /Count ${pages.size} >>")
        obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
        pages.forEachIndexed { i, page ->
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${page.width} ${page.height}] " +
                "/Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * i} 0 R >>")
            val content = page.text.joinToString("") { t ->
                val escaped = t.text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                "BT /F1 ${t.paint.textSize} Tf ${t.x} ${page.height - t.y} Td ($escaped) Tj ET\n"
            }
            obj("<< /Length ${content.toByteArray(CHARSET).size} >>\nstream\n${content}endstream")
        }
        val xref = buf.size()
        buf.write(("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n" +
            offsets.joinToString("") { "%010d 00000 n \n".format(it) } +
            "trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toByteArray(CHARSET))
        return buf.toByteArray()
    }

    @ForType(PdfDocument::class)
    private interface PdfDocumentReflector {
        @Direct
        fun finishPage(page: PdfDocument.Page)
    }

    companion object {
        private val CHARSET = charset("windows-1252")

        @JvmStatic
        @Implementation
        protected fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long = 1L
    }
}
