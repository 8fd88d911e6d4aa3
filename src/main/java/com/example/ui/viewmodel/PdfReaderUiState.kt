/*
 * Immutable snapshot of a PDF reader screen; its defaults describe an empty reader with no file,
 * no pages and no error.
 */
package com.example.ui.viewmodel

import java.io.File

data class PdfReaderUiState(
    val slug: String = "",
    val previewUrl: String? = null,
    val title: String = "Membaca E-Book",
    val pdfFile: File? = null,
    val isLoading: Boolean = false,
    val downloadProgressPercent: Int = 0,
    val currentPageIndex: Int = 0,
    val totalPages: Int = 0,
    val errorMessage: String? = null
)
