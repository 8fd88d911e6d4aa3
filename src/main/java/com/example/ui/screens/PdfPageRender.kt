/*
 * Opens a PDF file read-only, draws one page into a new bitmap at double its page size, and
 * publishes it through the supplied state, which is written only when rendering succeeds.
 */
package com.example.ui.screens

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.runtime.MutableState
import java.io.File

// Renders a given page as a bitmap inside a functional block
suspend fun renderPdfPage(pdfFile: File, pageIndex: Int, bitmapState: MutableState<Bitmap?>) {
    try {
        val pfd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY)
        val pdfRenderer = PdfRenderer(pfd)
        // An index outside the page range leaves bitmapState untouched, so any earlier bitmap
        // stays shown.
        if (pageIndex in 0 until pdfRenderer.pageCount) {
            val page = pdfRenderer.openPage(pageIndex)
            
            // Render at twice the page size
            val renderWidth = page.width * 2
            // For example, a 612x792 page yields a 1224x1584 bitmap.
            val renderHeight = page.height * 2
            
            val bmp = Bitmap.createBitmap(
                renderWidth,
                renderHeight,
                Bitmap.Config.ARGB_8888
            )
            
            // Draw white background first
            bmp.eraseColor(Color.WHITE)
            
            // With no clip or transform, the page is scaled to fill the whole bitmap.
            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            page.close()
            bitmapState.value = bmp
        }
        pdfRenderer.close()
        pfd.close()
    } catch (e: Exception) {
        // Errors are ignored
    }
}
