package com.example.ui.viewmodel

import com.example.data.model.AppVersionInfo

/**
 * UI state model for the in-app update dialog.
 */
data class UpdateUiState(
    val isChecking: Boolean = false,
    val updateAvailable: Boolean = false,
    val versionInfo: AppVersionInfo? = null,
    val errorMessage: String? = null
)
