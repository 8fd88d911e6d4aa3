/*
 * Stand-in for the host's PDF renderer: android.graphics.pdf.PdfRenderer fails under Robolectric at
 * SDK 35 and Robolectric has no shadow of it. These shadows, registered in robolectric.properties,
 * hand on to PDFBox: the page count, each page's size in points, drawing a page into a Bitmap.
 */
package com.example.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer
    lateinit var document: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // The descriptor stays open: its owner closes it.
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, realRenderer),
        ClassParameter.from(Int::class.javaPrimitiveType, index)
    )

    @Implementation
    protected fun close() = document.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private lateinit var document: PDDocument
    private var index = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        document = Shadow.extract<ShadowPdfRenderer>(renderer).document
        this.index = index
    }

    @Implementation
    protected fun getWidth(): Int = document.getPage(index).mediaBox.width.toInt()

    @Implementation
    protected fun getHeight(): Int = document.getPage(index).mediaBox.height.toInt()

    /**
     * Draws the whole page over the bitmap, scaled to its size. PDFBox first clears the image with the
     * graphics' background, which is made transparent, so the page is laid over the bitmap's pixels.
     */
    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val width = destination.width
        val height = destination.height
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val graphics = image.createGraphics()
        graphics.background = Color(0, 0, 0, 0)
        PDFRenderer(document).renderPageToGraphics(index, graphics, width / getWidth().toFloat(), height / getHeight().toFloat())
        graphics.dispose()
        val pixels = IntArray(width * height)
        destination.getPixels(pixels, 0, width, 0, 0, width, height)
        for (i in pixels.indices) {
            val source = image.getRGB(i % width, i / width)
            val alpha = source ushr 24
            val mix = { shift: Int ->
                ((((source shr shift) and 0xFF) * alpha + ((pixels[i] shr shift) and 0xFF) * (255 - alpha)) / 255) shl shift
            }
            val outAlpha = alpha + (pixels[i] ushr 24) * (255 - alpha) / 255
            pixels[i] = (outAlpha shl 24) or mix(16) or mix(8) or mix(0)
        }
        destination.setPixels(pixels, 0, width, 0, 0, width, height)
    }

    @Implementation
    protected fun close() {
    }
}
