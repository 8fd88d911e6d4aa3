/*
 * Checks a remote endpoint for a newer app build and exposes the outcome as one observable UI
 * state. checkForUpdate marks a check as running, then in viewModelScope asks the repository and
 * folds its success or error result into that state. dismissOptionalUpdate later hides the prompt
 * unless the stored version info forces the update.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.repository.ApiResult
import com.example.data.repository.PustakaRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class UpdateViewModel(
    private val repository: PustakaRepository = PustakaRepository()
) : ViewModel() {

    private val _uiState = MutableStateFlow(UpdateUiState())
    val uiState: StateFlow<UpdateUiState> = _uiState.asStateFlow()

    fun checkForUpdate(currentVersionCode: Int = 1) {
        // Set before the launch so observers see the check start at once and any earlier error is
        // cleared.
        _uiState.update { it.copy(isChecking = true, errorMessage = null) }
        viewModelScope.launch {
            when (val result = repository.checkAppUpdate(UpdateConfig.UPDATE_CHECK_URL)) {
                is ApiResult.Success -> {
                    val info = result.data
                    // Strictly greater: server 5 against current 3 yields an update, while 3
                    // against 3 yields none and drops versionInfo.
                    val hasUpdate = info.versionCode > currentVersionCode
                    _uiState.update {
                        it.copy(
                            isChecking = false,
                            updateAvailable = hasUpdate,
                            versionInfo = if (hasUpdate) info else null,
                            errorMessage = null
                        )
                    }
                }
                is ApiResult.Error -> {
                    // An error also clears versionInfo, so a later dismissOptionalUpdate call
                    // hides the prompt without the forced-update check.
                    _uiState.update {
                        it.copy(
                            isChecking = false,
                            updateAvailable = false,
                            versionInfo = null,
                            errorMessage = result.message
                        )
                    }
                }
            }
        }
    }

    fun dismissOptionalUpdate() {
        val info = _uiState.value.versionInfo
        // Forced updates cannot be dismissed
        if (info == null || !info.forceUpdate) {
            _uiState.update { it.copy(updateAvailable = false) }
        }
    }
}
