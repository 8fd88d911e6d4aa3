/*
 * Holds one snapshot of the detail screen: the requested slug, loaded ebook, loading and download
 * flags, and messages.
 */
package com.example.ui.viewmodel

import com.example.data.model.Ebook

data class DetailUiState(
    val slug: String = "",
    val ebook: Ebook? = null,
    val isLoading: Boolean = false,
    val isDownloading: Boolean = false,
    val downloadSuccessMessage: String? = null,
    val errorMessage: String? = null
)
