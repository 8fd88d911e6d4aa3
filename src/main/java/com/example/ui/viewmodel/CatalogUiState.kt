/*
 * Holds one immutable snapshot of the catalog screen: the filter and page inputs sent to the ebook
 * request, the last results, and separate loading and error flags for ebooks and categories.
 */
package com.example.ui.viewmodel

import com.example.data.model.ApiLinks
import com.example.data.model.ApiMeta
import com.example.data.model.Category
import com.example.data.model.Ebook

data class CatalogUiState(
    val searchQuery: String = "",
    val selectedCategorySlug: String? = null,
    val currentPage: Int = 1,
    val perPage: Int = 12,
    
    // Results
    val ebooks: List<Ebook> = emptyList(),
    val categories: List<Category> = emptyList(),
    val meta: ApiMeta? = null,
    val links: ApiLinks? = null,
    
    // Loading & Error States
    val isLoadingEbooks: Boolean = false,
    val isLoadingCategories: Boolean = false,
    val errorMessage: String? = null,
    val categoryErrorMessage: String? = null
)
