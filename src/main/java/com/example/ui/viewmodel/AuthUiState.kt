/*
 * Immutable authentication screen state, replaced by copy on each change; session checking starts
 * true by default.
 */
package com.example.ui.viewmodel

import com.example.data.model.User

data class AuthUiState(
    val isLoading: Boolean = false,
    val isLoggedIn: Boolean = false,
    val isCheckingSession: Boolean = true, // initial check session at startup
    val currentUser: User? = null,
    val errorMessage: String? = null
)
