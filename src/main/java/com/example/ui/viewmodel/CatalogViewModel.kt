/*
 * Drives the catalog screen through one state flow. Each user action writes new filter or page
 * values into the state, then starts an ebook fetch that reads those values back from it.
 * Categories and ebooks are requested at creation in separate coroutines, each with its own
 * loading and error fields. Search typing is debounced, and a new ebook fetch cancels the one
 * before it.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.repository.ApiResult
import com.example.data.repository.PustakaRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CatalogViewModel(
    private val repository: PustakaRepository = PustakaRepository()
) : ViewModel() {

    private val _uiState = MutableStateFlow(CatalogUiState())
    val uiState: StateFlow<CatalogUiState> = _uiState.asStateFlow()

    /**
     * Kept apart from ebooksJob: cancelling this stops only a pending debounce wait, while
     * ebooksJob tracks the request itself.
     */
    private var searchDebounceJob: Job? = null
    private var ebooksJob: Job? = null

    init {
        fetchCategories()
        fetchEbooks()
    }

    fun fetchCategories() {
        viewModelScope.launch {
            // Clears any earlier category error before the request, so an old message is not shown
            // during a retry.
            _uiState.update { it.copy(isLoadingCategories = true, categoryErrorMessage = null) }
            
            when (val result = repository.getCategories()) {
                is ApiResult.Success -> {
                    _uiState.update { 
                        it.copy(
                            categories = result.data, 
                            isLoadingCategories = false
                        ) 
                    }
                }
                is ApiResult.Error -> {
                    _uiState.update { 
                        it.copy(
                            isLoadingCategories = false, 
                            categoryErrorMessage = result.message
                        ) 
                    }
                }
            }
        }
    }

    fun fetchEbooks() {
        // A newer fetch cancels the one still running, so an older answer never lands over it.
        ebooksJob?.cancel()
        ebooksJob = viewModelScope.launch {
            _uiState.update { it.copy(isLoadingEbooks = true, errorMessage = null) }
            
            // Read after the loading update, so the request uses the query, category and page the
            // caller just wrote, such as page 3 set by onPageChanged.
            val state = _uiState.value
            when (val result = repository.getEbooks(
                state.searchQuery,
                state.selectedCategorySlug,
                state.currentPage,
                state.perPage
            )) {
                is ApiResult.Success -> {
                    val response = result.data
                    // Results, pagination meta and links are replaced together in one update.
                    _uiState.update { 
                        it.copy(
                            ebooks = response.data,
                            meta = response.meta,
                            links = response.links,
                            isLoadingEbooks = false
                        ) 
                    }
                }
                is ApiResult.Error -> {
                    // On error the earlier ebooks and meta stay in the state; only the flag and
                    // message change.
                    _uiState.update { 
                        it.copy(
                            isLoadingEbooks = false, 
                            errorMessage = result.message
                        ) 
                    }
                }
            }
        }
    }

    fun onSearchQueryChanged(newQuery: String) {
        // The page resets to 1 at once, while the fetch waits for the debounce.
        _uiState.update { it.copy(searchQuery = newQuery, currentPage = 1) }
        
        // Each keystroke restarts the 400 ms wait. Cancelling stops only the wait; a fetch already
        // launched is cancelled by the next one.
        searchDebounceJob?.cancel()
        searchDebounceJob = viewModelScope.launch {
            delay(400) // Debounce search typing for 400ms
            fetchEbooks()
        }
    }

    fun onCategorySelected(categorySlug: String?) {
        // Equal slugs, including null twice, return without resetting the page or fetching.
        if (_uiState.value.selectedCategorySlug == categorySlug) return
        
        _uiState.update { it.copy(selectedCategorySlug = categorySlug, currentPage = 1) }
        fetchEbooks()
    }

    fun onPageChanged(newPage: Int) {
        val pagination = _uiState.value.meta
        // Bounds are checked only once meta exists; with lastPage 5, pages 6 or 0 are ignored, but
        // before any response every number passes.
        if (pagination != null && (newPage < 1 || newPage > pagination.lastPage)) return
        
        _uiState.update { it.copy(currentPage = newPage) }
        fetchEbooks()
    }
    
    fun clearFilters() {
        // All three inputs reset in one update, so the following fetch sees them together.
        _uiState.update { it.copy(searchQuery = "", selectedCategorySlug = null, currentPage = 1) }
        fetchEbooks()
    }
}
