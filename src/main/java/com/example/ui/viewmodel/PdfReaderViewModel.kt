/*
 * Downloads a book's PDF preview into the app cache, checks that it opens as a PDF, and exposes
 * the file and page navigation through one StateFlow. loadPdf sets a loading state, cancels any
 * earlier job, fetches a stream from the repository, writes it to a cache file on the IO
 * dispatcher while updating progress, and then counts pages with PdfRenderer. A failure at any
 * stage ends with isLoading false and an error message. The page methods only move
 * currentPageIndex within 0 to totalPages minus 1, and retry reruns loadPdf with the slug, URL and
 * title kept in state.
 */
package com.example.ui.viewmodel

import android.content.Context
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.repository.ApiResult
import com.example.data.repository.PustakaRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.io.File
import java.io.FileOutputStream

/**
 * When no repository is passed, each instance builds its own PustakaRepository.
 */
class PdfReaderViewModel(
    private val repository: PustakaRepository = PustakaRepository()
) : ViewModel() {

    private val _uiState = MutableStateFlow(PdfReaderUiState())
    val uiState: StateFlow<PdfReaderUiState> = _uiState.asStateFlow()

    /**
     * Holds only the most recently launched load, so cancel reaches that one alone.
     */
    private var loadJob: Job? = null

    fun loadPdf(context: Context, slug: String, previewUrl: String?, title: String?) {
        // A blank slug returns with state untouched, so no loading flag and no error appear.
        if (slug.isBlank()) return

        // Skip reloading if the PDF for this slug is already on disk
        if (slug == _uiState.value.slug && _uiState.value.pdfFile != null && _uiState.value.pdfFile?.exists() == true) {
            // While a load runs, pdfFile is null, so a second call for the same slug does not stop
            // here and restarts the download.
            return
        }

        // State is set before the coroutine starts, so the loading flag shows at once and any
        // earlier error and earlier book's file are cleared.
        _uiState.update { it.copy(
            slug = slug,
            previewUrl = previewUrl,
            title = title ?: "PDF Reader",
            pdfFile = null,
            isLoading = true,
            downloadProgressPercent = 0,
            errorMessage = null
        ) }

        // A load still running for a book left before is cancelled, so its file never replaces
        // this one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Download using previewUrl if available, else slug endpoint
            val targetUrlOrSlug: String = if (!previewUrl.isNullOrBlank()) previewUrl else slug
            
            when (val result = repository.fetchPdfPreviewStream(targetUrlOrSlug)) {
                is ApiResult.Success -> {
                    val body = result.data
                    // Stream the file to disk on the IO dispatcher
                    val tempFile = withContext(Dispatchers.IO) {
                        try {
                            // The name comes from slug.hashCode(), so a given slug always maps to
                            // the same cache file and a new download overwrites it.
                            val file = File(context.cacheDir, "pdf_preview_${slug.hashCode()}.pdf")
                            if (file.exists()) file.delete() // delete old cached version

                            // When the length is not above zero, the progress block is skipped and
                            // downloadProgressPercent stays at 0 until the load ends.
                            val totalBytes = body.contentLength()
                            // Both streams are closed by use, also when a read or write throws.
                            body.byteStream().use { inputStream ->
                                FileOutputStream(file).use { fileOutputStream ->
                            
                                    val data = ByteArray(8192)
                                    var total: Long = 0
                                    var count: Int
                            
                                    while (inputStream.read(data).also { count = it } != -1) {
                                        fileOutputStream.write(data, 0, count)
                                        total += count
                                        if (totalBytes > 0) {
                                            // The product is taken in Long, so it does not
                                            // overflow Int. For example, 8192 of 40960 bytes gives
                                            // 819200 / 40960 = 20 percent.
                                            val progress = ((total * 100) / totalBytes).toInt()
                                            _uiState.update { it.copy(downloadProgressPercent = progress) }
                                        }
                                    }
                                    fileOutputStream.flush()
                                }
                            }
                            file
                        } catch (e: Exception) {
                            // Any failure while writing yields null, which leads to the storage
                            // error message below.
                            null
                        }
                    }

                    // A file that exists but is empty is treated the same as a failed save.
                    if (tempFile != null && tempFile.exists() && tempFile.length() > 0) {
                        // Read the page count with android.graphics.pdf.PdfRenderer
                        val pageCount = withContext(Dispatchers.IO) {
                            try {
                                // use closes the descriptor also when the renderer can't open
                                // the file.
                                ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY).use { fileDescriptor ->
                                    val pdfRenderer = PdfRenderer(fileDescriptor)
                                    val numPages = pdfRenderer.pageCount
                                    // The renderer is closed inside the block, before use closes
                                    // the descriptor it reads from.
                                    pdfRenderer.close()
                                    numPages
                                }
                            } catch (e: Exception) {
                                // An unreadable or invalid PDF gives 0 pages, which leads to the
                                // corrupt-file message.
                                0
                            }
                        }

                        if (pageCount > 0) {
                            // A successful load always starts at the first page.
                            _uiState.update { it.copy(
                                isLoading = false,
                                pdfFile = tempFile,
                                totalPages = pageCount,
                                currentPageIndex = 0
                            ) }
                        } else {
                            // pdfFile stays null here, because it was cleared before the load
                            // began.
                            _uiState.update { it.copy(
                                isLoading = false,
                                errorMessage = "File PDF tidak dapat diproses atau rusak."
                            ) }
                        }
                    } else {
                        _uiState.update { it.copy(
                            isLoading = false,
                            errorMessage = "Gagal menyimpan file PDF ke penyimpanan sementara."
                        ) }
                    }
                }
                is ApiResult.Error -> {
                    // The repository's message is shown as it is, with no fallback text.
                    _uiState.update { it.copy(
                        isLoading = false,
                        errorMessage = result.message
                    ) }
                }
            }
        }
    }

    fun onNextPage() {
        val state = _uiState.value
        // With 3 pages, index 2 is the last page and 2 < 2 fails. With 0 pages the test 0 < -1
        // fails, so nothing moves before a load.
        if (state.currentPageIndex < state.totalPages - 1) {
            _uiState.update { it.copy(currentPageIndex = state.currentPageIndex + 1) }
        }
    }

    fun onPreviousPage() {
        val state = _uiState.value
        if (state.currentPageIndex > 0) {
            _uiState.update { it.copy(currentPageIndex = state.currentPageIndex - 1) }
        }
    }

    fun onPageSelected(pageIndex: Int) {
        val state = _uiState.value
        // The range excludes totalPages, so an index equal to the page count is ignored.
        if (pageIndex in 0..<state.totalPages) {
            _uiState.update { it.copy(currentPageIndex = pageIndex) }
        }
    }

    fun retry(context: Context) {
        val state = _uiState.value
        // If a valid file for this slug is already on disk, loadPdf returns early and retry
        // changes nothing.
        loadPdf(context, state.slug, state.previewUrl, state.title)
    }
}
